// Stand-in for Facebook Audience Network: an interstitial. Every load succeeds (posted to the main
// looper) and reports to the listener of the last load config, which a plain loadAd() keeps.
// show() reports displayed, then dismissed, and uses the ad up.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
        loadAd(buildLoadAdConfig().withAdListener(listener).build());
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = ((ConfigBuilder) config).listener;
        InterstitialAdListener l = listener;
        // Every load succeeds here and onError is never called, unlike Audience Network, which
        // fetches over the network and can fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (l != null) l.onAdLoaded(this);
        });
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() { return new ConfigBuilder(); }

    public boolean isAdLoaded() { return loaded; }

    /**
     * Always false here; in Audience Network an ad becomes invalidated, for example once it
     * expires.
     */
    public boolean isAdInvalidated() { return false; }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        InterstitialAdListener l = listener;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> { if (l != null) l.onInterstitialDisplayed(this); });
        main.post(() -> { if (l != null) l.onInterstitialDismissed(this); });
        return true;
    }

    public interface InterstitialAdLoadConfigBuilder {
        InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener);

        InterstitialLoadAdConfig build();
    }

    public interface InterstitialLoadAdConfig {
    }

    private static final class ConfigBuilder implements InterstitialAdLoadConfigBuilder, InterstitialLoadAdConfig {
        private InterstitialAdListener listener;

        @Override
        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public InterstitialLoadAdConfig build() { return this; }
    }
}
