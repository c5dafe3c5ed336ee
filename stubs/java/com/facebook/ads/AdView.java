// Stand-in for Facebook Audience Network: a banner view. Every load succeeds (posted to the main
// looper); only a load given a config with a listener reports to that listener.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private boolean loaded;

    /**
     * Placement id and size are ignored here, whereas Audience Network uses them to request the
     * banner.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
        loadAd(buildLoadAdConfig().build());
    }

    public void loadAd(AdViewLoadConfig config) {
        AdListener l = ((ConfigBuilder) config).listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            // No ad content is ever shown and onLoggingImpression is never called, unlike a real
            // banner.
            if (l != null) l.onAdLoaded(this);
        });
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() { return new ConfigBuilder(); }

    /** Not in the real API: whether a load has completed (lets tests see the state). */
    public boolean isLoadedForTest() { return loaded; }

    public interface AdViewLoadConfigBuilder {
        AdViewLoadConfigBuilder withAdListener(AdListener listener);

        AdViewLoadConfig build();
    }

    public interface AdViewLoadConfig {
    }

    private static final class ConfigBuilder implements AdViewLoadConfigBuilder, AdViewLoadConfig {
        private AdListener listener;

        @Override
        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public AdViewLoadConfig build() { return this; }
    }
}
