// A data value (<data>, base64).
package plist;

import java.util.Arrays;
import java.util.Base64;

public class BinaryData extends ConfigValue {
    /**
     * Stored as given; equals and hashCode compare the contents, so two instances holding the same
     * bytes are equal.
     */
    public final byte[] bytes;

    public BinaryData(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BinaryData d && Arrays.equals(bytes, d.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    void xml(StringBuilder sb) {
        // Both forms write plain Base64 without line breaks; XmlParser reads it back with the MIME
        // decoder, which also accepts wrapped text.
        sb.append("<data>").append(Base64.getEncoder().encodeToString(bytes)).append("</data>");
    }

    @Override
    void json(StringBuilder sb) {
        quote(sb, Base64.getEncoder().encodeToString(bytes));
    }
}
