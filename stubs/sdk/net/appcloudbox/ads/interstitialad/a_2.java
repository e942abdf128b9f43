// Stand-in of the ad service's interstitial loader type, which the helper only declares.
package net.appcloudbox.ads.interstitialad;

public class a_2 {
}
