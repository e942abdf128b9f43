/*
 * Runs when a scheduled notification job fires. If LocalNotificationManager says a notification
 * should show, it picks a content entry from config, builds the text, and posts a notification
 * whose tap goes to LocalNotificationReceiver. It then logs a show event with the same content id.
 * The job reports success either way, so WorkManager does not retry it.
 */
package game.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.base.Logger;
import com.tormerio.commons.config.AppConfig;
import com.puzzle.word.travel.R;

import game.SimpleGameData;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalNotificationWorker extends Worker {
    private static final String LOG_TAG = "LocalNotificationWorker";
    private static final String channelId = "local_push";
    /**
     * Being static, it counts up across jobs in one process, so each notification and its
     * PendingIntent get a new number and do not replace one another.
     */
    private static int notificationId = 0;
    /**
     * Set by getNotificationContentInfo and read afterwards by the show event, which is why
     * sendNotification runs before logNotificationShowEvent.
     */
    private String contentId = null;

    public LocalNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        trySendNotification();
        return ListenableWorker.Result.success();
    }

    private void trySendNotification() {
        if (LocalNotificationManager.getInstance().shouldShowNotification()) {
            Logger.log(LOG_TAG, "trySendNotification: should show notifycation");
            sendNotification();
            logNotificationShowEvent();

        } else {
            Logger.log(LOG_TAG, "trySendNotification: should not show notifycation");
        }
    }

    private void logNotificationShowEvent() {
        LocalNotificationManager.getInstance().logNotificationShowEvent(contentId);
    }

    private void sendNotification() {
        Logger.log(LOG_TAG, "sendNotification: ");
        notificationId++;
        HashMap<String, String> notificationContentInfo = getNotificationContentInfo();
        createNotificationChannel();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Context context = HSApplication.getContext();
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction("wordcross_action_local_notification");
        // Carries the content id in the broadcast so the receiver can log the click for the same
        // entry.
        intent.putExtra("content_id", contentId);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Using the counter as request code keeps each notification's PendingIntent separate; with
        // a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = notificationContentInfo.get("title");
        // Falls back to a fixed app title when the title is absent or empty.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(title == null || title.equals("") ? "Word Travel" : title)
                .setContentText(notificationContentInfo.get("content"))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.notification_icon_small)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Needed on Android O and later, where a notification without a channel is not shown; creating
     * a channel that already exists with the same id is allowed, so this runs on every send.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel
            CharSequence name = "local_push_channel";
            String description = "push for local notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Picks a content entry id and reads its type and content from config. For type hint_tips it
     * formats the content with a random word from SimpleGameData's left keywords, or the fixed
     * word when that array is empty. The result is written back into the config map under content.
     */
    private HashMap<String, String> getNotificationContentInfo() {
        contentId = getContentId();
        HashMap<String, String> contentInfo = (HashMap<String, String>) AppConfig.getMap("Application", "push", "text", contentId);
        String type = contentInfo.get("type");
        String content = contentInfo.get("content");

        String[] leftKes = SimpleGameData.getNormalLeftKeyWords();
        // An empty array gives 0 here, but the index is used only when the array has entries.
        int key_index = (int) Math.floor(Math.random() * leftKes.length);
        String sampleWord = "CAT";

        if (leftKes.length > 0) {
            sampleWord = leftKes[key_index];
        }
        if (type != null && type.equals("hint_tips")) {
            content = String.format(content, sampleWord);
        }

        // replace "#u<hex>" sequences with the matching Unicode character
        Pattern p = Pattern.compile("#u([a-f0-9A-F]*)");
        // The matcher scans the original string while content is rewritten, so each escape it
        // finds, such as both in "#u41#u42", is converted in turn.
        Matcher m = p.matcher(content);

        while (m.find()) {
            // The hex digits are read as a code point. toChars gives a surrogate pair above
            // 0xFFFF, e.g. "#u41" becomes "A". A bare "#u" with no digits makes parseInt throw. Only
            // whole escapes are replaced, and the character is taken literally.
            char[] character = Character.toChars(Integer.parseInt(m.group(1), 16));
            String chars = new String(character);
            content = content.replaceAll("#u" + m.group(1) + "(?![a-f0-9A-F])", Matcher.quoteReplacement(chars));
        }

        contentInfo.put("content", content);
        Logger.log(LOG_TAG, "getNotificationContentInfo: " + content);
        return contentInfo;
    }

    private String getContentId() {
        return LocalNotificationManager.getInstance().getNotificationContentId();
    }
}
