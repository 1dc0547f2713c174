package util;

/**
 * String templates: the parts are joined as String.valueOf gives them ("resorts/", id, "/user_groups").
 */
public final class UrlBuilder {

    public static String build(Object... parts) {
        return builder(parts).toString();
    }

    // The caller appends more before toString().
    public static StringBuilder builder(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(part);
        return sb;
    }
}
