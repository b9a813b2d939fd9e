// Stand-in for the ad service's ad: not rebuilt here; MainActivity only receives it in AdListener calls.
package com.google.ads;

/**
 * Empty here; the ad SDK's Ad declares methods such as loadAd and isReady.
 */
public interface Ad {
}
