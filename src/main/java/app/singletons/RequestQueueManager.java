package app.singletons;

import android.content.Context;

import j2.m_2;
import j2.n_2;

public class RequestQueueManager {

    private static RequestQueueManager instance;
    private static Context context;

    private n_2 requestQueue;

    // ###################### Constructors ############################

    private RequestQueueManager(Context context) {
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

    public <T> void addRequest(m_2<T> request) {
        getQueue().a(request);
    }

    public n_2 getQueue() {
        if (requestQueue == null)
            requestQueue = k2.m_2.a(context.getApplicationContext());
        return requestQueue;
    }
}
