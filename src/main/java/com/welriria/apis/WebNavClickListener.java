/*
 * Click listener for a web page's navigation buttons: action 0 goes forward, 1 goes back, and any
 * other action dismisses the controller.
 */
package com.welriria.apis;

import android.view.View;

public final class WebNavClickListener implements View.OnClickListener {
    public final int action;
    public final WebViewController controller;

    public WebNavClickListener(WebViewController controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        switch (this.action) {
            case 0:
                WebViewController c = this.controller;
                // The history checks make forward and back do nothing at either end of the
                // history.
                if (c.webView.canGoForward())
                    c.webView.goForward();
                break;
            case 1:
                c = this.controller;
                if (c.webView.canGoBack())
                    c.webView.goBack();
                break;
            default:
                this.controller.dismiss();
                break;
        }
    }
}
