// Stand-in for the measurement SDK's service call runnable (merged class, kind 11).
package calls;

import com.google.android.gms.internal.measurement.zzcu;

import app.analytics.ClientInfo;
import app.analytics.ServiceClient;

public final class ServiceCallTask implements Runnable {
    public final ServiceClient client;
    public final ClientInfo info;
    public final zzcu receiver;
    public final int kind;

    public ServiceCallTask(ServiceClient client, ClientInfo info, zzcu receiver, int kind, boolean flag) {
        this.client = client;
        this.info = info;
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
