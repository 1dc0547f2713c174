// A string value (<string>, JSON string) that, like NSString, can also be read as a number.
package plist;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigNumber extends ConfigValue {
    private static final Pattern NUMBER = Pattern.compile("\\s*([+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)");
    final String text;

    public ConfigNumber(String text) {
        this.text = text;
    }

    /** The leading number of the text, 0 when there is none. */
    public double doubleValue() {
        Matcher m = NUMBER.matcher(text);
        return m.lookingAt() ? Double.parseDouble(m.group(1)) : 0;
    }

    public int intValue() {
        return (int) doubleValue();
    }

    /** NSString style: "YES", "true" or a non-zero number. */
    public boolean boolValue() {
        String t = text.trim();
        return !t.isEmpty() && "YyTt".indexOf(t.charAt(0)) >= 0 || doubleValue() != 0;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && text.equals(((ConfigNumber) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    void xml(StringBuilder sb) {
        sb.append("<string>").append(escapeXml(text)).append("</string>");
    }

    @Override
    void json(StringBuilder sb) {
        quote(sb, text);
    }
}
