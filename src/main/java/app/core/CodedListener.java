package app.core;

import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnFailureListener;

import app.core2.MainApplication;

// Listener whose kind picks the role: 11 edge-to-edge insets, 12 failed update check, 15 failed Drive sign-in.
public final class CodedListener implements OnApplyWindowInsetsListener, OnFailureListener {
    public final Object target;
    public final int kind;

    public CodedListener(int kind) {
        this(null, kind);
    }

    public CodedListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The system bars are kept clear by padding the decor view.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onFailure(Exception e) {
        if (kind == 12) {
            Log.e("PlayCore", "App update check failed: " + e.getMessage());
            return;
        }
        // Google sign-in for Drive failed: logs stay on the device.
        MainApplication.showWarning("Unable to Connect with Google Drive", "Logs will be stored locally.");
        MainApplication.setUseCloud(0);
    }
}
