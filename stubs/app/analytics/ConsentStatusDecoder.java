// Stands in for the measurement SDK's internal consent status decoder.
package app.analytics;

public class ConsentStatusDecoder {
    public static ConsentStatus decode(char code) {
        return ConsentStatus.UNINITIALIZED;
    }
}
