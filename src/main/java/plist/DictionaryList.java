// An ordered list of values (<array>, JSON array), reached through the public items list.
package plist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DictionaryList extends ConfigValue {
    /** Typed for the callers' loops over dictionaries, but it holds values of any type; this class reads it through all(). */
    public final ArrayList<Dictionary> items;

    public DictionaryList(int capacity) {
        items = new ArrayList<>(capacity);
    }

    public DictionaryList(ConfigValue... values) {
        items = new ArrayList<>(values.length);
        all().addAll(Arrays.asList(values));
    }

    @SuppressWarnings("unchecked")
    private List<ConfigValue> all() {
        return (List<ConfigValue>) (List<?>) items;
    }

    public ConfigValue get(int index) {
        return all().get(index);
    }

    public Dictionary getDictionary(int index) {
        return (Dictionary) all().get(index);
    }

    public ConfigValue last() {
        return all().get(items.size() - 1);
    }

    public void add(ConfigValue value) {
        all().add(value);
    }

    public void remove(int index) {
        items.remove(index);
    }

    public void clear() {
        items.clear();
    }

    /** Stable sort of the dictionary elements by their value under key: dates, numbers, or else text. */
    public void sort(boolean ascending, String key) {
        Comparator<Dictionary> c = (a, b) -> {
            ConfigValue x = a.get(key), y = b.get(key);
            if (x instanceof ConfigDate dx && y instanceof ConfigDate dy) return dx.date.compareTo(dy.date);
            if (x instanceof BoolValue nx && y instanceof BoolValue ny) return Double.compare(nx.value, ny.value);
            return x.toString().compareTo(y.toString());
        };
        items.sort(ascending ? c : c.reversed());
    }

    @Override
    public DictionaryList copy() {
        DictionaryList l = new DictionaryList(items.size());
        for (ConfigValue v : all()) l.add(v.copy());
        return l;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DictionaryList l && items.equals(l.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    void xml(StringBuilder sb) {
        sb.append("<array>");
        for (ConfigValue v : all()) v.xml(sb);
        sb.append("</array>");
    }

    // An element that writes nothing (a runtime cache) is dropped together with its comma.
    @Override
    void json(StringBuilder sb) {
        sb.append('[');
        for (ConfigValue v : all()) {
            int start = sb.length();
            if (sb.charAt(start - 1) != '[') sb.append(',');
            int mark = sb.length();
            v.json(sb);
            if (sb.length() == mark) sb.setLength(start);
        }
        sb.append(']');
    }
}
