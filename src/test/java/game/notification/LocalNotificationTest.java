package game.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.puzzle.word.travel.AppActivity;

import game.SimpleGameData;

import java.lang.reflect.Field;
import java.util.List;

import net.appcloudbox.autopilot.AutopilotConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private static final String TOPIC = "topic-78cqo88gc";
    private Application app;

    @Before
    public void bindWorkManagerToThisApplication() throws Exception {
        // The host makes a new application for each test in one process: WorkManager, kept from
        // the first, is made anew for this one as Android would at a process start.
        app = RuntimeEnvironment.getApplication();
        WorkManagerImpl.setDelegate(null);
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    private static List<WorkInfo> reminders() throws Exception {
        return WorkManager.getInstance().getWorkInfosByTag("local_push").get();
    }

    @Test
    public void returningPlayersGetReminderJobsAndNewPlayersNone() throws Exception {
        AutopilotConfig.setDouble(TOPIC, "daily_push_frequency", 2);
        LocalNotificationManager.getInstance().resetNotification(false);
        // Days 1 and 2 of the default 3, at 19:00 and 12:00.
        assertEquals(4, reminders().size());
        for (WorkInfo info : reminders()) {
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        }

        LocalNotificationManager.getInstance().resetNotification(true);
        for (WorkInfo info : reminders()) {
            assertEquals(WorkInfo.State.CANCELLED, info.getState());
        }
    }

    private List<Notification> runWorker(int lastLoginSecondsAgo) throws Exception {
        AutopilotConfig.setDouble(TOPIC, "daily_push_frequency", 1);
        SimpleGameData.recordLoginTime((int) (System.currentTimeMillis() / 1000) - lastLoginSecondsAgo);
        SimpleGameData.recordNormalUnsolvedKeyWords("PARIS");
        OneTimeWorkRequest request = OneTimeWorkRequest.from(LocalNotificationWorker.class);
        WorkManager.getInstance().enqueue(request);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (WorkManager.getInstance().getWorkInfoById(request.getId()).get().getState().isFinished()) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance().getWorkInfoById(request.getId()).get().getState());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void workerShowsTheSettingsTextWhenTheLastLoginWasAnotherDay() throws Exception {
        List<Notification> shown = runWorker(2 * 24 * 3600);
        assertEquals(1, shown.size());
        String text = shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.equals("Your next city is waiting \u2708") || text.equals("Can you place PARIS today?"));
    }

    @Test
    public void workerShowsNothingWhenThePlayerLoggedInToday() throws Exception {
        assertEquals(0, runWorker(0).size());
    }

    @Test
    public void tappingTheNotificationOpensTheGame() {
        Intent tap = new Intent("wordcross_action_local_notification").putExtra("content_id", "2");
        new LocalNotificationReceiver().onReceive(app, tap);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
}
