package mapping;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welriria.core.MapView;

/**
 * Callout bubble for a friend or contact on a map, drawn in the map frame's overlay. The
 * callout layout is inflated into it; its bottom edge at anchorX points at frame's top-left.
 */
public class CalloutView extends FrameLayout {
    public static int titleStyle = Typeface.BOLD;
    // Callouts made since the last reset.
    public static int counter;
    // 1 while friend callouts are being moved to fresh positions.
    public static int updateState;

    public int mode; // 1 = user callout
    public Handler handler;
    public MapView mapView;
    public RectF frame;
    public TextView titleView;
    public View contentView;
    public View button;
    public int anchorX;
    public int calloutWidth;
    public int calloutHeight;

    public CalloutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        button = this;
        counter++;
    }

    /** Sets the title and re-measures the bubble, anchored at its horizontal centre. */
    public void setTitle(String title) {
        titleView.setText(title);
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        calloutWidth = getMeasuredWidth();
        calloutHeight = getMeasuredHeight();
        anchorX = calloutWidth / 2;
        layout(getLeft(), getTop(), getLeft() + calloutWidth, getTop() + calloutHeight);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }
}
