/*
 * Handles a tap on a local notification: it logs a click event with the content id carried in the
 * intent, then starts AppActivity through a PendingIntent with the reorder-to-front flag, so a
 * running instance is brought forward rather than stacked again.
 */
package game.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.base.Logger;
import com.puzzle.word.travel.AppActivity;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG,"onReceive: " + intent.getAction());
        // A missing extra gives null, which goes into the click event unchanged.
        String content_id = intent.getStringExtra("content_id");
        LocalNotificationManager.getInstance().logNotificationClickEvent(content_id);
        Intent targetIntent = new Intent(HSApplication.getContext(), AppActivity.class);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(HSApplication.getContext(), 0, targetIntent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
