// Stand-in for Google Mobile Ads: a banner view; every load succeeds with a blank ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private boolean loaded;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) { this.adListener = listener; }

    /** Loads a blank ad; onAdLoaded is posted to the main looper. */
    public void loadAd(AdRequest request) {
        // Every load succeeds here; the real banner fetches over the network and can fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    /** Not in the real API: whether a load has completed (lets tests see the state). */
    public boolean isLoadedForTest() { return loaded; }
}
