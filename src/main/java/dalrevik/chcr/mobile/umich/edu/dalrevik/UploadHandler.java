/*
 * Sends locally stored Tracking_action records to Utility.AppEventURL and deletes each one from
 * Utility.db once the server accepts it. uploadUnsyncedTrackerDataTask starts a thread that every
 * 120 seconds posts a pass of uploadUnsyncedTrackerData onto mHandler. The database read and the
 * request start therefore run on the thread that created this object. Each record goes out as its
 * own async request carrying the stored login token, and records whose request fails stay in the
 * database for the next pass.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.Tracking_action;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONObject;

public class UploadHandler {

    /**
     * A no-argument Handler binds to the looper of the constructing thread; WebViewActivity builds
     * this object on the main thread.
     */
    Handler mHandler = new Handler();
    /**
     * Volatile because onDestroy writes it on the UI thread while the loop thread reads it.
     */
    public volatile boolean isRunning = true;
    /**
     * Interval between passes: 120 × 1000 = 120000 ms of sleep.
     */
    int seconds = 120;
    Context context;

    public UploadHandler(Context out_context){
        context = out_context;
    }


    /**
     * Does nothing when there is no connected active network. Otherwise it starts one request per
     * stored record without waiting for any of them; deletion happens later in the callbacks. An
     * exception ends the loop at that record, and the records after it wait for the next pass.
     */
    public void uploadUnsyncedTrackerData(){
        ConnectivityManager cn=(ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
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
            }
        }
    }

    /**
     * Same pass as uploadUnsyncedTrackerData, but an exception while starting requests also shows
     * a no-connection alert through context; being offline shows no alert.
     */
    public void uploadUnsyncedTrackerDataWithAlert(){
        ConnectivityManager cn=(ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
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
                    Utility.showAlertDialog(context, "No Internet Connection to Dalrevik", "Make sure your device is connected to the internet.");
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
            }
    }

    /**
     * Written by whichever request callback finishes last, so with several requests in flight it
     * reflects only that one; it is null until the first finishes.
     */
    private String uploadStatus;

    /**
     * Posts the Tracking_action itself as the JSON body, with a JSON content type and a "JWT
     * <token>" authorization header set on a fresh client. The token is read when the request
     * starts.
     */
    private void uploadTrackerData(final Tracking_action data) throws UnsupportedEncodingException {
        String token = Utility.getPrefString("loginToken", context);

        RequestParams params = new RequestParams();
        params.put("name", data.getName());
        params.put("timestamp", data.getTimestamp());

        PaveRestClient paveRestClient = new PaveRestClient();
        paveRestClient.getClient().addHeader("Content-Type", "application/json");
        paveRestClient.getClient().addHeader("Authorization", "JWT " + token);
        paveRestClient.jsonpost(context, Utility.AppEventURL, data, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                try {
                    // Deleting only after success keeps a failed or interrupted upload in the
                    // database for a later pass.
                    Utility.db.deleteTracking_action(data);
                }
                catch(Exception e ){
                    e.printStackTrace();
                }
                uploadStatus = "OK";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject obj) {
                error.printStackTrace();
                uploadStatus = "Failed";
            }
        });
    }

    /**
     * The first pass runs only after the first 120-second sleep, not immediately. Any exception,
     * including an interrupt, is ignored and the loop goes on while isRunning holds.
     */
    public void uploadUnsyncedTrackerDataTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(isRunning) {
                    try {
                        Thread.sleep(seconds * 1000);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadUnsyncedTrackerData();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    public String getUploadStatus(){
        return uploadStatus;
    }
}
