package app.core2;

import android.graphics.Bitmap;

import com.welriria.apis.IndexPath;

import java.io.File;
import java.io.FileOutputStream;

import http.HttpCallback;

/**
 * Writes a downloaded image to file as PNG, then asks the list to reload the row at key.
 * Kind 0: a leaderboard profile image; kind 1: a campaign badge.
 */
public final class ImageCallback extends HttpCallback {
    public final File file;
    public final IndexPath key;
    public final int kind;

    public ImageCallback(File file, IndexPath key, int kind) {
        this.file = file;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        if (result == null) return;
        try {
            FileOutputStream stream = new FileOutputStream(file);
            ((Bitmap) result).compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        MainApplication.broadcastEvent(kind == 0 ? LeaderManager.LEADER_IMAGE_LOADED : LeaderManager.LEADER_CAMPAIGN_IMAGE_LOADED, -1, key);
    }

    @Override
    public void onFailure(Exception exception) {
        exception.printStackTrace();
    }

    @Override
    public void onHttpError(int status) {
    }
}
