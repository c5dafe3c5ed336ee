// Stand-in for Google Mobile Ads: initialization and global settings. The blank ads play no sound
// and are the same for every device, so the settings change nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus() {};
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    /**
     * Does nothing here; the real SDK sets the ads' audio volume.
     */
    public static void setAppVolume(float volume) {}

    public static void setRequestConfiguration(RequestConfiguration configuration) {}
}
