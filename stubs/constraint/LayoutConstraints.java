// Stand-in for ConstraintLayout's ConstraintSet.
package constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;

public class LayoutConstraints {
    public final SparseArray<ConstraintEntry> entries = new SparseArray<>();

    public static ConstraintEntry fromAttributes(Context context, AttributeSet attrs, boolean override) {
        // Ignores the attributes, while ConstraintSet fills the constraint from them.
        return new ConstraintEntry();
    }
}
