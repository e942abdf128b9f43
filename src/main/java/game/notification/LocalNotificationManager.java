/*
 * Schedules reminder notifications as one-time WorkManager jobs tagged local_push, and gives the
 * worker the checks and content choice it uses when a job fires. resetNotification cancels every
 * tagged job and, for returning players, enqueues one job per configured hour on each upcoming
 * day, each shifted by up to five minutes. A remote frequency value sets how many hours per day,
 * and config sets how many days, defaulting to 3.
 */
package game.notification;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.tormerio.commons.base.Logger;
import com.tormerio.commons.config.AppConfig;

import game.AutopilotUtil;
import game.ESUtil;
import game.SimpleGameData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class LocalNotificationManager {
    private static LocalNotificationManager _instance = null;
    private static final String TAG = "LocalNotificationManager";

    public static final String INTENT_KEY = "wordcross";
    /**
     * Holds hours after local midnight in the order they are used: a frequency of 1 schedules only
     * the 19 entry, and 2 or more schedules both.
     */
    private static final float NOTIFY_HOURS[] = {19, 12};
    private static final String LOCAL_NOTIFICATION_TAG = "local_push";
    private static final String TOPIC_FREQUENCY = "topic-78cqo88gc";

    public static LocalNotificationManager getInstance() {
        synchronized (LocalNotificationManager.class) {
            if (_instance == null) {
                _instance = new LocalNotificationManager();
            }
        }
        return _instance;
    }

    /**
     * Cancelling first means repeated calls replace the schedule rather than add to it; new
     * players are left with no jobs.
     */
    public void resetNotification(boolean isNewPlayer) {
        clearAllNotificationTasks();
        if (!isNewPlayer) {
            scheduleNewNotifications();
        }
    }

    private void clearAllNotificationTasks() {
        WorkManager.getInstance().cancelAllWorkByTag(LOCAL_NOTIFICATION_TAG);
    }

    private int getRandomDelay() {
        // Gives a whole number of seconds from 0 to 299, negated about half the time, so the
        // jitter runs from -299 to 299.
        int seconds_delay = (int) Math.floor(Math.random() * 5 * 60);
        if (Math.random() <= 0.5) {
            seconds_delay *= -1;
        }
        return seconds_delay;
    }

    private void scheduleNewNotifications() {
        int notification_frequency = getNotificationFrequency();
        int notification_last_days = getNotificationLastDays();


        int now_timestamp = LocalNotificationUtils.getCurentTimestamp();
        // Starts at day 1, so nothing is scheduled for today; with the default of 3 days, only
        // tomorrow and the day after get jobs.
        for (int day = 1; day < notification_last_days; ++day) {
            for (int hour_index = 0; hour_index < notification_frequency && hour_index < NOTIFY_HOURS.length; ++hour_index) {
                // For day 1 at index 0 this asks for 24 + 19 = 43 hours after today's midnight,
                // which is 19:00 tomorrow.
                int timestamp = LocalNotificationUtils.getCurrentDateDeltaTime(day * 24 + NOTIFY_HOURS[hour_index]);
                int delay = timestamp - now_timestamp + getRandomDelay();
                // Skips a slot that, after jitter, is already in the past.
                if (delay > 0) {
                    Logger.log(TAG, "scheduleNewNotifications: " + timestamp);
                    registerOneDelayedNotificationJob(delay);
                }
            }
        }
    }

    public void logNotificationShowEvent(String content_id) {
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("push_content", content_id);
        try {
            ESUtil.logSimpleESEventWithJson("push_show", dataMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void logNotificationClickEvent(String content_id) {
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("push_content", content_id);
        try {
            ESUtil.logSimpleESEventWithJson("push_click", dataMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a 1-based position picked at random from the count of entries under
     * Application.push.text, not one of the keys; with 2 entries the result is "1" or "2", and
     * with none it is "1".
     */
    String getNotificationContentId() {

        Map<String, ?> notificationJsons = AppConfig.getMap("Application", "push", "text");
        ArrayList<String> notificationKeys = new ArrayList<>();

        for (String key : notificationJsons.keySet()) {
            notificationKeys.add(key);
        }

        int key_index = (int) Math.floor(Math.random() * notificationKeys.size());
        return Integer.toString(key_index + 1);
    }

    /**
     * Returns false whenever the frequency is 0 or less. Otherwise it is true only if the last
     * login falls on a different day than now, counting whole days since the epoch in UTC, so a
     * player who logged in earlier the same UTC day gets nothing.
     */
    boolean shouldShowNotification() {
        int notification_frequency = getNotificationFrequency();
        if (notification_frequency <= 0) {
            return false;
        }

        long prev_login_time_seconds = SimpleGameData.getLastLoginTime();
        long now_seconds = System.currentTimeMillis() / 1000;
        long prev_login_days = (long) Math.floor(prev_login_time_seconds / (24 * 3600));
        long now_days = (long) Math.floor(now_seconds / (24 * 3600));

        return now_days != prev_login_days;
    }

    private void registerOneDelayedNotificationJob(int delay) {
        Logger.log(TAG, "registerOneDelayedNotificationJob: " + delay);
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class).setInitialDelay(delay, TimeUnit.SECONDS).addTag(LOCAL_NOTIFICATION_TAG);
        OneTimeWorkRequest notificationRequest = request.build();

        WorkManager.getInstance().enqueue(notificationRequest);
    }

    private int getNotificationFrequency() {
        // The default "0" turns notifications off, since shouldShowNotification rejects a
        // frequency of 0.
        String frequency_str = AutopilotUtil.getAutopilotDoubleInTopic(TOPIC_FREQUENCY, "daily_push_frequency", "0");
        return Integer.parseInt(frequency_str);
    }

    private int getNotificationLastDays() {
        return AppConfig.getInt(3, "Application.push.continueDays".split("\\."));
    }
}
