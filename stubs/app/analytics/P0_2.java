// Stands in for the measurement SDK's internal event logger.
package app.analytics;

import android.os.Bundle;

public class P0_2 {
    public Object a;

    public void z(String origin, String name, Bundle params, boolean a, boolean b, long time) {
    }

    public void F(long time, Object value, String origin, String name) {
    }

    public void C(String origin, String name, Bundle params, long time) {
    }
}
