package handlers;

import android.graphics.BitmapFactory;

import java.io.IOException;

import app.analytics.DispatchTask;
import app.core2.MainApplication;
import http.HttpCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Hands an okhttp result to an HttpCallback on the main thread. Kind 0 reads the body as a String,
 * kind 1 decodes it as a Bitmap.
 */
public final class ResultCallbackImpl implements Callback {
    public final HttpCallback callback;
    public final int kind;

    public ResultCallbackImpl(HttpCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        MainApplication.mainHandler.post(new DispatchTask(e, this, 4));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            // A non-2xx status goes to onHttpError with the code.
            if (!response.isSuccessful()) {
                MainApplication.mainHandler.post(new DispatchTask(response, this, 5));
                return;
            }
            Object result = kind == 1 ? BitmapFactory.decodeStream(body.byteStream()) : body.string();
            MainApplication.mainHandler.post(new DispatchTask(result, this, 6));
        } catch (Exception e) {
            MainApplication.mainHandler.post(new DispatchTask(e, this, 7));
        }
    }
}
