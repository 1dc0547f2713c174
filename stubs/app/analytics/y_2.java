// Stands in for Crashlytics' internal version 3 settings JSON transform.
package app.analytics;

import org.json.JSONObject;

public class y_2 implements u5.b_2 {
    public y_2(int kind) {
    }

    @Override
    public u5.a_2 d(m5.w_2 timeProvider, JSONObject json) {
        return new u5.a_2();
    }
}
