/*
 * Checks that the rate alert is shown again after the player declines and is not shown again once
 * the player chooses to rate, which opens the app's market page.
 */
package com.tormerio.app.alerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.puzzle.word.travel.AppActivity;

import game.NativeAPI;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateAlertTest {

    /**
     * Asks for the alert, then advances the main looper clock by one second so a delayed show can
     * run. It returns the count of all dialogs shown so far, not only new ones.
     */
    private static int shownAfterASecond() {
        NativeAPI.sharedInstance().showRateAlert();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void showRateAlertAsksOnceUntilThePlayerChoseToRate() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals(1, shownAfterASecond());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying Word Travel?", shadowOf(dialog).getTitle().toString());
        // While it is open, no second one.
        assertEquals(1, shownAfterASecond());

        // Declining closes it, so the next request shows a second dialog and the count becomes 2.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shownAfterASecond());
        // Rating opens the market page for the app's own package id, and after that further
        // requests show nothing, so the count stays 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getDataString()
                .endsWith("details?id=com.puzzle.word.travel"));
        assertEquals(2, shownAfterASecond());
    }
}
