package com.tormerio.app.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;

import com.puzzle.word.travel.R;
import com.tormerio.commons.base.HSPreferences;

import game.Utils;

/**
 * Asks the player to rate the app, over the activity in front, until the player chose to rate.
 */
public class RateAlert {

    private static final String PREF_KEY_CHOSE_TO_RATE = "rate_alert_chose_to_rate";

    private static Activity resumedActivity;
    private static AlertDialog dialog;

    /**
     * Follows which activity is in front; the application calls this once when it is created.
     */
    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Shows nothing while the alert is open, when no activity is in front, or once the player
     * chose to rate.
     */
    public static void checkAndShow() {
        if (isShowing() || resumedActivity == null
                || HSPreferences.getDefaultInstance().getBoolean(PREF_KEY_CHOSE_TO_RATE, false)) {
            return;
        }
        dialog = new AlertDialog.Builder(resumedActivity)
                .setTitle(R.string.rate_alert_title)
                .setMessage(R.string.rate_alert_message)
                .setPositiveButton(R.string.rate_alert_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        HSPreferences.getDefaultInstance().putBoolean(PREF_KEY_CHOSE_TO_RATE, true);
                        Utils.jump2market();
                    }
                })
                .setNegativeButton(R.string.rate_alert_later, null)
                .show();
    }
}
