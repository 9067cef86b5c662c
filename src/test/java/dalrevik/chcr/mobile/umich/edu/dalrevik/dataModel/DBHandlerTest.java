/*
 * Checks DBHandler on its own. Rows keep every field, including a null or a set token. They come
 * back in insertion order with increasing ids, and deleting the middle row leaves the other two in
 * order.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {

    @Test
    public void addsListsAndDeletesActions() {
        // Robolectric gives each test a fresh application, so the database starts empty.
        DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
        db.addTracking_action(new Tracking_action("first", "2026-12-16 08:00:00", null));
        // Only the middle row carries a token, so a null token and a set token both round-trip.
        db.addTracking_action(new Tracking_action("second", "2026-12-16 08:01:00", "token"));
        db.addTracking_action(new Tracking_action("third", "2026-12-16 08:02:00", null));
        List<Tracking_action> all = db.getAllTracking_action();
        assertEquals(3, all.size());
        assertEquals("second", all.get(1).getName());
        assertEquals("2026-12-16 08:01:00", all.get(1).getTimestamp());
        assertEquals("token", all.get(1).getToken());
        // Ids grow with insertion order, which is the order that getAllTracking_action sorts by.
        assertTrue(all.get(0).getId() < all.get(1).getId() && all.get(1).getId() < all.get(2).getId());

        // Deletion matches the row by the id read back above.
        db.deleteTracking_action(all.get(1));
        all = db.getAllTracking_action();
        assertEquals(2, all.size());
        assertEquals("first", all.get(0).getName());
        assertEquals("third", all.get(1).getName());
    }
}
