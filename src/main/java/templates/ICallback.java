package templates;

/**
 * Result of an asynchronous load; may be called off the UI thread, or synchronously on a cache hit.
 */
public interface ICallback {
    void success(Object result);

    void failure();
}
