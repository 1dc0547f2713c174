/*
 * Holds two TextView references together as one value, with no behavior.
 */
package com.welriria.apis;

import android.widget.TextView;

public final class TextPair
{
    public TextView firstText;
    public TextView secondText;
}
