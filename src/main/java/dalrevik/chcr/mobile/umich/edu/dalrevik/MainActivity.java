/*
 * Serves as the entry screen: it shows a bundled login page in a WebView or, when a login token is
 * already saved, goes straight to WebViewActivity with index.html. The login page calls the
 * injected object's performClick with username and password, and loginLoad posts them to
 * Utility.AppLoginURL. On success it stores the returned token, records a tracking action and
 * opens the main page. Utility.db is created here once and shared with WebViewActivity and
 * UploadHandler, which read and delete the recorded actions.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.DBHandler;
import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.Tracking_action;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webview;
    /**
     * Created on the login path just before the page loads, so it exists by the time
     * onPageFinished dismisses it.
     */
    private static ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Context context = this.getApplicationContext();
        // Utility.db is static, so the handler is built only on the first launch in a process and
        // reused afterwards; the opened trackingDB database is handed to its onCreate.
        if (Utility.db == null) {
            SQLiteDatabase mydatabase = openOrCreateDatabase("trackingDB", MODE_PRIVATE, null);
            Utility.db =new DBHandler(this.getApplicationContext());
            Utility.db.onCreate(mydatabase);
        }
        // The saved token picks the path: no token means the login page, otherwise afterLogin
        // opens the main page directly.
        String token = Utility.getPrefString("loginToken", context);
        System.out.println(token);
        if(token== ""){
            String url = "login.html";
            webview = findViewById(R.id.webView2);
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                    Date myDate = new Date();
                    String now = "";
                    try {
                        now = Utility.dateFormat(myDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (url.startsWith("http")) {
                        Utility.db.addTracking_action(new Tracking_action(url, now,null));
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    return true;
                }

                @Override
                public void onPageFinished (WebView view, String url){
                    super.onPageFinished(view, url);
                    String update_1 = "javascript:replaceHref('url_1', '" + Utility.backendURL + "')";
                    view.loadUrl(update_1);
                    String update_2 = "javascript:replaceHref('url_2', '" + Utility.backendURL + "')";
                    view.loadUrl(update_2);
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }


            });

            String pageUri = "file:///android_asset/" + url ;
            // Both settings must be on before loadUrl, because the login page relies on script, on
            // replaceHref and on the injected object.
            webview.getSettings().setDomStorageEnabled(true);
            webview.getSettings().setJavaScriptEnabled(true);
            // Exposed to the page as injectedObject. Only methods marked @JavascriptInterface can
            // be called from script, and such calls arrive on a WebView background thread, not the
            // UI thread.
            class JsObject {
                @JavascriptInterface
                public void performClick( final String username,final String pwd) throws ParseException {
                    // With no connection, only an alert is shown and no request is sent.
                    if (Utility.checkActiveInternetConnection(MainActivity.this)) {
                        loginLoad(username, pwd);
                    } else {
                        Utility.showAlertDialog(MainActivity.this, "No Internet Connection to Dalrevik", "Make sure your device is connected to the internet.");
                    }
                }
            }
            webview.addJavascriptInterface(new JsObject(), "injectedObject");
            // Shown before loadUrl so that the first onPageFinished can hide it.
            pd = new ProgressDialog(this);
            pd.setMessage("Please wait Loading...");
            pd.show();
            webview.loadUrl(pageUri);
        }else{
            afterLogin();
        }
    }

    private void googlestartLoad() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://site.example/", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                Log.i(null, "RELOAD NOTIFICATIONS START");
                // called before request is started
                super.onStart();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                System.out.println(Arrays.toString(response));
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                e.printStackTrace();
            }
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Sends username and password as form parameters through PaveRestClient; the result arrives
     * asynchronously in the handler below.
     */
    private void loginLoad(final String username, String pwd) {

        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", pwd);
        // The email is saved before the response arrives, so it stays stored even when the login
        // fails.
        Utility.putPrefString("Email", username, getApplicationContext());
        PaveRestClient paveRestClient = new PaveRestClient();
        paveRestClient.post(Utility.AppLoginURL, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                final Context context = getApplicationContext();
                try {
                    String token = obj.getString("token");
                    Utility.putPrefString("loginToken", token, context);

                    Date myDate = new Date();
                    String now = "";
                    try {
                        now = Utility.dateFormat(myDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String url = "login.html";
                    String pageUri = "file:///android_asset/" + url ;

                    Utility.db.addTracking_action(new Tracking_action(pageUri, now,null));
                    afterLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println(statusCode);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject obj) {
                try {
                    Utility.showAlertDialog(MainActivity.this, "Failed to Login", "Email or Password is not valid.");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onRetry(int retryNo) {
                Log.d("debug", ".....test");
            }
        });
    }

    /**
     * Passes a path relative to the asset folder as the url extra; WebViewActivity adds the asset
     * prefix. This activity is not finished, so it stays beneath the new one.
     */
    private void afterLogin(){
        String url = "index.html";
        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

}
