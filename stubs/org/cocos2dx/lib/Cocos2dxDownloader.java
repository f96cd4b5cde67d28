// Stand-in for the cocos2d-x engine's downloader, whose native side (C++) isn't here:
// the native callbacks only log what they get.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxDownloader {
    private final int id;

    public Cocos2dxDownloader(int id) {
        this.id = id;
    }

    public static int accessId(Cocos2dxDownloader downloader) {
        return downloader.id;
    }

    void nativeOnProgress(int id, int taskId, long dl, long dlnow, long dltotal) {
        Log.i("Cocos2dxDownloader", "progress id=" + id + " task=" + taskId
                + " dl=" + dl + " dlnow=" + dlnow + " dltotal=" + dltotal);
    }

    /**
     * The engine declares this native, passing data on to C++; here data goes unused.
     */
    void nativeOnFinish(int id, int taskId, int errCode, String errStr, byte[] data) {
        Log.i("Cocos2dxDownloader", "finish id=" + id + " task=" + taskId
                + " errCode=" + errCode + " errStr=" + errStr);
    }
}
