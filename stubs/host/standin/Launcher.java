/*
 * The Android host's part of a start, under Robolectric (the Android host here): brings up the
 * stand-ins the app needs, launches AppActivity through its lifecycle, tells NativeAPI the scripts
 * are ready as the engine would, and prints what the app shows and the script calls it made.
 * Run: mvn -B -q test -Dtest=Launcher
 */
package standin;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.puzzle.word.travel.AppActivity;

import game.NativeAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        StandInServer.start();
        StandInStore.install();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        NativeAPI.sharedInstance().onJSInitied();
        // The player leaves and comes back once.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== AppActivity shows:");
        print(controller.get().getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        System.out.println("== Script calls made, in order:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            System.out.println("  " + item.msg);
        }
        controller.pause().stop().destroy();
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
