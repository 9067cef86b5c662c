/*
 * Tests WebViewActivity, the logged-in page viewer, with a valid token and email stored in
 * preferences and the home page requested through the "url" extra. The tests check that the page
 * is loaded and tracked, and that the link placeholders are filled in. They check that back does
 * not close the activity, and that the upload handler runs only while the activity is alive. They
 * also check how each kind of link is routed and tracked: local asset, http, outapp, mailto, and
 * other schemes. Finally, they check that logout clears the session but still uploads the pending
 * rows.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.DBHandler;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class WebViewActivityTest extends AppTest {

    private String token;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openHomePage() {
        // The handle is set before the activity is built, so the page visit is stored where
        // trackedNames reads it.
        Utility.db = new DBHandler(context);
        token = backend.login(EMAIL, PASSWORD);
        Utility.putPrefString("loginToken", token, context);
        Utility.putPrefString("Email", EMAIL, context);
        // setup takes the activity through create, start and resume. The controller is kept so the
        // test can later drive pause, stop and destroy.
        controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(context, WebViewActivity.class).putExtra("url", "index.html")).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void showsAndTracksTheHomePage() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(Collections.singletonList("file:///android_asset/index.html"), trackedNames());
        // The home page gets a third placeholder, set to the policy path of the backend, in
        // addition to the two the login page gets.
        assertEquals(Arrays.asList("javascript:replaceHref('url_policy', 'http://localhost:8000/policy/')",
                        "javascript:replaceHref('url_1', 'http://localhost:8000')",
                        "javascript:replaceHref('url_2', 'http://localhost:8000')"),
                finishPage(client, activity, "file:///android_asset/index.html"));
        // Back must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The upload handler runs while the activity is alive, and it must be stopped by the time
        // destroy completes.
        assertTrue(activity.uploadHandler.isRunning);
        controller.pause().stop().destroy();
        assertFalse(activity.uploadHandler.isRunning);
    }

    @Test
    public void followsLinks() {
        ShadowActivity shadow = shadowOf(activity);
        // A local asset returns false, so the WebView loads it itself and no other activity
        // starts; the visit is still tracked.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/login.html"));
        assertNull(shadow.getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8000/policy/"));
        assertEquals("http://localhost:8000/policy/", shadow.getNextStartedActivity().getDataString());

        // An outapp link is opened in the browser through the backend's go path. Email and token
        // are embedded there, followed by the link's host and then ":create".
        assertTrue(client.shouldOverrideUrlLoading(webView, "outapp://checklist"));
        Intent checklist = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, checklist.getAction());
        assertEquals("http://localhost:8000/api/go/" + EMAIL + "/" + token + "/checklist:create/", checklist.getDataString());

        // With no app able to handle the mail link, true is still returned and nothing starts.
        // Once a launcher activity is registered for the email package, the same link launches
        // that component.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:dalrevik@localhost"));
        assertNull(shadow.getNextStartedActivity());
        ComponentName email = new ComponentName("com.android.email", "com.android.email.Launcher");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(email);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(email, launcher);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:dalrevik@localhost"));
        assertEquals(email, shadow.getNextStartedActivity().getComponent());

        // Any other scheme is swallowed: true is returned and nothing is opened.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertNull(shadow.getNextStartedActivity());
        // Every URL is tracked, including both mailto attempts. The outapp link is stored as the
        // backend's path without the email and token segments.
        assertEquals(Arrays.asList("file:///android_asset/index.html", "file:///android_asset/login.html",
                "http://localhost:8000/policy/", "http://localhost:8000/checklist:create/",
                "mailto:dalrevik@localhost", "mailto:dalrevik@localhost", "about:blank"), trackedNames());
    }

    @Test
    public void logsOutAfterUploadingWithTheToken() throws Exception {
        // Logout returns false. It clears both preferences, finishes the activity, and restarts
        // the login screen in a new, cleared task.
        assertFalse(client.shouldOverrideUrlLoading(webView, "inapp://logout"));
        assertEquals("", Utility.getPrefString("loginToken", context));
        assertEquals("", Utility.getPrefString("Email", context));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // The rows are deleted only when the server accepted the posts. An empty token would get
        // 401 and the rows would stay, so the upload must have sent the token that was cleared
        // above.
        idleUntil(() -> Utility.db.getAllTracking_action().isEmpty());
    }
}
