/*
 * Stores tracking actions in one SQLite table, so that actions recorded while the app runs survive
 * until they are uploaded. Rows are inserted one at a time, read back all together in id order,
 * and deleted one at a time by id. The caller must therefore take actions from
 * getAllTracking_action before deleting them.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "trackingDB";
    private static final String TABLE_TRACKING_ACTION = "tracking_action";

    public DBHandler(Context context) {
        // Schema version 1. SQLiteOpenHelper calls onCreate only when the database file does not
        // exist yet.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is assigned by AUTOINCREMENT, so ids are never reused and they grow with
        // insertion order. The token column accepts null, and the tests insert actions without a
        // token.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TRACKING_ACTION
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, timestamp TEXT, token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addTracking_action(Tracking_action action) {
        ContentValues values = new ContentValues();
        values.put("name", action.getName());
        values.put("timestamp", action.getTimestamp());
        values.put("token", action.getToken());
        getWritableDatabase().insert(TABLE_TRACKING_ACTION, null, values);
    }

    public List<Tracking_action> getAllTracking_action() {
        List<Tracking_action> actions = new ArrayList<>();
        // Ordering by id returns rows oldest-first. For example, with rows inserted as first,
        // second, third, the list comes back in that same order.
        Cursor cursor = getReadableDatabase().query(TABLE_TRACKING_ACTION,
                new String[]{"id", "name", "timestamp", "token"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            // The column indexes 0 to 3 follow the projection array above, so the two must be
            // changed together.
            actions.add(new Tracking_action(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return actions;
    }

    public void deleteTracking_action(Tracking_action action) {
        // Only the id is used to match the row, so an action built by hand, and never read from
        // the table, does not identify a stored row.
        getWritableDatabase().delete(TABLE_TRACKING_ACTION, "id = ?", new String[]{String.valueOf(action.getId())});
    }
}
