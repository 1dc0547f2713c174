/*
 * Runnable that passes its list to ShortcutManagerCompat.setDynamicShortcuts with the app context,
 * replacing the dynamic shortcuts; kind is stored but run does not read it.
 */
package app.core2;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.util.List;

/**
 * Publishes the app's dynamic shortcuts (run off the main thread by MainApplication.addShortcuts).
 */
public final class ShortcutPublisher implements Runnable {
    public final List<ShortcutInfoCompat> shortcuts;
    public final int kind;

    public ShortcutPublisher(List<ShortcutInfoCompat> shortcuts, int kind) {
        this.shortcuts = shortcuts;
        this.kind = kind;
    }

    @Override
    public void run() {
        ShortcutManagerCompat.setDynamicShortcuts(MainApplication.appContext, shortcuts);
    }
}
