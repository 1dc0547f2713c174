// Stand-in for Media3's AudioCapabilities.getCapabilities (AppBroadcastReceiver kind 1).
package app.intents;

import android.content.Context;
import android.content.Intent;

/**
 * Hands back the intent unparsed, where Media3 builds audio capabilities from it.
 */
public final class IntentParser {
    public static Object parse(Context context, Intent intent, Object config, Object target) {
        return intent;
    }
}
