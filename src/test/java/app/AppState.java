/*
 * fresh must run before a test builds the app's first screen. It uses reflection to clear the
 * static instance of three singletons and EventBus's default bus. It drops the context held by two
 * other singletons but keeps their instances. It then stores the given address in the "server_url"
 * preference.
 */
package app;

import android.content.Context;

import app.cynovia.reader.extras.ReaderUtils;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static singletons from one test to the next, with the previous
 * test's context. A test starts from a freshly installed app: the singletons that hold a context
 * are dropped, so is the event bus with the earlier tests' screens on it, and the app's requests go
 * to this machine (the backend replacement, or a closed
 * port when none runs).
 */
public final class AppState {

    public static final String CLOSED_PORT = "http://127.0.0.1:9";

    private AppState() {}

    public static void fresh(Context context, String serverUrl) {
        try {
            for (String name : new String[] {"app.singletons.RequestQueueManager", "app.singletons.SyncManager",
                    "app.singletons.InterstitialAdManager"}) {
                // Each class must have a static field named "instance"; if the app renames one,
                // the test fails here with an AssertionError.
                Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field bus = Class.forName("org.greenrobot.eventbus.EventBus").getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // With the default bus nulled, the next EventBus.getDefault call builds a new bus with
            // no subscribers.
            bus.set(null, null);
            for (String name : new String[] {"app.singletons.AudioPlayerManager", "app.singletons.FileDownloader"}) {
                Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                Field held = Class.forName(name).getDeclaredField("context");
                held.setAccessible(true);
                // instance.get(null) reads the static field; only that object's context field is
                // set to null, and the object itself stays.
                held.set(instance.get(null), null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ReaderUtils.saveStringPref(context, "server_url", serverUrl);
    }
}
