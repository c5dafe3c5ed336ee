// Stand-in for Firebase Crashlytics: keeps what it is given in lists and prints it to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public synchronized void log(String message) {
        logs.add(message);
        Log.i(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, "recordException", throwable);
    }

    /** Not in the real API: the messages logged so far. */
    public synchronized List<String> getLogsForTest() { return new ArrayList<>(logs); }

    /** Not in the real API: the exceptions recorded so far. */
    public synchronized List<Throwable> getRecordedExceptionsForTest() { return new ArrayList<>(exceptions); }
}
