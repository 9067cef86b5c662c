/*
 * Wraps a single android-async-http client for posting to the backend, either as form parameters
 * or as one tracking action encoded as a JSON body. Both post methods send through the same client
 * instance. getClient exposes that instance, so a header added to it (the library keeps such
 * headers for every request) also applies to later posts from both methods.
 */
package dalrevik.chcr.mobile.umich.edu.dalrevik;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

import dalrevik.chcr.mobile.umich.edu.dalrevik.dataModel.Tracking_action;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaveRestClient {

    private AsyncHttpClient client = new AsyncHttpClient();

    public AsyncHttpClient getClient() {
        return client;
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url, params, handler);
    }

    public void jsonpost(Context context, String url, Tracking_action data, AsyncHttpResponseHandler handler) throws UnsupportedEncodingException {
        Map<String, String> event = new HashMap<>();
        event.put("name", data.getName());
        event.put("timestamp", data.getTimestamp());
        // Only name and timestamp go into the body; the action's id and token are never sent here.
        // The result is a flat object with those two string keys, and HashMap leaves their order
        // unfixed. Encoding the text as UTF-8 is what the declared UnsupportedEncodingException
        // comes from.
        StringEntity entity = new StringEntity(new JSONObject(event).toString(), "UTF-8");
        client.post(context, url, entity, "application/json", handler);
    }
}
