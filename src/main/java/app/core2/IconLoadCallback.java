/*
 * Callback for one forecast icon download. It stores the bitmap as a drawable in the session's
 * forecastIcons slot for its index. It then sends update events; errors are only logged.
 */
package app.core2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import http.HttpCallback;

import plist.Dictionary;

public final class IconLoadCallback extends HttpCallback {
    public final AppSession weatherManager;
    public final int index;

    public IconLoadCallback(AppSession session, int iconIndex) {
        weatherManager = session;
        index = iconIndex;
    }

    @Override
    public final void onHttpError(int code) {
        Log.e("ConditionsManager", String.format("HTTP error: status %d", code));
    }

    @Override
    public final void onFailure(Exception e) {
        e.printStackTrace();
    }

    @Override
    public final void onSuccess(Object result) {
        // A null result leaves the slot unchanged and sends no events.
        if (result != null) {
            weatherManager.forecastIcons[index] = new BitmapDrawable(MainApplication.appContext.getResources(), (Bitmap) result);

            // Icon 0 also becomes the current-conditions icon when "weatherIcon" takes its image
            // from "forecastIcon", and a data update event follows.
            if (index == 0 && ((Dictionary) weatherManager.currentValues.get("weatherIcon")).getString("sourceKey").equals("forecastIcon")) {
                weatherManager.forecastIcon = weatherManager.forecastIcons[index];
                MainApplication.sendEvent(AppSession.dataUpdatedAction);
            }

            // The forecast event goes out only if the index still has a forecast entry.
            if (index < weatherManager.forecasts.items.size())
                MainApplication.broadcastEvent(AppSession.FORECAST_UPDATED_ACTION, index, null);
        }
    }

}
