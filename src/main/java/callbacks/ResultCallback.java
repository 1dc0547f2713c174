package callbacks;

/**
 * The app's async result: a value, or the error that stopped it.
 */
public interface ResultCallback {

    void onResult(Object result, Exception error);
}
