package callbacks;

/**
 * Subscriber of NetworkCache.load: the cached or fresh text of a URL, or a failed load.
 */
public interface LoadCallback {

    void onLoaded(String data, String url);

    void onLoadFailed();
}
