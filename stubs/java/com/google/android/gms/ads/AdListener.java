// Stand-in for Google Mobile Ads: banner events (only load events are reported here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
}
