package app.core2;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 dates of the servers, feeds and config.
 */
public final class DateParser {

    /**
     * Takes "2024-01-31T09:00:00Z", "...+01:00", a local "2024-01-31T09:00:00" or a plain
     * "2024-01-31" (local midnight). Returns null for null or anything else.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        text = text.trim();
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (Exception ignored) {
        }
        try {
            return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
        } catch (Exception ignored) {
        }
        try {
            return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The API form, local time with its offset: "2024-01-31T09:00:00+01:00".
     */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(date);
    }

    /**
     * The GPX time, in UTC: "2024-01-31T08:00:00Z".
     */
    public static String formatTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
