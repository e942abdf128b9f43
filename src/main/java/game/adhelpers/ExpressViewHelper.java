/*
 * Holds one shared d view with a custom layout from app resources and places it into a given
 * FrameLayout once it reports ready. prepareExpressView is the entry point: it builds the view if
 * needed, registers a ready/failed callback, reports the outcome to NativeAPI and, on success,
 * adds the view to the container passed in. init must come first, because view creation reads the
 * stored activity and placement. The expressViewAdded flag makes showExpressAd do nothing until
 * hideExpressAd or init clears it.
 */
package game.adhelpers;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.puzzle.word.travel.R;

import game.NativeAPI;

import net.appcloudbox.ads.base.ContainerView.a_2;
import net.appcloudbox.ads.common.h.c_2;
import net.appcloudbox.ads.expressad.d;

public class ExpressViewHelper {
	private static ExpressViewHelper _instance;

	private Activity mActivity;
	private String mPlacement;
	private d acbExpressAdView;
	/**
	 * True while the view counts as placed; set by showExpressAd, cleared by init and
	 * hideExpressAd.
	 */
	private boolean expressViewAdded;

	public static ExpressViewHelper sharedInstance(){
		if (_instance == null){
			synchronized (ExpressViewHelper.class){
				if (_instance == null){
					_instance = new ExpressViewHelper();
				}
			}
		}

		return _instance;
	}

	/**
	 * Resetting the flag lets the view be shown again. The cached view is not rebuilt, so it keeps
	 * the activity it was first created with.
	 */
	public void init(Activity activity, String placement) {
		this.mActivity = activity;
		this.mPlacement = placement;
		this.expressViewAdded = false;
	}

	public void showExpressAd(FrameLayout container) {
		if (expressViewAdded) {
			return;
		}
		expressViewAdded = true;

		// Reads acbExpressAdView directly, so it must already have been created by getExpressView,
		// as prepareExpressView does before any ready callback.
		container.removeAllViews();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		container.addView(acbExpressAdView, params);
	}

	public void hideExpressAd() {
		if (mActivity != null && acbExpressAdView != null) {
			// Clears every child of the container holding the view, detaching the view along with
			// anything else in that container.
			if (acbExpressAdView.getParent() != null) {
				((ViewGroup)acbExpressAdView.getParent()).removeAllViews();
			}
		}

		expressViewAdded = false;
	}

	public boolean isShowing() {
		return (acbExpressAdView != null && acbExpressAdView.getVisibility() == View.VISIBLE && acbExpressAdView.getChildCount() > 0);
	}

	private d getExpressView() {
		if (acbExpressAdView == null) {
			acbExpressAdView = new d(mActivity, mPlacement, "");
			acbExpressAdView.setGravity(Gravity.CENTER);
			// Builds the custom layout from the acb_express_ad_custom_layout_1 resource and the
			// title, action, icon, content and choice ids.
			a_2 contentLayout = new a_2(R.layout.acb_express_ad_custom_layout_1).a(R.id.title).b(R.id.action).d(R.id.icon).f(R.id.content).c(R.id.choice);
			acbExpressAdView.setCustomLayout(contentLayout);
			acbExpressAdView.setExpressAdViewListener(new d.a_2() {
				@Override
				public void onAdShown(d expressAdView) {
				}

				@Override
				public void onAdClicked(d expressAdView) {
				}
			});
			acbExpressAdView.setAutoSwitchAd(3);
			acbExpressAdView.setBackgroundColor(Color.TRANSPARENT);
		}

		return acbExpressAdView;
	}

	public void prepareExpressView(final FrameLayout bannerContainerView) {
		getExpressView().a(new d.c_2() {
			@Override
			public void onAdReady(d ad, float timeoutValue) {
				// NativeAPI is told first, then the view is shown in the container captured when
				// this prepare was started.
				NativeAPI.sharedInstance().onAdBannerReady();
				showExpressAd(bannerContainerView);
			}

			@Override
			public void onPrepareAdFailed(d ad, c_2 error) {
				NativeAPI.sharedInstance().onAdBannerPrepareFalse();
			}
		});
	}
}
