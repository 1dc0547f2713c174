// Root of the property-list model. Values of other packages that extend it (runtime caches) write nothing.
package plist;

public abstract class ConfigValue {

    /** Deep copy. Immutable values return themselves. */
    public ConfigValue copy() {
        return this;
    }

    /** An XML property list document that XmlParser.parse reads back. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">");
        xml(sb);
        return sb.append("</plist>\n").toString();
    }

    public String toJson() {
        StringBuilder sb = new StringBuilder();
        json(sb);
        return sb.toString();
    }

    void xml(StringBuilder sb) {
    }

    void json(StringBuilder sb) {
    }

    static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
