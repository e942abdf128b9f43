// Stand-in base of the ad service's ads (i, l): served by the vendor "StandInAds" at a fixed eCPM; logs each call.
package net.appcloudbox.ads.base;

import android.util.Log;

public abstract class StandInAd {
    private final String tag;
    final String placement;

    StandInAd(String tag, String placement) {
        this.tag = tag;
        this.placement = placement;
    }

    void log(String msg) {
        Log.d(tag, msg);
    }

    public Info x() {
        log("x " + placement);
        return new Info();
    }

    public float r() {
        log("r " + placement);
        return 1.5f;
    }

    public void w_() {
        log("w_ " + placement);
    }

    public static class Info {
        public Vendor q() {
            return new Vendor();
        }
    }

    public static class Vendor {
        public String e() {
            return "StandInAds";
        }
    }
}
