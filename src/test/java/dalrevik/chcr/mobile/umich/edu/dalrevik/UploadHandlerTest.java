/*
 * Tests UploadHandler.uploadUnsyncedTrackerData against the live server, using two stored actions
 * that have no token of their own. The token stored in preferences decides the outcome. A valid
 * token gets every row posted and deleted, with status "OK". A token the server never issued is
 * refused with 401, so the rows are kept and the status is "Failed". With no network nothing is
 * attempted and the status stays null.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.DBHandler;
import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.Tracking_action;

import org.junit.Before;
import org.junit.Test;

public class UploadHandlerTest extends AppTest {

    private UploadHandler uploadHandler;

    @Before
    public void storeTracking() {
        // The handler reads and deletes rows through Utility.db, so the handle must be set before
        // it runs.
        Utility.db = new DBHandler(context);
        Utility.db.addTracking_action(new Tracking_action("file:///android_asset/index.html", "2026-12-16 08:00:00", null));
        Utility.db.addTracking_action(new Tracking_action("inapp://logout", "2026-12-16 08:01:00", null));
        uploadHandler = new UploadHandler(context);
    }

    @Test
    public void uploadsAndDeletesEachAction() throws Exception {
        Utility.putPrefString("loginToken", backend.login(EMAIL, PASSWORD), context);
        uploadHandler.uploadUnsyncedTrackerData();
        // The condition holds only once both posts were answered and each row was deleted after
        // its own success.
        idleUntil(() -> Utility.db.getAllTracking_action().isEmpty());
        assertEquals("OK", uploadHandler.getUploadStatus());
    }

    @Test
    public void refusedUploadKeepsTheRows() throws Exception {
        // The server answers an unknown token with 401.
        Utility.putPrefString("loginToken", "not-issued", context);
        uploadHandler.uploadUnsyncedTrackerData();
        idleUntil(() -> "Failed".equals(uploadHandler.getUploadStatus()));
        assertEquals(2, Utility.db.getAllTracking_action().size());
    }

    @Test
    public void noNetworkSendsNothing() throws Exception {
        Utility.putPrefString("loginToken", backend.login(EMAIL, PASSWORD), context);
        noNetwork();
        uploadHandler.uploadUnsyncedTrackerData();
        // There is no completion to wait for, so the test gives a fixed 500 ms for any stray
        // request and then runs pending callbacks. A null status then shows that no response was
        // ever handled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(uploadHandler.getUploadStatus());
        assertEquals(2, Utility.db.getAllTracking_action().size());
    }
}
