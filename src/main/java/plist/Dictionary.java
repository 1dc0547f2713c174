// An insertion-ordered string-keyed map of values (<dict>, JSON object). Missing keys read as null, false or 0.
package plist;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Dictionary extends ConfigValue {
    /**
     * Public and filled directly by XmlParser; the insertion order is the order in which keys are
     * written out.
     */
    public final LinkedHashMap<String, ConfigValue> map = new LinkedHashMap<>();

    public ConfigValue get(String key) {
        return map.get(key);
    }

    /** The text of a string or a number ("12" for an integer); null for anything else. */
    public String getString(String key) {
        ConfigValue v = map.get(key);
        // A BoolValue is also a ConfigNumber, so numbers and booleans give their text ("12",
        // "true") and a date gives its ISO 8601 text; lists and dictionaries give null.
        return v instanceof ConfigNumber || v instanceof ConfigDate ? v.toString() : null;
    }

    public boolean getBoolean(String key) {
        // For a BoolValue this means value != 0, and for a string the NSString rule of
        // ConfigNumber applies; a missing key or any other type gives false.
        return map.get(key) instanceof ConfigNumber n && n.boolValue();
    }

    public int getInt(String key) {
        // A string is read through its leading number, so "7 km" gives 7; a real is truncated.
        return map.get(key) instanceof ConfigNumber n ? n.intValue() : 0;
    }

    public long getLong(String key) {
        // Goes through getDouble, so "3.9" gives 3.
        return (long) getDouble(key);
    }

    public float getFloat(String key) {
        return (float) getDouble(key);
    }

    public double getDouble(String key) {
        return map.get(key) instanceof ConfigNumber n ? n.doubleValue() : 0;
    }

    public Date getDate(String key) {
        return map.get(key) instanceof ConfigDate d ? d.date : null;
    }

    public DictionaryList getList(String key) {
        return map.get(key) instanceof DictionaryList l ? l : null;
    }

    public Dictionary getDictionary(String key) {
        return map.get(key) instanceof Dictionary d ? d : null;
    }

    public Set<String> keys() {
        return map.keySet();
    }

    /** Value first, key second. Strings, booleans, numbers and dates are wrapped; null removes the key. */
    public void put(Object value, String key) {
        // The order of checks matters: a ConfigValue is stored as it is, and any Number other than
        // Float or Double falls to the last branch, so an Integer 5 becomes an integer value while
        // 5.0f becomes a real; any other type throws ClassCastException.
        if (value == null) map.remove(key);
        else if (value instanceof ConfigValue v) map.put(key, v);
        else if (value instanceof String s) map.put(key, new ConfigNumber(s));
        else if (value instanceof Boolean b) map.put(key, new BoolValue(b));
        else if (value instanceof Date d) map.put(key, new ConfigDate(d));
        else if (value instanceof Float || value instanceof Double) map.put(key, new BoolValue(((Number) value).doubleValue()));
        else map.put(key, new BoolValue(((Number) value).longValue()));
    }

    public void put(String key, ConfigValue value) {
        put((Object) value, key);
    }

    public void putAll(Map<String, ? extends ConfigValue> entries) {
        // The entries go straight into the map, with none of put's wrapping or null removal.
        map.putAll(entries);
    }

    public void remove(String key) {
        map.remove(key);
    }

    @Override
    public Dictionary copy() {
        Dictionary d = new Dictionary();
        // Each value is copied through its own copy, so nested dictionaries and lists are
        // duplicated and immutable leaves are shared.
        map.forEach((k, v) -> d.map.put(k, v.copy()));
        return d;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dictionary d && map.equals(d.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    // An entry whose value writes nothing (a runtime cache) is dropped together with its key.
    @Override
    void xml(StringBuilder sb) {
        sb.append("<dict>");
        map.forEach((k, v) -> {
            // The length before the key and the length after it bracket the value's output; if the
            // value added nothing, setLength(start) removes the key that was written for it.
            int start = sb.length();
            sb.append("<key>").append(escapeXml(k)).append("</key>");
            int mark = sb.length();
            v.xml(sb);
            if (sb.length() == mark) sb.setLength(start);
        });
        sb.append("</dict>");
    }

    @Override
    void json(StringBuilder sb) {
        sb.append('{');
        map.forEach((k, v) -> {
            int start = sb.length();
            // Every entry except the first gets a leading comma, detected by the last written
            // character being the opening brace; an entry cut back to start takes its comma with
            // it, so the object stays valid.
            if (sb.charAt(start - 1) != '{') sb.append(',');
            quote(sb, k);
            sb.append(':');
            int mark = sb.length();
            v.json(sb);
            if (sb.length() == mark) sb.setLength(start);
        });
        sb.append('}');
    }
}
