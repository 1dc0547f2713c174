package core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared date formats. dateFormat gives the compact day stamp used in daily drawable names
 * ("event" + 20261215 + "_w").
 */
public final class DateFormats {
    private static DateFormats instance;

    public final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    public static DateFormats getInstance() {
        if (instance == null)
            instance = new DateFormats();
        return instance;
    }
}
