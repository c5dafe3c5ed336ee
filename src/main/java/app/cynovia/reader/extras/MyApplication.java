package app.cynovia.reader.extras;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

import w4.b_2;

public class MyApplication extends Application {
    /**
     * The static field keeps the manager reachable for the life of the process.
     */
    private static AppOpenManager appOpenManager;

    /**
     * Initializes the mobile ads SDK and, for non-premium users, the app open ad manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.a(this, new w4.c_2() {
            @Override
            public void a(b_2 initializationStatus) {
                // The ads volume is muted only once initialization reports back.
                MobileAds.setAppVolume(0.0F);
            }
        });

        // Premium users never get an AppOpenManager, so no app open ads load. The ads SDK is still
        // initialized above.
        if (ReaderUtils.isPremiumUserForAds(this)) {
            ReaderUtils.logDebug("RETURNED", "onCreate: RETURNED");
            return;
        }

        appOpenManager = new AppOpenManager(this);

    }
}
