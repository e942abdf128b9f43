/*
 * Deletes the WebView GPU cache directory that sits beside the app's files directory, and reports
 * whether the current version name differs from the one recorded at the last launch.
 */
package game;

import android.text.TextUtils;
import android.util.Log;

import com.tormerio.app.framework.HSApplication;

import java.io.File;

public class DeleteDataFile {

    private static final String DELETE_DATA_FILE_KEY = Utils.getVersionCode() + "_start_game";

    /**
     * Rebuilds the files directory path without its last segment, then appends
     * app_webview/GPUCache. For example, /data/user/0/pkg/files splits into "", data, user, 0, pkg
     * and files; the loop keeps every segment but files, which gives
     * /data/user/0/pkg/app_webview/GPUCache.
     */
    public static String getDataDeleteFilePath() {
        String path = "";
        String[] paths = HSApplication.getContext().getFilesDir().getAbsolutePath().split("/");
        for (int i = 0; i < paths.length - 1; i++) {
            path = path + paths[i] + "/";
        }
        return path + "app_webview/GPUCache";
    }

    /**
     * Deletes depth-first, removing files and subdirectories before the directory itself, because
     * a non-empty directory cannot be deleted. Failures are only logged, and callers get no
     * result.
     */
    public static void deleteDataFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Log.d("Delete file -->> ", " not exits ============= " + file.getPath());
            return;
        }
        File[] files = file.listFiles();
        // listFiles() returns null for plain files and unreadable directories
        if (files == null) {
            files = new File[0];
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                if (!files[i].delete()) {
                    Log.d("Delete file fail -->> ", " ppppppppppppppp ============= " + files[i].getPath());
                } else {
                    Log.d("Delete file succe -->> ", " ppppppppppppppp ============= " + files[i].getPath());
                }
            } else if (files[i].isDirectory()) {
                deleteDataFile(files[i].getPath());
            }
        }
        if (!file.delete()) {
            Log.d("Delete file fail ", " ppppppppppppppp ============= " + file.getPath());
        } else {
            Log.d("Delete file succe  ", " ppppppppppppppp ============= " + file.getPath());
        }
    }

    /**
     * Returns true when the version name differs from the one recorded at the last launch.
     */
    public static boolean checkDeleteDataFile() {
        String lastLaunchVersionName = HSApplication.getLastLaunchInfo().versionName;
        return !TextUtils.equals(Utils.getVersionName(), lastLaunchVersionName);
    }
}
