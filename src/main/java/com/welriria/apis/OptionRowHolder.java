package com.welriria.apis;

import android.widget.CheckBox;
import android.widget.TextView;

/** Views of one option dialog row, kept as the row view's tag. */
public final class OptionRowHolder {
    public TextView label;
    public CheckBox checkBox;
}
