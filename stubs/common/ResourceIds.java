// Stand-in for Crashlytics' CommonUtils.getResourcesIdentifier.
package common;

import android.content.Context;

public final class ResourceIds {
    public static int find(Context context, String name, String type) {
        // This always searches the context's own package, unlike Crashlytics, which uses the
        // package of the app icon's resources when the app has an icon.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
