// Stands in for Crashlytics' internal default settings JSON transform.
package app.analytics;

import org.json.JSONObject;

public class A_2 implements u5.b_2 {
    public A_2(int kind) {
    }

    @Override
    public u5.a_2 d(m5.w_2 timeProvider, JSONObject json) {
        return new u5.a_2();
    }
}
