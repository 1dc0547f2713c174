// Stand-in for the measurement SDK's session timer.
package session;

public class SessionTimer {
    public Object owner;
    public Object timeoutTask;
    public long startTime;
    public long lastUpdateTime;
}
