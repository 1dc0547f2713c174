package app.core2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.main.MainActivity;

/**
 * Asks for one location fix for the activity; the fix arrives in MainActivity.onLocationChanged,
 * which acts on the activity's locationMode. Without the location grant nothing is asked.
 */
public final class Navigator {

    public void navigate(MainActivity activity, boolean showSpinner) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        if (showSpinner) MainApplication.showSpinner("Finding your location…");
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, activity, Looper.getMainLooper());
    }
}
