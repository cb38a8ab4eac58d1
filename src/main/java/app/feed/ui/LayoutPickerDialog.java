/*
 * Shows the layout names as a single-choice list with the module's current layout checked; a tap
 * saves the matching value through the application's database, tells listener and dismisses.
 * moduleId, module and listener are plain public fields that must be set before the dialog is
 * created.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.history.in.pics.R;

import java.util.Arrays;

import app.feed.dialog.DialogCallbacks;

/** Lists the item layouts; the chosen one is stored on the module and handed to the listener. */
public class LayoutPickerDialog extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutPickerDialog newInstance() {
        return new LayoutPickerDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] layouts = getResources().getStringArray(R.array.layout_values);
        // layout_entries and layout_values must line up by index; indexOf gives -1 for a layout
        // not in the list, and then no item is checked.
        return new AlertDialog.Builder(requireActivity()).setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, Arrays.asList(layouts).indexOf(module.getLayout()), (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).database.setModuleLayout(moduleId, layouts[which]);
                    listener.onLayoutSelected(layouts[which]);
                    dismiss();
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        // A listener that also implements DialogCallbacks is told of every dismissal, whether a
        // layout was chosen or not.
        if (listener instanceof DialogCallbacks) {
            ((DialogCallbacks) listener).onDialogDismissed();
        }
    }
}
