// Stand-in for Facebook Audience Network: global settings. The blank ads are the same for every
// device, so a test device changes nothing.
package com.facebook.ads;

public class AdSettings {

    private AdSettings() {}

    /**
     * Ignores the hash, which Audience Network records to serve test ads.
     */
    public static void addTestDevice(String deviceIdHash) {}
}
