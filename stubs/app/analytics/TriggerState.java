// Stand-in for the measurement SDK's trigger registration state.
package app.analytics;

public class TriggerState {
    public void prepare() {
    }

    public int getCount() {
        return 0;
    }
}
