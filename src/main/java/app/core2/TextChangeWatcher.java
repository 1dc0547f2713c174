/*
 * TextWatcher that rechecks both fields after any edit and enables the button only while each
 * holds at least one character; the other two callbacks do nothing.
 */
package app.core2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

// Enables the dialog's button once both fields hold text.
public final class TextChangeWatcher implements TextWatcher {
    public final Button button;
    public final TextView firstField;
    public final TextView secondField;

    public TextChangeWatcher(Button button, TextView firstField, TextView secondField) {
        this.button = button;
        this.firstField = firstField;
        this.secondField = secondField;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads both fields rather than s, so one watcher can serve both; clearing either field
        // disables the button again.
        AppUtils.setButtonEnabled(button, firstField.getText().length() > 0 && secondField.getText().length() > 0);
    }
}
