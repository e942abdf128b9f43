/*
 * Shows rewarded videos for a placement and works out afterwards whether the reward was earned.
 * playRewardVideo takes one ad from a_2.a().a(placement, 1), stores the ad, listener, source and
 * placement in fields, attaches callbacks and shows it; with no ad it requests one and reports
 * failure. onRewarded only sets videoIsOver, and the caller hears the outcome only when
 * onResumeCallBack runs, which calls onFinish, logs a no-reward event if needed and requests a
 * replacement. Analytics event names are prefix plus the placement name.
 */
package game.adhelpers;

import android.app.Activity;
import android.util.ArrayMap;
import android.util.Log;

import com.tormerio.app.analytics.Analytics;

import game.NativeAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.appcloudbox.ads.base.l;
import net.appcloudbox.ads.c.a_2;
import net.appcloudbox.ads.common.h.c_2;

public class RewardVideoHelper {
    // 奖励视频是否观看完成
    private boolean videoIsOver = false;
    // 奖励视频对象
    private l m_rewardAd = null;
    // 奖励视频广告的placementName
    private String m_placementName = null;
    // reward ad listener
    private RewardAdListener m_rewardAdListener = null;
    /**
     * Source of the last playRewardVideo call, used in the no-reward event logged by
     * onResumeCallBack.
     */
    private String m_source = null;

    private static RewardVideoHelper instance;

