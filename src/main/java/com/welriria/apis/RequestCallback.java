/*
 * HTTP callback whose kind picks the request it serves. Kind 0 is the access request, which only
 * logs failures and HTTP errors under the AccessViewController tag. Any other kind is a
 * configuration refresh, which clears MainApplication.configCall after a failure or HTTP error. On
 * success, only kind 1 acts: it passes the response, cast to String, to loadConfiguration and then
 * clears configCall.
 */
package com.welriria.apis;

import android.util.Log;

import app.core2.MainApplication;
import http.HttpCallback;

public final class RequestCallback extends HttpCallback {
    public final int kind;

    public RequestCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFailure(Exception ex) {
        switch (this.kind) {
            case 0 /* access request */:
                Log.e("AccessViewController", "Request failed", ex);
                break;
            default /* configuration refresh */:
                MainApplication.configCall = null;
                break;
        }
    }

    @Override
    public void onSuccess(Object response) {
        switch (this.kind) {
            case 0 /* access request */:
                break;
            case 1 /* configuration refresh */:
                MainApplication.loadConfiguration((String) response);
                MainApplication.configCall = null;
                break;
        }
    }

    @Override
    public void onHttpError(int statusCode) {
        switch (this.kind) {
            case 0 /* access request */:
                Log.e("AccessViewController", String.format("HTTP error: status %d", statusCode));
                break;
            default /* configuration refresh */:
                MainApplication.configCall = null;
                break;
        }
    }
}
