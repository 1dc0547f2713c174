// Stands in for Crashlytics' internal settings JSON transform.
package u5;

import org.json.JSONObject;

public interface b_2 {
    a_2 d(m5.w_2 timeProvider, JSONObject json);
}
