// Stand-in for Facebook Audience Network: global settings (test devices kept in memory).
package com.facebook.ads;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    private static final List<String> testDevices = new ArrayList<>();

    private AdSettings() {}

    public static void addTestDevice(String deviceIdHash) {
        synchronized (testDevices) {
            if (!testDevices.contains(deviceIdHash)) testDevices.add(deviceIdHash);
        }
    }

    /** Not in the real API: the test devices added so far. */
    public static List<String> getTestDevicesForTest() {
        synchronized (testDevices) { return new ArrayList<>(testDevices); }
    }
}
