// Stand-in for androidx.emoji2 EmojiCompat (not served; its initializer runnable is BackgroundTask case 2): never configured.
package androidx.emoji2.text;

public class EmojiCompat {
    private static EmojiCompat instance;

    public static boolean isConfigured() {
        return instance != null;
    }

    public static EmojiCompat get() {
        return instance;
    }

    public void load() {
    }
}
