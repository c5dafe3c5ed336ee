// Stand-in for Google Mobile Ads: an app open ad; loads succeed with a blank ad, show() reports
// shown then dismissed through the registered FullScreenContentCallback.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class AppOpenAd {
    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
        AppOpenAd ad = new BlankAd();
        // Always loads here, never calling onAdFailedToLoad, unlike the real SDK.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(ad));
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    private static final class BlankAd extends AppOpenAd {
        private FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

        @Override
        public void show(Activity activity) {
            // Ignores the activity and shows nothing; only the callbacks run.
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> { if (callback != null) callback.onAdShowedFullScreenContent(); });
            main.post(() -> { if (callback != null) callback.onAdDismissedFullScreenContent(); });
        }
    }
}
