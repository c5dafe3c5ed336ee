// Stand-in for Facebook Audience Network: an ad error. The stand-in's ads always load, so it
// reports none.
package com.facebook.ads;

/**
 * Carries no code or message, unlike Audience Network's AdError.
 */
public class AdError {
}
