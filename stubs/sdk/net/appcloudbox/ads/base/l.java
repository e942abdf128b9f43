// Stand-in of the ad service's reward ad: showing it tells the listener display, reward, then close.
package net.appcloudbox.ads.base;

import android.app.Activity;

import net.appcloudbox.ads.common.h;

public class l extends StandInAd {
    private a_2 listener;

    public l(String placement) {
        super("l", placement);
    }

    public void a(a_2 listener) {
        log("a listener " + placement);
        this.listener = listener;
    }

    public void b(String reward) {
        log("b '" + reward + "'");
    }

    public void a(Activity activity, String s, boolean b) {
        log("a show " + placement + " " + activity + " '" + s + "' " + b);
        if (listener != null) {
            listener.onAdDisplay();
            listener.onRewarded(1);
            listener.onAdClosed();
        }
    }

    public interface a_2 {
        void onRewarded(int coins);

        void onAdDisplay();

        void onAdDisplayFailed(h.c_2 error);

        void onAdClosed();

        void onAdClicked();
    }
}
