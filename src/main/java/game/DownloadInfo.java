/*
 * Holds one download's target path, its progress, and a cache path named with a fresh random UUID
 * under filesDir/downloadCache.
 */
package game;

import com.tormerio.app.framework.HSApplication;

import java.util.UUID;

public class DownloadInfo {
    DownloadInfo(String savePath) {
        this.savePath = savePath;
        this.cachePath = HSApplication.getContext().getFilesDir().getAbsolutePath() + "/downloadCache/" + UUID.randomUUID();
    }

    public String savePath;
    public String cachePath;
    public float progress;
}
