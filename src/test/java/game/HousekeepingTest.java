/*
 * Covers launch-time housekeeping and small utilities: deleting the WebView GPU cache after a
 * version change, SharedPreferencesOptimizer, the RemoteConfigKeys defaults and DebugLog's
 * caller-tagged output. The tests are independent and read their results from the file system,
 * from preferences or from Robolectric's captured log.
 */
package game;

import android.app.Application;
import android.content.SharedPreferences;

import com.puzzle.word.travel.AppActivity;
import com.tormerio.commons.base.RemoteConfigKeys;
import com.tormerio.iap.billing.DebugLog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    @Test
    public void aVersionChangeDeletesTheWebViewGpuCacheAtLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cache path is app_webview/GPUCache beside the files directory. A nested file is
        // created so that deleting the folder has to be recursive.
        File cache = new File(DeleteDataFile.getDataDeleteFilePath());
        assertEquals(new File(app.getFilesDir().getParentFile(), "app_webview/GPUCache"), cache);
        assertTrue(new File(cache, "sub").mkdirs() && new File(cache, "sub/data_0").createNewFile());
        // A direct check at this point returns false, before any version change has been recorded.
        assertFalse(DeleteDataFile.checkDeleteDataFile());

        // An older last launch version ("0.9" against the current 1.0) lets the next onCreate see
        // a version change. commit writes synchronously, so onCreate reads the new value.
        app.getSharedPreferences("hs_application", 0).edit().putString("last_launch_version_name", "0.9").commit();
        app.onCreate();
        Robolectric.buildActivity(AppActivity.class).setup();
        // The cache is expected to be gone only after both the application's onCreate and the
        // activity launch have run.
        assertFalse(cache.exists());
    }

    @Test
    public void preferencesStillWriteAfterTheOptimizerIsInstalled() {
        SharedPreferencesOptimizer.install(true);
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("optimized", 0);
        // After install, a value written with apply must read back through a fresh
        // getSharedPreferences call for the same name.
        sp.edit().putString("k", "v").apply();
        assertEquals("v", RuntimeEnvironment.getApplication().getSharedPreferences("optimized", 0).getString("k", null));
    }

    @Test
    public void hiddenRemoteConfigStaysUndecodedAndEmpty() {
        assertNull(RemoteConfigKeys.getPlistServerHashKey());
        // With nothing decoded, the storage name is built with the literal suffix "null".
        assertEquals("remoteconfig_null", RemoteConfigKeys.getRemoteConfigStorageName());
    }

    @Test
    public void debugLogNamesItsCallerAndTimes() {
        // The global flag is saved here and restored in finally, so other tests keep their logging
        // setting.
        boolean enabled = DebugLog.enabled;
        DebugLog.enabled = true;
        try {
            DebugLog.startTiming("start");
            DebugLog.log("hello");
            assertTrue(DebugLog.endTiming("end") >= 0f);
            boolean named = false;
            // Each LibIAP log line is expected to carry the calling method's name and the message,
            // each in brackets; one matching line is enough.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibIAP")) {
                named |= item.msg.contains("[debugLogNamesItsCallerAndTimes]") && item.msg.contains("[hello]");
            }
            assertTrue(named);
        } finally {
            DebugLog.enabled = enabled;
        }
    }
}
