// Stand-in for the measurement SDK's session timeout delayed task.
package app.analytics;

public class SessionTimeoutTask extends HandlerTask {
    public SessionTimeoutTask(MeasurementContext context) {
        super(context);
    }

    @Override
    public void runTask() {
    }
}
