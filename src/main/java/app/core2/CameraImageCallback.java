/*
 * Handles the outcome of one camera image request against that camera's dictionary. On success it
 * caches the bitmap under a per-index key, stamps "date", clears "request" and broadcasts
 * CAM_UPDATED_ACTION with the plain index. Failures and HTTP errors both go through failed(),
 * which asks the manager for the placeholder unless this request already used it.
 */
package app.core2;

import android.graphics.Bitmap;

import http.HttpCallback;
import plist.Dictionary;

/**
 * One camera's still image. A failed camURL is retried once with the placeholderURL; a failure
 * that ends there is broadcast with bit 0x200 set on the index.
 */
public final class CameraImageCallback extends HttpCallback {
    public final CamManager manager;
    public final int index;
    public final Dictionary cam;
    public final String url;

    public CameraImageCallback(CamManager manager, int index, Dictionary cam, String url) {
        this.manager = manager;
        this.index = index;
        this.cam = cam;
        this.url = url;
    }

    @Override
    public void onSuccess(Object result) {
        // A null result still counts as success: the date is stamped and the event sent, but the
        // cached bitmap for this index stays as it was.
        if (result != null) manager.bitmapCache.put(String.format("cam_image%d", index), (Bitmap) result);
        cam.put(System.currentTimeMillis(), "date");
        cam.remove("request");
        MainApplication.broadcastEvent(CamManager.CAM_UPDATED_ACTION, index, null);
    }

    @Override
    public void onFailure(Exception exception) {
        exception.printStackTrace();
        failed();
    }

    @Override
    public void onHttpError(int status) {
        failed();
    }

    private void failed() {
        String placeholder = cam.getString("placeholderURL");
        // A retry happens only when this url differs from placeholderURL, so a failing placeholder
        // ends the chain instead of looping; index 3 then broadcasts 3 | 0x200 = 515.
        if (placeholder != null && !placeholder.equals(url)) {
            manager.fetchCamImage(index, true);
            return;
        }
        cam.remove("request");
        MainApplication.broadcastEvent(CamManager.CAM_UPDATED_ACTION, index | 0x200, null);
    }
}
