package dalrevik.chcr.mobile.umich.edu.dalrevik;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.Tracking_action;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {
    private WebView webview;
    boolean isRunning = true;
    /**
     * Set at the end of onCreate; the logout branch uses it, and that branch can only fire after
     * the page has loaded.
     */
    UploadHandler uploadHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // A path relative to the asset folder, such as index.html from MainActivity.afterLogin.
        String url = getIntent().getStringExtra("url");
        Date myDate = new Date();
        String now = "";
        try {
            now = Utility.dateFormat(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        webview = findViewById(R.id.webView);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean consumeUrl = false;
                Date myDate = new Date();
                String now = "";
                try {
                    now = Utility.dateFormat(myDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                if (url.startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                if (url.startsWith("file://")) {
                    consumeUrl = false;
                    Utility.db.addTracking_action(new Tracking_action(url, now,null));
                }
                else {
                    if (url.startsWith("mailto:"))
                    {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(
                                "com.android.email");
                        // The email app may not be installed
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    if (url.startsWith("outapp://checklist")) {
                        String token = Utility.getPrefString("loginToken", getApplicationContext());
                        String email = Utility.getPrefString("Email", getApplicationContext());
                        // The external link carries the email and token in its path. url is then
                        // replaced by a token-free backend path, so the tracking entry recorded in
                        // the else branch below never holds the token.
                        String new_urlString = Utility.backendURL + "/api/go/" + email + "/" + token + "/checklist:create/";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(new_urlString));
                        url = Utility.backendURL + "/checklist:create/";
                        startActivity(intent);

                    }

                    // Order matters: the logout is recorded first and uploads are started while
                    // the token is still stored, since each request reads it when it starts. Only
                    // then are token and email cleared. NEW_TASK with CLEAR_TASK wipes the back
                    // stack, so the restarted MainActivity shows the login page alone.
                    if (url.startsWith("inapp://logout")) {
                        consumeUrl = false;
                        //logout now
                        Utility.db.addTracking_action(new Tracking_action(url, now,null));
                        uploadHandler.uploadUnsyncedTrackerData();
                        Utility.putPrefString("loginToken", null, getApplicationContext());
                        Utility.putPrefString("Email", null, getApplicationContext());
                        finish();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    else{
                        Utility.db.addTracking_action(new Tracking_action(url, now,null));
                        consumeUrl = true;
                    }
                }
                return consumeUrl;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.loadUrl("javascript:replaceHref('url_policy', '" + Utility.backendURL + "/policy/')");
                String update_1 = "javascript:replaceHref('url_1', '" + Utility.backendURL + "')";
                view.loadUrl(update_1);
                String update_2 = "javascript:replaceHref('url_2', '" + Utility.backendURL + "')";
                view.loadUrl(update_2);
            }

        });

        // Javascript enabled on webview
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // The first page is recorded with the timestamp taken at the start of onCreate, before it
        // loads.
        String pageUri = "file:///android_asset/" + url ;

        Utility.db.addTracking_action(new Tracking_action(pageUri, now,null));
        webview.loadUrl(pageUri);
        uploadHandler = new UploadHandler(this.getApplicationContext());
        // Starts the periodic upload thread; its first pass comes after 120 seconds.
        uploadHandler.uploadUnsyncedTrackerDataTask();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled.
    }

    @Override
    protected void onDestroy() {
        // The loop checks this flag only before each sleep, so the thread ends after its current
        // sleep and one more posted pass.
        uploadHandler.isRunning = false;
        super.onDestroy();
    }

    private void uploadTrackerData(final Tracking_action data) throws UnsupportedEncodingException {
        final boolean[] successful = {false};
        String token = Utility.getPrefString("loginToken", getApplicationContext());

        RequestParams params = new RequestParams();
        params.put("name", data.getName());
        params.put("timestamp", data.getTimestamp());

        PaveRestClient paveRestClient = new PaveRestClient();
        paveRestClient.getClient().addHeader("Content-Type", "application/json");
        paveRestClient.getClient().addHeader("Authorization", "JWT " + token);
        paveRestClient.jsonpost(getApplicationContext(), Utility.AppEventURL, data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                try {
                    Utility.db.deleteTracking_action(data);
                    successful[0] = true;
                }
                catch(Exception e ){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject obj) {
                error.printStackTrace();
            }

        });
    }



    private void uploadTrackingData() {
        ConnectivityManager cn=(ConnectivityManager)getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo nf=cn.getActiveNetworkInfo();
        if(nf != null && nf.isConnected()==true )
        {
            List<Tracking_action> allTracking_action = Utility.db.getAllTracking_action();
            try {
                for(Tracking_action element: allTracking_action){
                    Log.v("debug in DB", element.getId()+" "+element.getName()+" "+element.getTimestamp());
                    uploadTrackerData(element);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Utility.showAlertDialog(getApplicationContext(), "No Internet Connection to Dalrevik", "Make sure your device is connected to the internet.");
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }



}
