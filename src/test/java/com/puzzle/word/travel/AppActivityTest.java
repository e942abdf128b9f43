/*
 * Robolectric tests of AppActivity together with the shared NativeAPI bridge. Each script sent to
 * the engine is read back from the log under the bridge's tag, and other effects are read from the
 * analytics and crash-report log tags. NativeAPI is one shared instance, so tests turn the script
 * off at the start or after each test to keep callbacks from one test out of another. The tests
 * check that calls are dropped before the engine is ready and that queued calls run first once it
 * is. They also check the order of lifecycle scripts, the quit dialog, and where script errors go
 * in debuggable and other builds.
 */
package com.puzzle.word.travel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import game.NativeAPI;
import game.SimpleGameData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Idles the main looper first so posted script calls run before the log is read, then returns
     * every bridge script logged so far, in order.
     */
    static List<String> scripts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /**
     * A substring match over every message logged under the tag.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callbacks still in flight run between tests; with the script off they are dropped instead of
     * reaching the next test as scripts.
     */
    @After
    public void turnTheScriptOff() {
        NativeAPI.sharedInstance().disableJs();
    }

    @Test
    public void launchJoinsNativeApiAndHandsTheLifecycleToTheScript() {
        // The script is off before launch, so the calls made during setup are dropped and logged
        // rather than run.
        NativeAPI.sharedInstance().disableJs();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Finding the banner container shows that the layout was inflated.
        assertNotNull(controller.get().findViewById(R.id.banner_ad_container));
        // Before the engine reports ready, script calls are dropped and logged as an event.
        assertEquals(new ArrayList<String>(), scripts());
        assertTrue(logged("FirebaseAnalytics", "JS_Not_Ready"));

        NativeAPI.sharedInstance().onJSInitied();
        controller.pause().stop().restart().resume();
        controller.get().onBackPressed();
        // Expected order: the debug-flag script sent on ready, then background, session 1 end,
        // session 2 start, will enter and did enter foreground, and finally the back press.
        List<String> scripts = scripts();
        assertTrue(scripts.get(0).contains("PLATFORM_DEBUG"));
        assertEquals("window.PlatformAPI.appDidEnterBackground({'':''});", scripts.get(1));
        assertEquals("window.PlatformAPI.onSessionEndJS('1');", scripts.get(2));
        assertEquals("window.PlatformAPI.sessionStartJS('2');", scripts.get(3));
        assertEquals("window.PlatformAPI.appWillEnterForeground({'':''});", scripts.get(4));
        assertEquals("window.PlatformAPI.appDidEnterForeground({'':''});", scripts.get(5));
        assertEquals("window.PlatformAPI.onNativeBackPressed('');", scripts.get(6));
        // The last login time is in seconds, so it must be within a minute of now.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(now - SimpleGameData.getLastLoginTime() < 60);
    }

    @Test
    public void callsQueuedBeforeReadyRunFirstOnceReady() {
        NativeAPI api = NativeAPI.sharedInstance();
        api.disableJs();
        Robolectric.buildActivity(AppActivity.class).setup();
        HashMap<String, Object> options = new HashMap<>();
        options.put("k", "v");
        // A true third argument queues the call until ready, and false drops it; so once ready,
        // only "queued" runs, and it comes before the debug-flag script.
        api.callPlatformJS("queued", options, true);
        api.callPlatformJS("dropped", options, false);
        assertTrue(scripts().isEmpty());

        api.onJSInitied();
        List<String> scripts = scripts();
        assertEquals(2, scripts.size());
        assertEquals("window.PlatformAPI.queued({'k':'v'});", scripts.get(0));
        assertTrue(scripts.get(1).contains("PLATFORM_DEBUG']=false"));

        // An apostrophe in a value, as in a store's error text, stays inside its string.
        options.put("k", "Can't pay");
        // The two-argument call runs at once now that the script is on; it is index 2 because
        // scripts() returns the whole log.
        api.callPlatformJS("ready", options);
        // The Java literal "\\'" is the two characters backslash and apostrophe, so the value
        // stays inside its single-quoted script string.
        assertEquals("window.PlatformAPI.ready({'k':'Can\\'t pay'});", scripts().get(2));
    }

    @Test
    public void quitWarningQuitsOnConfirmAndScriptErrorsReachCrashReports() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Moving the task to back happens in a post, hence the idle before the check.
        NativeAPI.sharedInstance().enterBackGround();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        NativeAPI.sharedInstance().showQuitApplicationWarning();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button confirms the quit, and the activity then finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // In a build that is not debuggable, the error goes to the crash-report log as JSON with
        // message and stack.
        NativeAPI.onScriptException("ReferenceError: x", "at main.js:1");
        assertTrue(logged("Crashlytics", "{\"message\":\"ReferenceError: x\",\"stack\":\"at main.js:1\"}"));
    }

    @Test
    public void debuggableBuildsTellTheScriptAndShowScriptErrors() {
        NativeAPI.sharedInstance().disableJs();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The flag is set before onJSInitied, which is where the test expects it to be read.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        NativeAPI.sharedInstance().onJSInitied();
        assertTrue(scripts().get(0).contains("_g['PLATFORM_DEBUG']=true;"));

        NativeAPI.onScriptException("ReferenceError: x", "at main.js:1");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A debuggable build shows the error as a dialog, with the message as title and the stack
        // as body, and logs nothing for crash reports.
        assertEquals("ReferenceError: x", shadowOf(dialog).getTitle().toString());
        assertEquals("at main.js:1", shadowOf(dialog).getMessage().toString());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
    }
}
