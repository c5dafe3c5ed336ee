// Stand-in for Facebook Audience Network: an ad, as its listeners are handed it.
package com.facebook.ads;

/**
 * Declares no methods, unlike Audience Network's Ad.
 */
public interface Ad {
}
