/*
 * Keeps one shared d view, built lazily from the activity and placement given to init, and tracks
 * in hasBannerAdPrepared whether that view last reported ready or failed. init must run before
 * anything that builds the view, since getBannerView reads mActivity and mPlacementName only when
 * it first creates it. showBannerAd and hasBannerAdPrepared both start another prepare request
 * while the flag is false. Hiding empties the view's children rather than detaching it, and
 * isShowing judges visibility from that child count.
 */
package game.adhelpers;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.appcloudbox.ads.base.ContainerView.a_2;
import net.appcloudbox.ads.common.h.c_2;
import net.appcloudbox.ads.expressad.d;

public class BannerHelper {
    /**
     * Set only by the prepare callbacks: true after onAdReady, false after onPrepareAdFailed. It
     * gates showBannerAd.
     */
    private boolean hasBannerAdPrepared;
    private d bannerView;
    private a_2 acbContentLayout;
    private Activity mActivity;
    private String mPlacementName;

    private static BannerHelper bannerHelper;

    /**
     * Returns the instance kept in the static field, creating it on the first call.
     */
    public static BannerHelper getInstance() {
        if (bannerHelper == null) {
            synchronized (BannerHelper.class) {
                bannerHelper = new BannerHelper();
            }
        }
        return bannerHelper;
    }

    /**
     * Starts a prepare at once. Because the view is cached, a second init with other arguments
     * still reuses the view built from the first ones.
     */
    public void init(Activity activity, String placementName) {
        this.mPlacementName = placementName;
        this.mActivity = activity;
        prepareBannerAd();
    }

    /**
     * Takes effect only if called before the view is first created, since getBannerView applies
     * the layout only inside its creation branch.
     */
    public void setBannerAdCustomLayout(a_2 contentLayout) {
        this.acbContentLayout = contentLayout;
    }

    /**
     * 根据bannerPlacement 返回一个bannerview
     */
    private d getBannerView() {
        // The view is built once and reused by every later prepare, show and hide.
        if (bannerView == null) {
            bannerView = new d(mActivity, mPlacementName, "");
            bannerView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            bannerView.setAutoSwitchAd(3);
            bannerView.setBackgroundColor(Color.TRANSPARENT);
            //设置 custom layout
            if (acbContentLayout != null) {
                bannerView.setCustomLayout(acbContentLayout);

            }
        }
        return bannerView;
    }

    private void prepareBannerAd() {
        Log.d(Constant.BANNER_TAG, "PrepareAD :");
        getBannerView().a(new d.c_2() {

            @Override
            public void onAdReady(d ad, float timeoutValue) {
                hasBannerAdPrepared = true;
                Log.d(Constant.BANNER_TAG, "PrepareAD onAdReady");
            }

            @Override
            public void onPrepareAdFailed(d ad, c_2 error) {
                hasBannerAdPrepared = false;
                Log.d(Constant.BANNER_TAG, "PrepareAD onPrepareAdFailed");
            }
        });
    }

    /**
     * 显示banner广告
     */
    public void showBannerAd(FrameLayout adContainer, final String placementName) {
        // When not ready, this call starts another prepare and shows nothing, so the caller must
        // call again after onAdReady has fired. The placementName argument is not read.
        if (!hasBannerAdPrepared) {
            prepareBannerAd();
            return;
        }
        // Clearing the container first leaves the banner as its only child, filling the container.
        adContainer.removeAllViews();
        adContainer.addView(getBannerView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 关闭banner广告
     */
    public void hideBannerAd() {
        //关闭的时候只关闭了bannerview
        Log.d(Constant.BANNER_TAG, "hideBannerAd");
        // Only the view's children are removed. The view stays in its container and
        // hasBannerAdPrepared keeps its value, so a later show re-adds the same view.
        if (mActivity != null && bannerView != null) {
            bannerView.removeAllViews();
        }
    }


    /**
     * Returns the flag as it is now. A prepare started here completes later through the callback,
     * so a false result can turn true on a following call. The argument is ignored.
     */
    public boolean hasBannerAdPrepared(String placementName) {
        if (!hasBannerAdPrepared) {
            prepareBannerAd();
        }
        return hasBannerAdPrepared;
    }


    /**
     * Needs the view to exist, be VISIBLE and hold at least one child. After hideBannerAd the
     * child count is zero, so this reports false.
     */
    public boolean isShowing() {
        return (bannerView != null && bannerView.getVisibility() == View.VISIBLE && bannerView.getChildCount() > 0);
    }
}
