/*
 * Holds one tracked action, with its id, name, timestamp text and token, as a plain data object
 * set through constructors or setters.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel;

public class Tracking_action {
    private int id;
    private String name;
    private String timestamp;
    private String token;

    /**
     * Leaves every field at its default (id 0, strings null) until the setters fill them.
     */
    public Tracking_action (){
    }

    public Tracking_action(int id, String name, String timestamp, String token) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.token = token;
    }

    /**
     * Leaves id at 0, so callers must use setId once an id is known.
     */
    public Tracking_action(String name, String timestamp, String token) {
        this.name = name;
        this.timestamp = timestamp;
        this.token = token;
    }

    public void setId(int ID) {this.id = ID;}

    public void setName(String Name) {this.name = Name;}

    public void setTimestamp(String Timestamp) {this.timestamp = Timestamp;}

    public void setToken(String Token) {this.token = Token;}

    public int getId () {return this.id;}

    /**
     * Throws NullPointerException while timestamp is still null, as after the no-argument
     * constructor.
     */
    public String getTimestamp () {return this.timestamp.toString();}

    public String getName() {return this.name;}

    public String getToken() { return this.token;}

}
