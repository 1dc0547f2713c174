// Stand-in for the measurement SDK's campaign (trigger URI) component.
package app.analytics;

public class Campaign {
    public HandlerTask handlerTask;

    public void prepare() {
    }
}
