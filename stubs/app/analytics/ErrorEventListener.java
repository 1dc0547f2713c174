// Stands in for the measurement SDK's internal error-event listener interface (merged into TaskDispatcher).
package app.analytics;

import android.os.Bundle;

public interface ErrorEventListener {
    void onErrorEvent(String origin, String name, Bundle params);
}
