// The NSNumber-like value: an integer (type 0), a real (type 1) or a boolean (type 2).
package plist;

public class BoolValue extends ConfigNumber {
    public final int type;
    /**
     * Every constructor fills both views: a real keeps its fraction here and truncates toward zero
     * in longValue, so 2.9 gives 2 and -2.9 gives -2.
     */
    public final double value;
    public final long longValue;

    public BoolValue(boolean b) {
        // The text passed up is what json writes, so a boolean comes out as the JSON literal true
        // or false.
        super(String.valueOf(b));
        type = 2;
        value = b ? 1 : 0;
        longValue = b ? 1 : 0;
    }

    public BoolValue(long l) {
        super(Long.toString(l));
        type = 0;
        value = l;
        longValue = l;
    }

    public BoolValue(double d) {
        super(String.valueOf(d));
        type = 1;
        value = d;
        longValue = (long) d;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public int intValue() {
        return (int) longValue;
    }

    @Override
    public boolean boolValue() {
        // Replaces the text-based rule: any non-zero value, 0.5 included, reads as true.
        return value != 0;
    }

    @Override
    void xml(StringBuilder sb) {
        if (type == 2) sb.append(value != 0 ? "<true/>" : "<false/>");
        else if (type == 0) sb.append("<integer>").append(text).append("</integer>");
        else sb.append("<real>").append(text).append("</real>");
    }

    @Override
    void json(StringBuilder sb) {
        sb.append(text);
    }
}
