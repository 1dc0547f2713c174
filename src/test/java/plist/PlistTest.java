// Reading, conversion rules and writers of the property-list model.
package plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import org.junit.Test;

public class PlistTest {

    /**
     * Encodes the text as UTF-8 bytes; the same XmlParser.parse entry is used below for both XML
     * plists and JSON.
     */
    private static ConfigValue parse(String text) throws Exception {
        return XmlParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsXmlPlistAndJson() throws Exception {
        Dictionary settings = (Dictionary) parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>\n"
                + "  <key>displayName</key><string>Alp &amp; Co</string>\n"
                + "  <key>emergencyButton</key><true/>\n"
                + "  <key>leaderboardBaseYear</key><integer>2019</integer>\n"
                + "  <key>tileSize</key><real>0.5</real>\n"
                + "  <key>endDate</key><date>2025-04-30T00:00:00Z</date>\n"
                + "  <key>imageData</key><data>AQID</data>\n"
                + "  <key>seasonDates</key><array>\n"
                + "    <dict><key>startMonth</key><string>11</string><key>endMonth</key><string>4</string></dict>\n"
                + "  </array>\n"
                + "  <key>pushCode</key><dict><key>productionCode</key><string>ABC</string></dict>\n"
                + "</dict></plist>");
        assertEquals("Alp & Co", settings.getString("displayName"));
        assertTrue(settings.getBoolean("emergencyButton"));
        assertEquals(2019, settings.getInt("leaderboardBaseYear"));
        // A real value is read back as a BoolValue whose value field holds 0.5.
        assertEquals(0.5, ((BoolValue) settings.get("tileSize")).value, 0);
        // 1,745,971,200,000 ms is 2025-04-30T00:00:00Z, the parsed <date>.
        assertEquals(1_745_971_200_000L, settings.getDate("endDate").getTime());
        // The <data> content comes back as raw bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, ((BinaryData) settings.get("imageData")).bytes);
        // The month is stored as the string "11" yet reads as the number 11.
        assertEquals(11, ((ConfigNumber) settings.getList("seasonDates").getDictionary(0).get("startMonth")).intValue());
        assertEquals("ABC", settings.getDictionary("pushCode").getString("productionCode"));

        Dictionary user = (Dictionary) parse(" {\"group_id\": 12, \"display_name\": \"Ann \\\"A\\\" \\u00e9\", \"is_private\": false,"
                + " \"distance\": 1.5e3, \"photo\": null, \"groups\": [{\"name\": \"Crew\", \"platforms\": [1, 3]}, \"x\"]}");
        assertEquals(12, user.getInt("group_id"));
        // An integer can be read back as its decimal string.
        assertEquals("12", user.getString("group_id"));
        assertEquals("Ann \"A\" é", user.getString("display_name"));
        assertFalse(user.getBoolean("is_private"));
        assertEquals(1500f, user.getFloat("distance"), 0);
        // A JSON null leaves no key at all.
        assertFalse(user.map.containsKey("photo"));
        DictionaryList groups = user.getList("groups");
        assertEquals(2, groups.items.size());
        assertEquals("Crew", groups.getDictionary(0).getString("name"));
        // JSON integers come back as BoolValue items carrying longValue.
        assertEquals(3, ((BoolValue) groups.getDictionary(0).getList("platforms").get(1)).longValue);
        assertEquals("x", groups.get(1).toString());
    }

    @Test
    public void missingKeysReadAsNullFalseOrZero() {
        Dictionary d = new Dictionary();
        assertNull(d.get("k"));
        assertNull(d.getString("k"));
        assertFalse(d.getBoolean("k"));
        assertEquals(0, d.getInt("k"));
        assertEquals(0, d.getLong("k"));
        assertEquals(0, d.getFloat("k"), 0);
        assertEquals(0, d.getDouble("k"), 0);
        assertNull(d.getDate("k"));
        assertNull(d.getList("k"));
        assertNull(d.getDictionary("k"));
    }

    @Test
    public void numbersAndStringsConvert() {
        Dictionary d = new Dictionary();
        d.put(12, "int");
        d.put(2.5, "real");
        d.put(true, "bool");
        d.put("46.5", "latitude");
        d.put("YES", "flag");
        d.put("abc", "text");
        assertEquals("12", d.getString("int"));
        assertEquals("2.5", d.getString("real"));
        assertEquals("true", d.getString("bool"));
        // Reals truncate to int: 2.5 gives 2, and the string "46.5" gives 46.
        assertEquals(2, d.getInt("real"));
        assertEquals(1, d.getInt("bool"));
        assertEquals(46.5, d.getDouble("latitude"), 0);
        assertEquals(46, d.getInt("latitude"));
        // The string "YES" reads as true, while text that is not a number reads as 0.
        assertTrue(d.getBoolean("flag"));
        assertEquals(0, d.getInt("text"));
        // put takes the value first; putting null removes the key.
        d.put(null, "text");
        assertFalse(d.map.containsKey("text"));
    }

    @Test
    public void writersReadBackEqual() throws Exception {
        Dictionary inner = new Dictionary();
        inner.put("a <b> & \"c\"", "name");
        inner.put(-7, "rank");
        Dictionary d = new Dictionary();
        d.put("x", "s");
        d.put(3, "n");
        d.put(0.25, "r");
        d.put(false, "b");
        d.put("list", new DictionaryList(inner, new ConfigNumber("y"), new BoolValue(1)));
        d.put("empty", new Dictionary());
        // Keys keep insertion order; quotes are escaped, while <, > and & stay as they are in
        // JSON.
        assertEquals("{\"s\":\"x\",\"n\":3,\"r\":0.25,\"b\":false,\"list\":[{\"name\":\"a <b> & \\\"c\\\"\",\"rank\":-7},\"y\",1],\"empty\":{}}",
                d.toJson());
        assertEquals(d, parse(d.toJson()));

        d.put(new Date(1_700_000_000_000L), "date");
        d.put("data", new BinaryData(new byte[] {0, -1, 5}));
        // Dates and binary data are added only here, and the XML writer carries them back, with
        // hashCode agreeing with equals.
        ConfigValue back = parse(d.toXml());
        assertEquals(d, back);
        assertEquals(d.hashCode(), back.hashCode());
        assertEquals(d, d.copy());
    }
}
