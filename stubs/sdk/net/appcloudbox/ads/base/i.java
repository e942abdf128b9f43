// Stand-in of the ad service's interstitial ad: showing it tells the listener display, then close.
package net.appcloudbox.ads.base;

import android.app.Activity;

import net.appcloudbox.ads.common.h;

public class i extends StandInAd {
    private a_2 listener;

    public i(String placement) {
        super("i", placement);
    }

    public void a(a_2 listener) {
        log("a listener " + placement);
        this.listener = listener;
    }

    public void a(Activity activity, String s, boolean b) {
        log("a show " + placement + " " + activity + " '" + s + "' " + b);
        if (listener != null) {
            listener.onAdDisplayed();
            listener.onAdClosed();
        }
    }

    public interface a_2 {
        void onAdDisplayed();

        void onAdDisplayFailed(h.c_2 error);

        void onAdClicked();

        void onAdClosed();
    }
}
