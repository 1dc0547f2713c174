// A date value (<date>, ISO 8601 in UTC).
package plist;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConfigDate extends ConfigValue {
    public final Date date;

    public ConfigDate(Date date) {
        this.date = date;
    }

    public static Date fromMillis(double epochMillis) {
        // A fraction of a millisecond is truncated toward zero.
        return new Date((long) epochMillis);
    }

    static SimpleDateFormat iso() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the pattern has no
        // fraction, so milliseconds are dropped on output.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static ConfigDate parse(String text) throws ParseException {
        // Blanks around the element text are trimmed; text that does not fit the pattern throws
        // ParseException.
        return new ConfigDate(iso().parse(text.trim()));
    }

    @Override
    public String toString() {
        return iso().format(date);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigDate d && date.equals(d.date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    void xml(StringBuilder sb) {
        sb.append("<date>").append(this).append("</date>");
    }

    @Override
    void json(StringBuilder sb) {
        quote(sb, toString());
    }
}
