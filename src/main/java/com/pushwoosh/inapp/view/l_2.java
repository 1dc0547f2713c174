package com.pushwoosh.inapp.view;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.util.List;

import app.core2.MainApplication;

/**
 * Publishes the app's dynamic shortcuts (run off the main thread by MainApplication.addShortcuts).
 */
public final class l_2 implements Runnable {
    public final List<ShortcutInfoCompat> shortcuts;
    public final int kind;

    public l_2(List<ShortcutInfoCompat> shortcuts, int kind) {
        this.shortcuts = shortcuts;
        this.kind = kind;
    }

    @Override
    public void run() {
        ShortcutManagerCompat.setDynamicShortcuts(MainApplication.appContext, shortcuts);
    }
}
