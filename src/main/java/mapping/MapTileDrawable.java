/*
 * Draws a large map as a grid of square tile bitmaps, drawing only the tiles that intersect the
 * canvas clip. Tiles come from the TileCache. A tile that is not decoded yet is skipped and
 * appears on a later draw. The intrinsic size is the map's width and height, so the hosting view's
 * matrix scales and places the whole tile grid as one image.
 */
package mapping;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A map drawn from square tile images <baseName>_<row>_<column> (drawables), tileSize map pixels
 * each; only the tiles inside the canvas clip are drawn.
 */
public class MapTileDrawable extends Drawable {
    /**
     * Reused on each draw to receive the clip bounds, so it must be set before draw runs.
     */
    public Rect bounds;
    public String baseName;
    public TileCache cache;
    public Resources resources;
    public float tileSize;
    public double columns;
    public float width;
    public float height;

    @Override
    public void draw(Canvas canvas) {
        // getClipBounds returns false when the clip is empty, and then nothing is drawn.
        if (!canvas.getClipBounds(bounds)) return;
        int firstCol = Math.max(0, (int) (bounds.left / tileSize));
        // With tileSize 256, a clip spanning 300..600 covers columns 1 to 2, capped at columns −
        // 1. The last row is capped at ceil(height / tileSize) − 1.
        int lastCol = Math.min((int) columns - 1, (int) (bounds.right / tileSize));
        int firstRow = Math.max(0, (int) (bounds.top / tileSize));
        int lastRow = Math.min((int) Math.ceil(height / tileSize) - 1, (int) (bounds.bottom / tileSize));
        RectF dst = new RectF();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                Bitmap tile = cache.tile(row, col);
                if (tile == null) continue;
                // The destination is in map pixels; the canvas already carries the view's image
                // matrix, and each bitmap is stretched to tileSize.
                dst.set(col * tileSize, row * tileSize, (col + 1) * tileSize, (row + 1) * tileSize);
                canvas.drawBitmap(tile, null, dst, null);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) width;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) height;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
