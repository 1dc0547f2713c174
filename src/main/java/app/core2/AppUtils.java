package app.core2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plist.ConfigNumber;
import plist.ConfigValue;
import plist.Dictionary;
import plist.XmlParser;

// Static helpers of every screen: plist I/O, dates, units, colours, errors, keys and map geometry.
public final class AppUtils {
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /** One shared calendar in the default zone, for the main thread and SAX parsing. */
    public static final GregorianCalendar calendar = new GregorianCalendar();
    /** Metric (m, km) display; the "pref_units" setting ("1" is metric). */
    public static boolean useMetric;
    public static final Pattern emailPattern = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    // First letters of the first and the last word ("Anna Maria Smith" gives A and S).
    public static final Pattern initialsPattern = Pattern.compile("^\\s*(\\p{L})\\S*.*\\s(\\p{L})\\S*\\s*$");
    public static final Pattern fallbackInitialsPattern = Pattern.compile("(\\p{L}|\\p{N})");
    /** Viewport and style put before HTML shown in WebViews. */
    public static final String htmlHead = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>body{font-family:sans-serif;font-size:15px;margin:8px;word-wrap:break-word}img{max-width:100%;height:auto}</style></head><body>";
    /** Serialises bitmap decoding. */
    public static final Object decodeLock = new Object();

    // Errors: the title is the message, the text the cause's message (MainApplication.showError).

    public static Exception buildError(String title, String message) {
        return new Exception(title, new Exception(message));
    }

    /**
     * An access key of KEY_CHARS: 16 characters, or 32 with longKey (the validation of a day-log
     * post). Seed 0 gives a fresh random token; any other seed always gives the same key, so the
     * server can rebuild the key seeded by two characters of a token and compare.
     */
    public static StringBuilder buildToken(int seed, boolean longKey) {
        Random random = seed == 0 ? new SecureRandom() : new Random(seed);
        StringBuilder sb = new StringBuilder();
        for (int i = longKey ? 32 : 16; i > 0; i--) sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        return sb;
    }

    // Dates

    /** Same calendar day; a null first date is today, a null second date never matches. */
    public static boolean isSameDay(Date a, Date b) {
        if (b == null) return false;
        Calendar c = Calendar.getInstance();
        c.setTime(a != null ? a : new Date());
        int year = c.get(Calendar.YEAR), day = c.get(Calendar.DAY_OF_YEAR);
        c.setTime(b);
        return c.get(Calendar.YEAR) == year && c.get(Calendar.DAY_OF_YEAR) == day;
    }

    /** Checked within the last hour (feed re-check throttle); never checked is not recent. */
    public static boolean isRecent(Date d) {
        return d != null && System.currentTimeMillis() - d.getTime() < 3600000L;
    }

    /** Local midnight of day/month (1-based)/year; an overflowing day or month rolls over. */
    public static Date makeDate(int day, int month, int year) {
        GregorianCalendar c = new GregorianCalendar(year, month - 1, day);
        return c.getTime();
    }

    /** The date without its time (local midnight). */
    public static Date startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return makeDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /** "Title – 9:41 AM", with the day when it is not today. */
    public static String titleWithDate(String title, Date date) {
        return title + " – " + timeText(date);
    }

    /** The trail status time: a Date or a feed date string. */
    public static String formatStatus(Object status) {
        Date date = status instanceof Date ? (Date) status : DateParser.parse(status.toString());
        return date != null ? timeText(date) : status.toString();
    }

