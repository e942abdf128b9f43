// Stand-in of the Cocos2d-x engine's activity: GL-thread work runs on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable runnable) {
        Log.d("Cocos2dxActivity", "runOnGLThread");
        runOnUiThread(runnable);
    }
}
