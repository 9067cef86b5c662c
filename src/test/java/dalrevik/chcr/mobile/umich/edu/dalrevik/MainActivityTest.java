/*
 * Drives MainActivity, the login screen, against the live test server. The tests check the first
 * page load and its settings, a successful login that stores the token and email and moves to the
 * home page, a refused login, login with no network, skipping login when a token is already
 * stored, and how an external link is handled and tracked. Login is triggered the way the page's
 * script would trigger it, by calling the JavaScript interface object registered on the WebView.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    private static void performClick(MainActivity activity, String username, String pwd) throws Exception {
        // The interface is looked up by the name the page's script uses. It is then called by
        // reflection because only an Object comes back, and setAccessible lets the call go through
        // even if that object's class is not public.
        Object injected = shadowOf((WebView) activity.findViewById(R.id.webView2)).getJavascriptInterface("injectedObject");
        Method method = injected.getClass().getMethod("performClick", String.class, String.class);
        method.setAccessible(true);
        method.invoke(injected, username, pwd);
    }

    @Test
    public void startsOnTheLoginPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Starting the activity alone must create the database file and leave it empty.
        assertTrue(activity.getDatabasePath("trackingDB").exists());
        assertTrue(Utility.db.getAllTracking_action().isEmpty());
        WebView webView = activity.findViewById(R.id.webView2);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/login.html", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // A progress dialog must be up while the page loads and gone once the page has finished
        // (checked below).
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // On finishing the login page, the client sets the two link placeholders on the page to
        // the backend base URL through the page's replaceHref function.
        assertEquals(Arrays.asList("javascript:replaceHref('url_1', 'http://localhost:8000')",
                        "javascript:replaceHref('url_2', 'http://localhost:8000')"),
                finishPage(shadow.getWebViewClient(), activity, shadow.getLastLoadedUrl()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void logsInAndOpensTheHomePage() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        performClick(activity, EMAIL, PASSWORD);
        // The login request is asynchronous, so the test waits until the callback has started the
        // next activity.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("index.html", next.getStringExtra("url"));
        // The server's token is a UUID with its 4 hyphens removed, 36 - 4 = 32 characters, so this
        // length shows the token came from the server's response.
        assertEquals(32, Utility.getPrefString("loginToken", context).length());
        assertEquals(EMAIL, Utility.getPrefString("Email", context));
        // Only the visit to the login page was tracked; the login request itself was not recorded.
        assertEquals(Collections.singletonList("file:///android_asset/login.html"), trackedNames());
    }

    @Test
    public void refusedLoginAlerts() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        performClick(activity, EMAIL, "wrong");
        // The server answers a wrong password with status 400, which the activity turns into this
        // alert.
        idleUntil(() -> "Failed to Login".equals(alertTitle()));
        assertEquals("", Utility.getPrefString("loginToken", context));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noNetworkAlertsAndPostsNothing() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        noNetwork();
        performClick(activity, EMAIL, PASSWORD);
        // No looper idling is needed, because the missing network is detected synchronously and no
        // request is ever sent.
        assertEquals("No Internet Connection to Dalrevik", alertTitle());
        assertEquals("", Utility.getPrefString("Email", context));
    }

    @Test
    public void storedTokenGoesStraightToTheHomePage() {
        // backend.login issues a token without any HTTP call, standing for a login made in an
        // earlier session.
        Utility.putPrefString("loginToken", backend.login(EMAIL, PASSWORD), context);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With a token already stored, the activity starts the home page directly during setup,
        // without any click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("index.html", next.getStringExtra("url"));
    }

    @Test
    public void httpLinkIsTrackedAndOpenedInTheBrowser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView2);
        // Returning true means the WebView does not load the page itself. The URL is instead
        // handed to another app through ACTION_VIEW and is also tracked.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8000"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://localhost:8000", next.getDataString());
        assertEquals(Collections.singletonList("http://localhost:8000"), trackedNames());

        // Clearing the shared handle acts like a process restart. Starting again must neither
        // duplicate nor drop the stored row, which stays until it is uploaded.
        Utility.db = null; // a new process: the unsynced action stays to be uploaded
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(Collections.singletonList("http://localhost:8000"), trackedNames());
    }
}
