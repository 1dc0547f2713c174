package mapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LRU cache of decoded map tiles, sized in KiB. Missing tiles are decoded off the main thread;
 * the owner is invalidated when one arrives.
 */
public class TileCache extends LruCache<String, Bitmap> {
    private static final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final MapTileDrawable owner;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HashSet<String> pending = new HashSet<>();

    public TileCache(MapTileDrawable owner, int maxKb, Context context) {
        super(maxKb);
        this.owner = owner;
        this.context = context;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }

    /** The tile if decoded, else null after starting its decode. */
    public Bitmap tile(int row, int col) {
        String name = owner.baseName + "_" + row + "_" + col;
        Bitmap bmp = get(name);
        if (bmp != null || !pending.add(name)) return bmp;
        decoder.execute(() -> {
            int id = owner.resources.getIdentifier(name.toLowerCase(), "drawable", context.getPackageName());
            Bitmap decoded = id != 0 ? BitmapFactory.decodeResource(owner.resources, id) : null;
            main.post(() -> {
                pending.remove(name);
                if (decoded != null) {
                    put(name, decoded);
                    owner.invalidateSelf();
                }
            });
        });
        return null;
    }
}
