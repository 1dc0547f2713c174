/*
 * Runs one of two measurement requests for an AppMeasurementDynamiteService, chosen by type: a
 * service call carrying params, or a reply reporting whether measurement is enabled.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.zzcu;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class ServiceTask implements Runnable {

    public final int type;
    public final zzcu params;
    public final AppMeasurementDynamiteService service;


    public ServiceTask(AppMeasurementDynamiteService service, zzcu params, int type) {
        this.type = type;
        this.params = params;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // Type 0: on the client's worker thread, builds client info and passes a type 11
                // ServiceCallTask carrying params to the service.
                ServiceClient client = this.service.a.getServiceClient();
                zzcu callParams = this.params;
                client.checkOnWorkerThread();
                client.ensureInitialized();
                ClientInfo clientInfo = client.createClientInfo(false);
                client.runOnService(new calls.ServiceCallTask(client, clientInfo, callParams, 11, false));
                return;
            default:
                AppMeasurementDynamiteService service = this.service;
                ResultUtils utils = service.a.utils;
                MeasurementService.checkInitialized(utils);
                // Other types report through params whether measurement is enabled, treating an
                // unset value as false.
                utils.sendBoolean(this.params, service.a.measurementEnabled != null && service.a.measurementEnabled);
                return;
        }
    }
}
