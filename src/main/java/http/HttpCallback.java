package http;

/**
 * Result of one HTTP call, delivered on the main thread: the body (String, or Bitmap for image
 * calls), a non-2xx status, or the exception.
 */
public abstract class HttpCallback {

    public abstract void onSuccess(Object result);

    public abstract void onFailure(Exception exception);

    public abstract void onHttpError(int status);
}
