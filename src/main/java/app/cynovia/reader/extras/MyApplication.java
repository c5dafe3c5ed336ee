/*
 * Starts the mobile ads SDK at process start and, unless the user is premium at that moment,
 * creates the AppOpenManager, whose constructor registers it for activity and process lifecycle
 * callbacks; the static field keeps that instance referenced.
 */
package app.cynovia.reader.extras;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MyApplication extends Application {
    private static AppOpenManager appOpenManager;

    /**
     * Initializes the mobile ads SDK and, for non-premium users, the app open ad manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Mutes ad audio once the SDK reports initialization complete.
                MobileAds.setAppVolume(0.0F);
            }
        });

        if (ReaderUtils.isPremiumUser(this)) {
            ReaderUtils.logDebug("RETURNED", "onCreate: RETURNED");
            return;
        }

        appOpenManager = new AppOpenManager(this);

    }
}
