// Stand-in for the measurement SDK's service client (zzls-like).
package app.analytics;

public class ServiceClient {
    public void checkOnWorkerThread() {
    }

    public void ensureInitialized() {
    }

    public ClientInfo createClientInfo(boolean flag) {
        return new ClientInfo();
    }

    public void runOnService(Runnable task) {
    }
}
