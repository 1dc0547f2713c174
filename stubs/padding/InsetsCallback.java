// Stand-in for Material's ViewUtils.OnApplyWindowInsetsListener callback.
package padding;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

public interface InsetsCallback {
    WindowInsetsCompat apply(View view, WindowInsetsCompat insets, PaddingBox padding);
}
