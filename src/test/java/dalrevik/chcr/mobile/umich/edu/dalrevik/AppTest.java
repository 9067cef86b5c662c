/*
 * Base class for the app tests, run under Robolectric. Before every test it clears the shared
 * database handle and starts a real HTTP BackendServer on port 8000, which is where Utility sends
 * requests, with one known email/password pair; after every test it stops that server. The helpers
 * let subclasses cut off the network, drive the main looper until an asynchronous HTTP callback
 * has run, read the latest alert title, capture the URLs a WebViewClient loads when a page
 * finishes, and list the names of the stored tracking actions.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.BackendServer;

import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.Tracking_action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each test against the backend's stand-in on localhost:8000, where Utility points the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The only account the server accepts. Any other password is refused with status 400 at login.
     */
    static final String EMAIL = "ada@example.org";
    static final String PASSWORD = "secret";

    BackendServer backend;
    Context context;

    @Before
    public void startBackend() throws Exception {
        // The activity under test creates the handle, so each test starts from a new handle
        // instead of one left over from the previous test.
        Utility.db = null;
        context = RuntimeEnvironment.getApplication();
        // The constructor binds and starts the server at once. stopBackend must release the port
        // so the next test can bind 8000 again.
        backend = new BackendServer(8000, Collections.singletonMap(EMAIL, PASSWORD));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    void noNetwork() {
        // A null active network makes Utility.checkActiveInternetConnection return false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, where android-async-http answers, until done holds (5 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // There are at most 100 rounds of 50 ms, about 5 s in all. The sleep lets the HTTP worker
        // thread finish, and idle then runs the response callback that the library posted to the
        // main looper.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition still fails after the last round, the test fails here instead of timing
        // out.
        assertTrue(done.getAsBoolean());
    }

    static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert has been shown yet, so callers can poll it safely.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The URLs that the client loads into a page as it finishes. */
    static List<String> finishPage(WebViewClient client, Context context, String url) {
        final List<String> loaded = new ArrayList<>();
        // The anonymous WebView records each loadUrl call in place of loading it. This captures
        // the javascript: URLs that onPageFinished sends.
        client.onPageFinished(new WebView(context) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        }, url);
        return loaded;
    }

    static List<String> trackedNames() {
        List<String> names = new ArrayList<>();
        // Requires Utility.db to be set first, either by an activity or by the test itself.
        for (Tracking_action action : Utility.db.getAllTracking_action()) {
            names.add(action.getName());
        }
        return names;
    }
}
