/*
 * Callback that reports success, a plain failure, or an exception.
 */
package info.zenrator.zenrator.data;

public interface ResultCallback {
    void onSuccess();
    void onFail();
    void onError(Exception e);
}