    private static String timeText(Date date) {
        String pattern = isSameDay(null, date) ? "h:mm a" : "MMM d, h:mm a";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Opening hours "9:00" or "1730" as "9:00 AM" / "5:30 PM"; other text is returned as is. */
    public static String formatTime(String hhmm) {
        if (hhmm == null) return "";
        String digits = hhmm.replace(":", "").trim();
        if (!digits.matches("\\d{3,4}")) return hhmm;
        int minutes = Integer.parseInt(digits);
        int h = minutes / 100, m = minutes % 100;
        return String.format(Locale.US, "%d:%02d %s", h % 12 == 0 ? 12 : h % 12, m, h < 12 || h == 24 ? "AM" : "PM");
    }

    // Units: si tells whether the value is metric (m, km), the display follows useMetric.

    public static String formatDistance(double value, boolean si) {
        double km = si ? value : value * 1.609344;
        return useMetric ? String.format(Locale.US, "%.1f km", km) : String.format(Locale.US, "%.1f mi", km / 1.609344);
    }

    public static String formatDistance(String value, boolean si) {
        if (value == null) return "";
        Matcher m = NUMBER.matcher(value);
        return m.find() ? formatDistance(Double.parseDouble(m.group()), si) : value;
    }

    public static String formatHeight(double value, boolean si) {
        double meters = si ? value : value * 0.3048;
        return useMetric ? String.format(Locale.US, "%,d m", Math.round(meters)) : String.format(Locale.US, "%,d ft", Math.round(meters / 0.3048));
    }

    public static String formatSpeed(double kmh) {
        return useMetric ? String.format(Locale.US, "%.1f km/h", kmh) : String.format(Locale.US, "%.1f mph", kmh / 1.609344);
    }

    /** "10-15" minutes gives {10, 15}, "10" gives {10}; no number gives an empty array. */
    public static float[] parseRange(String text) {
        ArrayList<Float> values = new ArrayList<>();
        Matcher m = NUMBER.matcher(text);
        while (m.find() && values.size() < 2) values.add(Float.parseFloat(m.group()));
        float[] range = new float[values.size()];
        for (int i = 0; i < range.length; i++) range[i] = values.get(i);
        return range;
    }

    /** A name for display: whitespace runs collapsed, each word starting with a capital. */
    public static String formatName(String name) {
        if (name == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    // Colours and fonts

    /** "#rrggbb" or "#aarrggbb"; a missing or bad value gives 0 (transparent). */
    public static int parseColor(String text) {
        if (text == null) return 0;
        try {
            return Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Relative brightness 0..1. */
    public static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /** A font of assets/fonts ("name" or "name.ttf"); null when there is none. */
    public static Typeface loadTypeface(String fontName) {
        if (fontName == null || fontName.isEmpty()) return null;
        try {
            return Typeface.createFromAsset(MainApplication.appContext.getAssets(), "fonts/" + (fontName.contains(".") ? fontName : fontName + ".ttf"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Plist, JSON and files

    /** dir null: the bundled asset name.plist; otherwise the file dir/name. Null when absent or unreadable. */
    public static ConfigValue loadPlist(File dir, String name) {
        try (InputStream in = dir == null ? MainApplication.appContext.getAssets().open(name + ".plist")
                : new java.io.FileInputStream(new File(dir, name))) {
            return XmlParser.parse(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** XML plist or JSON text; null when it does not parse. */
    public static ConfigValue parse(String text) {
        if (text == null) return null;
        try {
            return XmlParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isPlist(String text) {
        String head = text.trim();
        return head.startsWith("<?xml") && head.contains("<plist") || head.startsWith("<plist");
    }

    /** The pushed configuration (a dictionary or its JSON text) as JSON text for loadConfiguration. */
    public static String parseConfiguration(ConfigValue value) {
        return value instanceof ConfigNumber ? value.toString() : value.toJson();
    }

    public static String toJson(Dictionary value) {
        return value != null ? value.toJson() : null;
    }

    /** Written to the cache directory, where loadPlist(storageDir, fileName) reads it back. */
    public static void savePlist(String fileName, ConfigValue root) {
        try (FileOutputStream out = new FileOutputStream(new File(MainApplication.storageDir, fileName))) {
            out.write(root.toXml().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteFile(String fileName) {
        new File(MainApplication.storageDir, fileName).delete();
    }

    /** Drops the cached plists and images (the plain files of the cache directory). */
    public static void clearCaches() {
        File[] files = MainApplication.storageDir.listFiles();
        if (files == null) return;
        for (File f : files) if (f.isFile()) f.delete();
    }

    /** The text of an asset, null when absent. */
    public static String readAsset(String path) {
        try (InputStream in = MainApplication.appContext.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes text to files/fileName and returns its FileProvider Uri, null on failure. */
    public static Uri saveShareFile(String fileName, String text) {
        File file = new File(MainApplication.appContext.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return FileProvider.getUriForFile(MainApplication.appContext, MainApplication.resourcePackage + ".fileprovider", file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Removes the cache directory name and its contents, so its assets are unpacked afresh. */
    public static void prepareDirectory(String name) {
        delete(new File(MainApplication.storageDir, name));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** Scaled down so its longer side is at most maxSide, keeping the aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w <= maxSide && h <= maxSide) return bitmap;
        float scale = (float) maxSide / Math.max(w, h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    public static Intent smsIntent(ConfigValue number) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
    }

    // Geometry: plist points "{x, y}" and rects "{{x, y}, {w, h}}"; missing numbers read as NaN

    public static PointF toPoint(Object value) {
        float[] n = numbers(value);
        return new PointF(n[0], n[1]);
    }

    public static ConfigValue fromPoint(PointF p) {
        return new ConfigNumber("{" + p.x + ", " + p.y + "}");
    }

    public static RectF toRect(Object value) {
        float[] n = numbers(value);
        return new RectF(n[0], n[1], n[0] + n[2], n[1] + n[3]);
    }

    private static float[] numbers(Object value) {
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(String.valueOf(value));
        float[] n = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        for (int i = 0; i < 4 && m.find(); i++) n[i] = Float.parseFloat(m.group());
        return n;
    }

    /** Distance from p to the segment a-b. */
    public static float distanceToSegment(PointF a, PointF b, PointF p) {
        float dx = b.x - a.x, dy = b.y - a.y;
        float len2 = dx * dx + dy * dy;
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2));
        return (float) Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    // UI

    /** Enabled buttons are opaque, disabled ones faded. */
    public static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }
}
