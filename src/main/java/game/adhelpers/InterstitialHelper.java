/*
 * Forwards count, fill and show requests for interstitial placements to b_2.a(), and attaches a
 * per-ad listener before showing. playInterstitialAd is the show path: it takes one ad, attaches
 * the callbacks, reports onStart and then shows, so display, click and close events reach the
 * InterstitialAdListener. Each callback reads the ad's tag and ecpm from the ad when the event
 * fires. Any preload type other than "regular" is reported to NativeAPI before the fill request.
 */
package game.adhelpers;

import android.app.Activity;
import android.util.ArrayMap;

import game.NativeAPI;

import java.util.List;
import java.util.Map;

import net.appcloudbox.ads.base.i;
import net.appcloudbox.ads.common.h.c_2;
import net.appcloudbox.ads.interstitialad.a_2;
import net.appcloudbox.ads.interstitialad.b_2;

public class InterstitialHelper {
    private a_2 interstitialLoader;

    private static InterstitialHelper instance;

    public static InterstitialHelper getInstance() {
        if (instance == null) {
            synchronized (InterstitialHelper.class) {
                if (instance == null) {
                    instance = new InterstitialHelper();
                }
            }
        }
        return instance;
    }

    public int getInterstitialAdCountInAdPool(String placement) {
        return b_2.a().c(placement);
    }

    public void asyncFillAdPool(final int n, final String placement, final String preloadType) {
        // A null preloadType throws here, before any fill request.
        if (!preloadType.equals("regular")) {
            Map<String, String> attr = new ArrayMap<>(1);
            attr.put("preload_type", preloadType);
            NativeAPI.sharedInstance().callPlatformJS("onPreloadInterstitialAd", attr, true);
        }
        b_2.a().a(n, placement);
    }

    private void setInterstitialAdListener(final i interstitialAd, final InterstitialAdListener listener, final String placement) {
        interstitialAd.a(new i.a_2() {
            @Override
            public void onAdDisplayed() {
                String tag = interstitialAd.x().q().e();
                float ecpm = interstitialAd.r();
                listener.onDisplay(true, tag, ecpm);
            }

            @Override
            public void onAdDisplayFailed(c_2 error) {
                // A failed display reports onDisplay(false, ...) and then calls w_() on the ad;
                // onFinished is not called on this path.
                String tag = interstitialAd.x().q().e();
                float ecpm = interstitialAd.r();
                listener.onDisplay(false, tag, ecpm);
                interstitialAd.w_();
            }

            @Override
            public void onAdClicked() {
                String tag = interstitialAd.x().q().e();
                float ecpm = interstitialAd.r();
                listener.onClick(tag, ecpm);
            }

            @Override
            public void onAdClosed() {
                // Closing reports onFinished(true) and then calls w_() on the ad.
                listener.onFinished(true);
                interstitialAd.w_();
            }

        });
    }

    public void playInterstitialAd(String interstitialPlacement, final InterstitialAdListener listener, final Activity activity) {
        // Requests one ad for the placement; a null or empty result ends in tryShowFailed with no
        // other callback.
        List<i> list = b_2.a().a(interstitialPlacement, 1);
        if (list == null || list.isEmpty()) {
            listener.tryShowFailed();
            return;
        }
        i ad = list.get(0);
        // The listener is attached before ad.a(...), so callbacks fired during the show call still
        // reach it.
        setInterstitialAdListener(ad, listener, interstitialPlacement);
        listener.onStart(ad.x().q().e(), ad.r());

        ad.a(activity, "", false);
        ad.x().q().e();
    }

    /**
     * On the shown path the order is onStart, onDisplay, optionally onClick, then onFinished(true)
     * on close; a failed display stops after onDisplay(false).
     */
    public interface InterstitialAdListener {
        void onStart(String name, float ecpm);

        void onDisplay(Boolean result, String name, float ecpm);

        void tryShowFailed();

        void onClick(String name, float ecpm);

        void onFinished(boolean result);
    }
}
