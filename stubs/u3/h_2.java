// Stands in for the measurement SDK's internal consent source enum.
package u3;

public enum h_2 {
    UNSET('0'), API('1'), MANIFEST('2'), TCF('3'), INITIALIZATION('4');

    public final char a;

    h_2(char code) {
        this.a = code;
    }
}
