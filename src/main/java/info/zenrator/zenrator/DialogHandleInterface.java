/*
 * Callback reporting whether the user accepted or dismissed a dialog.
 */
package info.zenrator.zenrator;

public interface DialogHandleInterface {
    void onFinishDialog(boolean accepted);
}
