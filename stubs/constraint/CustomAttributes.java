// Stand-in for ConstraintLayout's ConstraintAttribute.parse.
package constraint;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

public final class CustomAttributes {
    /**
     * Empty here, while ConstraintAttribute.parse reads the custom attribute.
     */
    public static void parse(Context context, XmlPullParser parser, Object attributes) {
    }
}
