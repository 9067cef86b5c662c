/*
 * Holds app-wide state and helpers in static members. These are the shared database handle, the
 * backend endpoints, string preferences, timestamp formatting, a network check and a simple alert.
 * Anything static here lives as long as the process, so tests reset db to null to make the next
 * activity start behave like a fresh launch.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.DBHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {

    /**
     * One handle shared by the whole app. The tests show it is null until an activity creates it,
     * and that every tracked action is then read back through this same instance.
     */
    public static DBHandler db;

    // The backend; its stand-in in stubs/backend listens on this machine.
    public static String backendURL = "http://localhost:8000";
    /**
     * Both endpoint strings are concatenated once, when the class loads, so reassigning backendURL
     * afterwards does not change them.
     */
    public static String AppLoginURL = backendURL + "/api/login/";
    public static String AppEventURL = backendURL + "/api/events/";

    /**
     * A missing key gives an empty string rather than null, and the tests use that empty string to
     * mean "not logged in" or "no email stored".
     */
    public static String getPrefString(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void putPrefString(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String dateFormat(Date date) throws ParseException {
        // The pattern gives text such as 2-digit month, day, hour, minute and second in 24-hour
        // form. A new formatter is built on every call because SimpleDateFormat is not
        // thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static boolean checkActiveInternetConnection(Context context) {
        ConnectivityManager cn=(ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo nf=cn.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which the tests force in
        // order to get false here.
        return nf != null && nf.isConnected()==true;
    }

    public static void showAlertDialog(Context context, String title, String message) throws ParseException {
        // The dialog is shown immediately. Its only button just dismisses it, and the method
        // returns without waiting for the user.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
