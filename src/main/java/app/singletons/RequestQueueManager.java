/*
 * Provides one lazily created Volley RequestQueue for the app, built on the application Context.
 * Its HurlStack passes every URL through toServer before connecting. Callers go through
 * getInstance(context).addRequest, and only the Context from the first call is ever kept.
 */
package app.singletons;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.net.URI;

import app.cynovia.reader.extras.ReaderUtils;

public class RequestQueueManager {

    private static RequestQueueManager instance;
    private static Context context;

    private RequestQueue requestQueue;

    // ###################### Constructors ############################

    private RequestQueueManager(Context context) {
        // Keeping the application Context means an Activity passed in is not held by the static
        // field.
        RequestQueueManager.context = context.getApplicationContext();
        this.requestQueue = getQueue();
    }

    // ###################### SINGLETON ############################

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    // ###################### Request Queue ############################

    public <T> void addRequest(Request<T> request) {
        getQueue().add(request);
    }

    public RequestQueue getQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(RequestQueueManager::toServer));
        return requestQueue;
    }

    /** With the server_url pref set, every request goes to that base with the URL's own path. */
    private static String toServer(String url) {
        // Example: base B and a URL whose path is /a/b and query is c=1 become B/a/b?c=1, dropping
        // the original scheme, host and port. A preference value of 0 leaves URLs unchanged.
        String base = ReaderUtils.getStringPref(context, "server_url");
        if (base.equals("0")) return url;
        URI uri = URI.create(url);
        return base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
}
