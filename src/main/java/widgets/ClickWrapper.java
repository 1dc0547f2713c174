package widgets;

import android.view.View;

import app.analytics.SwitchTask;
import app.core2.MainApplication;
import mapping.CalloutView;

/**
 * Click listener for a target whose type kind picks. Kind 7: a map callout, whose button shows
 * pressed until SwitchTask's default job clears it.
 */
public final class ClickWrapper implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ClickWrapper(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 7) {
            ((CalloutView) target).button.setPressed(true);
            MainApplication.mainHandler.postDelayed(new SwitchTask(this, 12), 300);
        }
    }
}
