// Stand-in for Material's ViewUtils.OnApplyWindowInsetsListener.
package insets;

import android.view.View;

public interface InsetsListener {
    WindowInsetState onApply(View view, WindowInsetState insets);
}
