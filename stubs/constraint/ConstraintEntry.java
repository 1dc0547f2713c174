// Stand-in for ConstraintLayout's ConstraintSet.Constraint.
package constraint;

import android.content.Context;
import android.util.AttributeSet;

public class ConstraintEntry {
    public int viewId;
    public Object customAttributes;
    public final Layout layout = new Layout();
    public final Part transform = new Part();
    public final Part properties = new Part();
    public final Part motion = new Part();

    public static class Part {
        /**
         * Reads nothing here, while ConstraintSet fills each part from the attributes.
         */
        public void load(Context context, AttributeSet attrs) {
        }
    }

    public static class Layout extends Part {
        public boolean isGuideline;
        public int helperType;
    }
}
