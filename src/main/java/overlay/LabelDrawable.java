/*
 * Draws multi-line text centred both ways inside a fixed rectangle. The constructor sets up the
 * paint and the bounds once. Each draw call splits the text on newlines and stacks the rows so the
 * block as a whole sits on the rectangle's centre.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import app.core2.MainApplication;

/**
 * A lift's status text ("12\nmin", a check mark, "X", ...) drawn centred in the lift's area;
 * each line of the text is a row.
 */
public class LabelDrawable extends Drawable {
    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelDrawable(String text, float textSize, int color, Rect area) {
        this.text = text;
        // The size is multiplied by MainApplication.density, so a size of 12 at a density of 2
        // draws 24-pixel text.
        paint.setTextSize(textSize * MainApplication.density);
        paint.setColor(color);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // With CENTER alignment the x given to drawText is the middle of each row, which is why
        // draw passes the rectangle's centre x.
        paint.setTextAlign(Paint.Align.CENTER);
        setBounds(area);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        String[] lines = text.split("\n");
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // First baseline: go up half the block's height from the centre, then down by the
        // (negative) ascent so the top row fits under that line; e.g. two rows of height 20
        // centred at 100 start their block at 80.
        float y = r.exactCenterY() - lineHeight * lines.length / 2f - fm.ascent;
        for (String line : lines) {
            canvas.drawText(line, r.exactCenterX(), y, paint);
            y += lineHeight;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
