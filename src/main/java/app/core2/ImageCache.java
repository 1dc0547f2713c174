package app.core2;

import android.util.LruCache;

public final class ImageCache extends LruCache {

    public ImageCache(int maxSize){
        super(maxSize);
    }
}