    public static RewardVideoHelper getInstance() {
        if (instance == null) {
            synchronized (RewardVideoHelper.class) {
                if (instance == null) {
                    instance = new RewardVideoHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Passes the activity's class, not the instance, to a_2.a().
     */
    public void setPlacementActivity(Activity activity) {
        a_2.a().a(activity.getClass());
    }

    /**
     * 得到可以播放的广告池中的广告数量
     */
    public int getRewardAdCountsInAdPool(String adPlacementName) {
        return a_2.a().c(adPlacementName);
    }

    /**
     * 从广告池里面拿广告出来播放
     */
    private l getRewardAdFromPool(String adPlacementName) {
        l ad = null;
        // Asks for one ad; remove(0) takes it from the returned list, and a null or empty list
        // yields null.
        List<l> list = a_2.a().a(adPlacementName, 1);
        if (list != null && list.size() > 0) {
            ad = list.remove(0);
        }
        return ad;
    }

    /**
     * reward ad right now
     *
     * @param source 播放指定视频的位置
     */
    public String playRewardVideo(String source, String placementName, RewardAdListener rewardAdListener, Activity activity) { 
        //记录source 和 placement
        Map<String, String> eventRecord = new HashMap<>();
        // Logged before knowing whether an ad exists. On failure the same map, now also holding
        // load_failed, is logged a second time.
        eventRecord.put(Constant.key_willShow, source);
        Analytics.logEvent(Constant.prefix + placementName, eventRecord);

        //从广告池中获取广告对象
        m_rewardAd = getRewardAdFromPool(placementName);
        // 记录奖励广告参数
        m_placementName = placementName;
        // These fields are overwritten even when no ad is found; m_rewardAd is then null, so a
        // later onResumeCallBack does nothing.
        m_rewardAdListener = rewardAdListener;
        m_source = source;
        // Cleared for each attempt so a reward from an earlier ad does not carry over.
        videoIsOver = false;

        if (m_rewardAd != null) {
            setRewardAdListener(m_rewardAd, rewardAdListener, source, placementName);
            String tag = m_rewardAd.x().q().e();
            m_rewardAd.b("");
            rewardAdListener.onStart(tag, m_rewardAd.r());
            // show reward ad video
            m_rewardAd.a(activity, "", false);
            // Returns the ad's tag on success and an empty string otherwise.
            return tag;

        } else {
            // fetch ad. just fetch one ad
            asyncFillAdPool(1, placementName, "extra");
            //did fail to load
            eventRecord.put(Constant.key_load_failed, Constant.value_load_failed);
            Analytics.logEvent(Constant.prefix + placementName, eventRecord);
            // call back
            rewardAdListener.tryShowAdFailed();
        }
        return "";
    }

    /**
     * fetch reward video
     */
    public void asyncFillAdPool(int number, String placementName, String preloadType) {
        // Requests more only when the count is zero, so with one ad available asyncFillAdPool(1,
        // ...) does nothing, not even the preload report.
        int count = a_2.a().c(placementName);
        if (count < 1) {
            // A null preloadType throws here, but only when the count is below one.
            if (!preloadType.equals("regular")) {
                Map<String, String> attr = new ArrayMap<>(1);
                attr.put("preload_type", preloadType);
                NativeAPI.sharedInstance().callPlatformJS("onPreloadRewardAd", attr, true);
            }
            a_2.a().a(number, placementName);
        }
    }

    /**
     * add reward listener
     */
    private void setRewardAdListener(final l rewardAd, final RewardAdListener listener, final String source, final String placementName) {
        rewardAd.a(new l.a_2() {
            @Override
            public void onRewarded(int coins) {
                // Only records the reward; coins is ignored and onFinish waits for
                // onResumeCallBack.
                videoIsOver = true;
            }

            @Override
            public void onAdDisplay() {
                String tag = rewardAd.x().q().e();
                listener.onDisplay(true, tag, rewardAd.r());
                //did display
                Map<String, String> eventRecord = new HashMap<>();
                eventRecord.put(Constant.key_didshow, source);
                // The key is the literal "reward" (the same text as key_reward); for source "shop"
                // the value is "shop_reward".
                eventRecord.put("reward", source + Constant.value_reward);
                Analytics.logEvent(Constant.prefix + placementName, eventRecord);
            }

            @Override
            public void onAdDisplayFailed(c_2 error) {
                // A replacement is requested before the caller hears tryShowAdFailed. m_rewardAd
                // is not cleared here, so a later onResumeCallBack still runs for this ad.
                asyncFillAdPool(1, placementName, "extra");

                Log.d("RewardVideoHelper", "onAdDisplayFailed: " + error.toString());
                // callback
                listener.tryShowAdFailed();
                rewardAd.w_();
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked() {
                String tag = rewardAd.x().q().e();
                listener.onClick(tag, rewardAd.r());
            }
        });
    }


    /**
     * 回到播放视频的界面，进行视频完成的判断
     */
    public void onResumeCallBack() {
        // Does nothing unless an ad was taken since the last run, because m_rewardAd is null at
        // start and after each run.
        if (m_rewardAd != null) {
            if (videoIsOver) {
                //reward
                m_rewardAdListener.onFinish(videoIsOver);
                videoIsOver = false;
            } else {
                //did not reward
                Map<String, String> eventRecord = new HashMap<>();
                // For source "level3" this logs key "reward" with "level3_noreward" under the
                // event named CG_ plus the placement.
                eventRecord.put(Constant.key_reward, m_source + Constant.value_noreward);
                Analytics.logEvent(Constant.prefix + m_placementName, eventRecord);

                // videoIsOver is false on this path, so the listener gets onFinish(false).
                m_rewardAdListener.onFinish(videoIsOver);
            }

            // After reporting, w_() is called on the ad, a replacement is requested and m_rewardAd
            // is cleared so the same ad is not reported twice.
            m_rewardAd.w_();
            asyncFillAdPool(1, m_placementName, "extra");

            m_rewardAd = null;
        }
    }

    /**
     * On the shown path the caller gets onStart, then onDisplay and possibly onClick, and onFinish
     * only from onResumeCallBack; tryShowAdFailed covers both no ad found and a failed display.
     */
    public interface RewardAdListener {
        void onStart(String name, float ecpm);

        void onDisplay(Boolean result, String name, float ecpm);

        void tryShowAdFailed();

        void onClick(String name, float ecpm);

        void onFinish(Boolean finished);
    }
}
