// Reads an XML property list, or JSON text (first non-blank character '{' or '['), into the model.
package plist;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlParser {
    /**
     * Shared by every parse; each XML parse makes its own DocumentBuilder from it.
     */
    public static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    public static ConfigValue parse(InputStream in) throws Exception {
        // Buffered so the first non-blank byte can be peeked and then pushed back with mark and
        // reset.
        BufferedInputStream b = new BufferedInputStream(in);
        int c;
        do {
            // mark(1) before every read lets reset return to just before the last byte read, while
            // the blanks before it stay consumed. At end of input read returns -1, which is not
            // whitespace, so the loop ends and the XML branch gets an empty stream.
            b.mark(1);
            c = b.read();
        } while (Character.isWhitespace(c));
        b.reset();
        if (c == '{' || c == '[') {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The rest of the stream is read whole and decoded as UTF-8, because Json parses one
            // complete string.
            for (int n; (n = b.read(buf)) > 0; ) out.write(buf, 0, n);
            return new Json(out.toString("UTF-8")).value();
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The Apple DTD named in the DOCTYPE is never fetched.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // The parser starts at the first non-blank byte, because the leading blanks were consumed
        // above.
        Element root = builder.parse(b).getDocumentElement();
        // Under a plist root the first child element is the value; a document with any other root
        // is read as that root element itself.
        return value("plist".equals(root.getTagName()) ? next(root.getFirstChild()) : root);
    }

    private static Element next(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private static ConfigValue value(Element e) throws Exception {
        switch (e.getTagName()) {
            case "dict": {
                Dictionary d = new Dictionary();
                // Keys and values alternate as siblings: v is the element after key k, and k = v
                // lets the loop step take the element after the value as the next key. Key tags
                // are not checked, a missing value makes value(null) throw, and a repeated key
                // keeps the last value.
                for (Element k = next(e.getFirstChild()); k != null; k = next(k.getNextSibling())) {
                    Element v = next(k.getNextSibling());
                    d.map.put(k.getTextContent(), value(v));
                    k = v;
                }
                return d;
            }
            case "array": {
                DictionaryList l = new DictionaryList(0);
                for (Element v = next(e.getFirstChild()); v != null; v = next(v.getNextSibling())) l.add(value(v));
                return l;
            }
            // The text of integer and real elements is trimmed; Long.parseLong refuses a fraction,
            // so an integer element holding 1.5 throws NumberFormatException.
            case "integer": return new BoolValue(Long.parseLong(e.getTextContent().trim()));
            case "real": return new BoolValue(Double.parseDouble(e.getTextContent().trim()));
            case "true": return new BoolValue(true);
            case "false": return new BoolValue(false);
            case "date": return ConfigDate.parse(e.getTextContent());
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped data elements decode.
            case "data": return new BinaryData(Base64.getMimeDecoder().decode(e.getTextContent().trim()));
            // Any other tag, string included, becomes a ConfigNumber of its untrimmed text.
            default: return new ConfigNumber(e.getTextContent());
        }
    }

    /** A recursive-descent JSON reader over the whole text. */
    private static final class Json {
        private final String s;
        /**
         * Index of the next unread character; each reading method moves it past what it consumed.
         */
        private int i;

        Json(String s) {
            this.s = s;
        }

        private char peek() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            return c;
        }

        // JSON null reads as an absent key or element.
        ConfigValue value() {
            char c = next();
            if (c == '{') {
                Dictionary d = new Dictionary();
                // Empty object: the closing brace is consumed directly.
                if (peek() == '}') i++;
                else do {
                    // Moves i onto the opening quote, which string() then steps past with its
                    // pre-increment.
                    peek();
                    String key = string();
                    next(); // ':'
                    // put with a null value removes the key, so "k":null leaves no entry; a
                    // repeated key keeps its first position but takes the last value.
                    d.put(key, value());
                } while (next() == ',');
                return d;
            }
            if (c == '[') {
                DictionaryList l = new DictionaryList(0);
                if (peek() == ']') i++;
                else do {
                    ConfigValue v = value();
                    if (v != null) l.add(v);
                } while (next() == ',');
                return l;
            }
            // Steps back onto the scalar's first character, which next() had consumed.
            i--;
            if (c == '"') return new ConfigNumber(string());
            if (s.startsWith("true", i)) { i += 4; return new BoolValue(true); }
            if (s.startsWith("false", i)) { i += 5; return new BoolValue(false); }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            // A point or an exponent makes a real, otherwise an integer: 3 gives integer 3, while
            // 3.0 and 1e3 give reals.
            return n.contains(".") || n.contains("e") || n.contains("E") ? new BoolValue(Double.parseDouble(n)) : new BoolValue(Long.parseLong(n));
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            // i starts on the opening quote; the pre-increment reads the first character inside,
            // and the loop stops on the closing quote, which the line below skips.
            for (char c = s.charAt(++i); c != '"'; c = s.charAt(++i)) {
                if (c != '\\') { sb.append(c); continue; }
                c = s.charAt(++i);
                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    // Reads the four hex digits after u and leaves i on the last of them, so the
                    // loop's pre-increment carries on after the escape; e.g. the digits 0041
                    // append A.
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                    // Any other escaped character is kept as it is, which covers quote, backslash
                    // and slash.
                    default: sb.append(c);
                }
            }
            i++;
            return sb.toString();
        }
    }
}
