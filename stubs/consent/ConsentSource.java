// Stands in for the measurement SDK's internal consent source enum.
package consent;

public enum ConsentSource {
    UNSET('0'), API('1'), MANIFEST('2'), TCF('3'), INITIALIZATION('4');

    public final char code;

    ConsentSource(char code) {
        this.code = code;
    }
}
