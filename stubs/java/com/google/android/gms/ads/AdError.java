// Stand-in for Google Mobile Ads: an error with its message. The stand-in's ads always load and
// show, so it reports none.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
