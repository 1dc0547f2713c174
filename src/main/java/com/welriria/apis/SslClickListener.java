/*
 * Dialog button listener that answers a WebView SSL error: action 0 lets the load proceed, and any
 * other action cancels it.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

public final class SslClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SslErrorHandler handler;

    public SslClickListener(SslErrorHandler handler, int action) {
        this.action = action;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored; the choice is fixed by action at construction.
        switch (this.action) {
            case 0:
                this.handler.proceed();
                break;
            default:
                this.handler.cancel();
        }
    }
}
