// Stands in for the measurement SDK's internal consent status decoder.
package app.analytics;

public class A0_2 {
    public static x0_2 e(char code) {
        return x0_2.UNINITIALIZED;
    }
}
