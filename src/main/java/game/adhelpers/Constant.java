/*
 * Shared constants for the ad helpers: placement names, log tags, and the key and value strings
 * used to build analytics event maps, whose event names are prefix plus a placement name.
 */
package game.adhelpers;

public class Constant {
	public static final String AD_CHANCE_INTERSTITIAL = "";
	public static final String AD_CHANCE_REWARD = "";
	public static final String AD_CHANCE_BANNER = "";

	//parameters
	public static final String AD_PLACE_INTERSTITIAL = "Interstitial";
	public static final String AD_PLACE_REWARD = "Reward";
	public static final String AD_PLACE_BANNER = "Banner";
	public static final long NO_DELAY = 0;

	//tags
	public static final String BANNER_TAG = "BannerHelper";
	/**
	 * One log tag per helper; BannerHelper passes BANNER_TAG to Log.d.
	 */
	public static final String REWARD_TAG = "RewardHelper";
	public static final String INTERSTITIAL_TAG = "InterstitialHelper";
	public static final String EXPRESS_TAG = "ExpressHelper";

	// prefix for analytics event names
	public static final String prefix = "CG_";

	// messages for reward
	public static final String value_reward = "_reward";
	/**
	 * Appended to a source string. For source "level3", onResumeCallBack logs "level3_noreward"
	 * under key_reward when no reward was earned.
	 */
	public static final String value_noreward = "_noreward";
	/**
	 * Stored under key_load_failed when playRewardVideo finds no ad to show.
	 */
	public static final String value_load_failed = "fetch_failed";
	/**
	 * key_willShow and key_didshow map to the source string in the events logged before showing
	 * and on display.
	 */
	public static final String key_willShow = "will_show";
	public static final String key_didshow = "did_show";
	public static final String key_reward = "reward";
	public static final String key_load_failed = "load_failed";
	public static final String key_clicked = "clicked";
}
