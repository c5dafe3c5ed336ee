// Stand-in for Facebook Audience Network: SDK initialization, which always succeeds.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    private static boolean initialized;

    private AudienceNetworkAds() {}

    public static boolean isInitialized(Context context) { return initialized; }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder() {
            private InitListener listener;

            @Override
            public InitSettingsBuilder withInitListener(InitListener initListener) {
                this.listener = initListener;
                return this;
            }

            @Override
            public void initialize() {
                // Marks the SDK initialized at once and always reports success; Audience Network
                // initializes asynchronously and can report failure.
                initialized = true;
                InitListener l = listener;
                if (l != null) {
                    InitResult result = () -> "Initialized";
                    new Handler(Looper.getMainLooper()).post(() -> l.onInitialized(result));
                }
            }
        };
    }

    public interface InitSettingsBuilder {
        InitSettingsBuilder withInitListener(InitListener initListener);

        void initialize();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }
}
