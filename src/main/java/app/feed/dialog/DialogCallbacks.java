/*
 * A single-method callback, so a lambda can implement it.
 */
package app.feed.dialog;

/** Told when a dialog the screen opened is dismissed. */
public interface DialogCallbacks {
    void onDialogDismissed();
}
