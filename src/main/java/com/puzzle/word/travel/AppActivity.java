/*
 * Hands the Cocos2d-x activity's lifecycle to NativeAPI. onCreate sets up preferences, may delete
 * a data file, and then initialises NativeAPI, the banner helpers and in-app purchases. onStart
 * and onStop report the same session number to NativeAPI. The public dialog and quit methods run
 * only what NativeAPI or the player picks.
 */
package com.puzzle.word.travel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tormerio.commons.base.HSBundle;
import com.tormerio.commons.base.HSPreferences;
import com.tormerio.commons.event.EventManager;

import game.DeleteDataFile;
import game.NativeAPI;
import game.SharedPreferencesOptimizer;
import game.adhelpers.BannerHelper;
import game.adhelpers.Constant;
import game.adhelpers.ExpressViewHelper;
import game.adhelpers.RewardVideoHelper;
import game.iap_new.IAPNewManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity: sets the game's native side going and hands the Android lifecycle to
 * NativeAPI. A session runs from onStart to onStop.
 */
public class AppActivity extends Cocos2dxActivity {

    /**
     * Each onStart adds one to the count stored under this key in HSPreferences, so it keeps
     * growing across launches.
     */
    private static final String KEY_SESSION_COUNT = "session_count";
    /**
     * Kept in a field so that onStop reports to sessionEnd the same number that onStart passed to
     * sessionStart.
     */
    private int sessionCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity);
        SharedPreferencesOptimizer.install(NativeAPI.isDebug());
        // Runs before NativeAPI.init, so init sees the data as it is after any deletion.
        if (DeleteDataFile.checkDeleteDataFile()) {
            DeleteDataFile.deleteDataFile(DeleteDataFile.getDataDeleteFilePath());
        }
        NativeAPI.sharedInstance().init(this);
        BannerHelper.getInstance().init(this, Constant.AD_PLACE_BANNER);
        ExpressViewHelper.sharedInstance().init(this, Constant.AD_PLACE_BANNER);
        IAPNewManager.sharedInstance().initIAP();
    }

    @Override
    protected void onStart() {
        super.onStart();
        HSPreferences preferences = HSPreferences.getDefaultInstance();
        // A stored 4 gives session 5, which is written back. On the first launch the default 0
        // gives 1.
        sessionCount = preferences.getInt(KEY_SESSION_COUNT, 0) + 1;
        preferences.putInt(KEY_SESSION_COUNT, sessionCount);
        NativeAPI.sharedInstance().sessionStart(sessionCount);
        EventManager.post("hs.app.session.SESSION_START", new HSBundle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The foreground is reported with both calls, one right after the other, on every resume.
        NativeAPI.sharedInstance().appWillEnterForeground();
        NativeAPI.sharedInstance().appDidEnterForeground();
        RewardVideoHelper.getInstance().onResumeCallBack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NativeAPI.sharedInstance().appDidEnterBackground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        NativeAPI.sharedInstance().sessionEnd(sessionCount);
    }

    @Override
    public void onBackPressed() {
        NativeAPI.sharedInstance().notifyJSBackPressed();
    }

    /**
     * OK leaves quitting to NativeAPI.quitApplication instead of finishing here. Cancel has no
     * listener and only closes the dialog.
     */
    public void showQuitApplicationWarning() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.quit_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeAPI.sharedInstance().quitApplication();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void QuitApp() {
        finish();
    }

    public void showScriptErrorDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void enterBackGround() {
        // true moves the whole task to the back even when this is not its root activity; the
        // activity is not finished.
        moveTaskToBack(true);
    }
}
