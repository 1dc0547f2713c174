package app.core2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import H.ResponseCallback;

import plist.Dictionary;

public final class IconLoadCallback extends ResponseCallback {
    public final AppSession weatherManager;
    public final int index;

    public IconLoadCallback(AppSession w, int i) {
        weatherManager = w;
        index = i;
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
        // A null result leaves the icon slot unchanged.
        if (result != null) {
            weatherManager.icons[index] = new BitmapDrawable(MainApplication.appContext.getResources(), (Bitmap) result);

            // Icon 0 also becomes the forecast icon when the weather icon's source is
            // "forecastIcon".
            if (index == 0 && ((Dictionary) weatherManager.weather.get("weatherIcon")).getString("sourceKey").equals("forecastIcon")) {
                weatherManager.forecastIcon = weatherManager.icons[index];
                MainApplication.sendEvent(AppSession.FORECAST_ICON_READY);
            }

            // Icons past the end of sourceList are stored without a broadcast.
            if (index < weatherManager.sourceList.items.size())
                MainApplication.broadcastEvent(AppSession.ICON_UPDATED_ACTION, index, null);
        }
    }

}
