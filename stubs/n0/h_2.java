// Stand-in for androidx.emoji2 EmojiCompat (not served; its initializer runnable is BackgroundTask case 2).
package n0;

public class h_2 {
    public static h_2 k;

    public static h_2 a() {
        return k;
    }

    public void c() {
    }
}
