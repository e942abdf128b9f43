/*
 * Tests the local reminders under Robolectric: LocalNotificationManager.resetNotification
 * schedules or cancels WorkManager jobs tagged "local_push", LocalNotificationWorker decides from
 * the recorded last login and unsolved words whether to post a reminder and which one, and
 * LocalNotificationReceiver turns a tap into an AppActivity start. Each test first gets a
 * WorkManager bound to its own Application from the @Before method. The worker tests share
 * runWorker, which sets the game data, runs one worker request to completion and returns the
 * notifications then held. Tap clicks are checked as push_click events received by StandInServer.
 */
package game.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.puzzle.word.travel.AppActivity;

import game.NativeAPI;
import game.ReportsTest;
import game.SimpleGameData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import net.appcloudbox.autopilot.AutopilotConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Remote-config topic under which the AutopilotConfig values of these tests are set.
     */
    private static final String TOPIC = "topic-78cqo88gc";
    private Application app;

    @Before
    public void bindWorkManagerToThisApplication() throws Exception {
        // The host makes a new application for each test in one process: WorkManager, kept from
        // the first, is made anew for this one as Android would at a process start.
        // The kept one's start-up clean-up, still queued, would put this test's running work back
        // in the queue: it is waited for first.
        app = RuntimeEnvironment.getApplication();
        // The latch task goes into the old instance's task executor behind whatever it already
        // queued, so once it counts down the queued start-up work has run.
        CountDownLatch startUpDone = new CountDownLatch(1);
        WorkManagerImpl.getInstance().getWorkTaskExecutor().executeOnBackgroundThread(startUpDone::countDown);
        startUpDone.await();
        // Both the delegate and the default instance are cleared, so initialize builds a new
        // WorkManager for this test's application rather than keeping or rejecting the old one.
        WorkManagerImpl.setDelegate(null);
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    private static List<WorkInfo> reminders() throws Exception {
        // Blocks on the query; cancelled and finished jobs stay listed, so callers check states
        // rather than rely on the count alone.
        return WorkManager.getInstance().getWorkInfosByTag("local_push").get();
    }

    @Test
    public void returningPlayersGetReminderJobsAndNewPlayersNone() throws Exception {
        // Two reminders a day; over the 2 default days that gives the 4 jobs checked below.
        AutopilotConfig.setDouble(TOPIC, "daily_push_frequency", 2);
        LocalNotificationManager.getInstance().resetNotification(false);
        // Days 1 and 2 of the default 3, at 19:00 and 12:00.
        assertEquals(4, reminders().size());
        for (WorkInfo info : reminders()) {
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        }

        // Passing true cancels the jobs scheduled above instead of adding more.
        LocalNotificationManager.getInstance().resetNotification(true);
        for (WorkInfo info : reminders()) {
            assertEquals(WorkInfo.State.CANCELLED, info.getState());
        }

        // The settings' continueDays of 4 covers days 1 to 3.
        ReportsTest.setSetting(4, "Application", "push", "continueDays");
        // The setting is reset in finally so a failure here leaves later tests on the default.
        try {
            LocalNotificationManager.getInstance().resetNotification(false);
        } finally {
            ReportsTest.setSetting(null, "Application", "push", "continueDays");
        }
        // The 4 cancelled jobs are still listed, so only ENQUEUED ones are counted: 3 days at 2 a
        // day gives 6.
        int enqueued = 0;
        for (WorkInfo info : reminders()) {
            enqueued += info.getState() == WorkInfo.State.ENQUEUED ? 1 : 0;
        }
        assertEquals(6, enqueued);
    }

    private List<Notification> runWorker(int lastLoginSecondsAgo, String unsolvedWords) throws Exception {
        AutopilotConfig.setDouble(TOPIC, "daily_push_frequency", 1);
        // Login time is kept in whole seconds, so now minus the given offset.
        SimpleGameData.recordLoginTime((int) (System.currentTimeMillis() / 1000) - lastLoginSecondsAgo);
        SimpleGameData.recordNormalUnsolvedKeyWords(unsolvedWords);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(LocalNotificationWorker.class);
        WorkManager.getInstance().enqueue(request);
        // Up to 200 rounds of 50 ms, about 10 s; the main looper is idled each round so tasks
        // posted to it can run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (WorkManager.getInstance().getWorkInfoById(request.getId()).get().getState().isFinished()) {
                break;
            }
            Thread.sleep(50);
        }
        // A worker that never finishes fails here rather than at a later assertion.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance().getWorkInfoById(request.getId()).get().getState());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Holds every notification of this test's application, including those posted by earlier
        // runs in the same test.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void workerShowsTheSettingsTextWhenTheLastLoginWasAnotherDay() throws Exception {
        // Two days back is always another day; the content is chosen at random, so either text is
        // accepted.
        List<Notification> shown = runWorker(2 * 24 * 3600, "PARIS");
        assertEquals(1, shown.size());
        String text = shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.equals("Your next city is waiting \u2708") || text.equals("Can you place PARIS today?"));
    }

    @Test
    public void workerShowsNothingWhenThePlayerLoggedInToday() throws Exception {
        // A login just now counts as today, so no reminder is posted.
        assertEquals(0, runWorker(0, "PARIS").size());
    }

    @Test
    public void eachReminderShowsItsOwnWordAndItsTapLogsItsOwnContentId() throws Exception {
        StandInServer server = StandInServer.start();
        // The content id is drawn at random: reminders run until two hint reminders with different
        // words and one reminder of each content id were shown.
        String[] words = {"LISBON", "KYOTO", "OSLO"};
        Set<String> hintWords = new HashSet<>();
        Map<String, Notification> byContentId = new TreeMap<>();
        List<Notification> seen = new ArrayList<>();
        // At most 60 runs, cycling through the three words; a title of "A word for you" marks a
        // hint reminder (content id "2"), any other title content id "1".
        for (int i = 0; i < 60 && (hintWords.size() < 2 || byContentId.size() < 2); i++) {
            List<Notification> shown = new ArrayList<>(runWorker(2 * 24 * 3600, words[i % 3]));
            // Removing those already seen leaves only this run's new reminder at index 0.
            shown.removeAll(seen);
            seen.addAll(shown);
            Notification reminder = shown.get(0);
            String text = reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            if (reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("A word for you")) {
                assertEquals("Can you place " + words[i % 3] + " today?", text);
                hintWords.add(words[i % 3]);
                byContentId.put("2", reminder);
            } else {
                byContentId.put("1", reminder);
            }
        }
        assertTrue(hintWords.size() >= 2);

        // Only events arriving after this index, the ones caused by the taps, are examined.
        int before = server.events().size();
        // The TreeMap yields "1" then "2", the order expected in clicked.
        for (Notification reminder : byContentId.values()) {
            reminder.contentIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Events are polled only after the session ends; up to 250 rounds of 20 ms, about 5 s, for
        // both clicks, rebuilding clicked each round so repeats don't pile up.
        NativeAPI.sharedInstance().sessionEnd(1);
        List<String> clicked = new ArrayList<>();
        for (int i = 0; i < 250 && clicked.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            clicked.clear();
            List<JSONObject> events = server.events();
            for (JSONObject event : events.subList(before, events.size())) {
                if (event.getString("action_name").equals("push_click")) {
                    clicked.add(event.getJSONObject("game_data").getString("push_content"));
                }
            }
        }
        assertEquals(Arrays.asList("1", "2"), clicked);
    }

    @Test
    public void aTapIntentLeftByAnEarlierRunUnderTheSameIdTakesTheNewContentId() throws Exception {
        // The ids restart at 0 with the process, so an earlier run's intent can hold the next one.
        Field id = LocalNotificationWorker.class.getDeclaredField("notificationId");
        id.setAccessible(true);
        Intent earlier = new Intent(app, LocalNotificationReceiver.class).setAction("wordcross_action_local_notification");
        // With flags 0 a later getBroadcast for an equal intent and the same code returns this
        // PendingIntent with its old extras, so the assertion shows the worker replaces them.
        PendingIntent.getBroadcast(app, (int) id.get(null) + 1, earlier.putExtra("content_id", "earlier"), 0);
        Notification reminder = runWorker(2 * 24 * 3600, "PARIS").get(0);
        String contentId = reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("A word for you") ? "2" : "1";
        assertEquals(contentId, shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("content_id"));
    }

    @Test
    public void tappingTheNotificationOpensTheGame() {
        // The receiver is called directly, with no broadcast, and must start AppActivity.
        Intent tap = new Intent("wordcross_action_local_notification").putExtra("content_id", "2");
        new LocalNotificationReceiver().onReceive(app, tap);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // The mask isolates the REORDER_TO_FRONT bit, so other flags on the intent don't affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
}
