// Stand-in for the MibeFen ad-quality SDK's holder of a monitored AdMob interstitial.
package com.mibefen.sdk.engine.mediators.admob.interstitial;

public class AHAdMobInterstitialAd {
}
