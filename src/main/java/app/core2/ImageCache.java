/*
 * Bitmap cache keyed by string; because sizeOf is not overridden, maxSize counts entries, not
 * bytes.
 */
package app.core2;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class ImageCache extends LruCache<String, Bitmap> {

    public ImageCache(int maxSize){
        super(maxSize);
    }
}
