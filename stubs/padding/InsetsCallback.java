// Stand-in for Material's ViewUtils.OnApplyWindowInsetsListener callback.
package padding;

import android.view.View;

import insets.WindowInsetState;

public interface InsetsCallback {
    WindowInsetState apply(View view, WindowInsetState insets, PaddingBox padding);
}
