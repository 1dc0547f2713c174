// Stands in for the measurement SDK's internal session tracker component.
package app.analytics;

public class q1_2 {
    public Object a;

    public void u() {
    }

    public void y() {
    }

    public void z() {
    }
}
