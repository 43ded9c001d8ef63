/*
 * Wires an AlertDialog containing a text field so that text can be submitted by the IME done
 * action, the Enter key or the positive button. All three routes go through confirmInput, which
 * hides the keyboard, trims the text, passes it to the callback and dismisses the dialog.
 * ShowListener must be attached to the dialog's show event, because the positive button only
 * exists once the dialog is shown. When it runs, it installs the other listeners and opens the
 * soft keyboard.
 */
package br.com.briviren.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class KeyboardInputDialog {
    public interface Callback {
        void onTextEntered(String text);
    }

    /**
     * The keyboard is hidden before dismiss, while the field's window token is still valid. Blank
     * input still reaches the callback, as an empty string after trimming.
     */
    public static void confirmInput(Context context, EditText editText, Dialog dialog, Callback callback) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        String text = editText.getText().toString().trim();
        // The callback runs before dismiss, so it executes while the dialog is still open.
        callback.onTextEntered(text);

        dialog.dismiss();
    }

    static class ClearErrorListener implements View.OnClickListener {
        public final EditText editText;

        public ClearErrorListener(EditText editText) {
            this.editText = editText;
        }

        public final void onClick(View view) {
            // Clicking the field removes any error indicator shown on it.
            this.editText.setError(null);
        }
    }

    static class DialogClickListener implements DialogInterface.OnClickListener {
        public final void onClick(DialogInterface dialog, int which) {
            throw null;
        }
    }

    static class ShowListener implements DialogInterface.OnShowListener {

        public final KeyboardInputDialog.Callback callback;
        public final Context context;
        public final EditText editText;

        public ShowListener(EditText editText, Context context, KeyboardInputDialog.Callback callback) {
            this.editText = editText;
            this.context = context;
            this.callback = callback;
        }

        public final void onShow(DialogInterface dialogInterface) {
            // Only androidx AlertDialog instances are wired; any other dialog type gets no
            // listeners.
            if (dialogInterface instanceof AlertDialog) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                editText.setOnEditorActionListener(new EditorActionListener(this, dialog));
                editText.setOnKeyListener(new KeyListener(this, dialog));
                // Replacing the positive button's click listener overrides the dialog's default
                // auto-dismiss, so dismissal happens only through confirmInput.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PositiveButtonListener(this, dialog));
                ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                // Focus is requested after asking for the keyboard, so input goes straight to the
                // field.
                editText.requestFocus();
            }

        }
    }

    static class EditorActionListener implements TextView.OnEditorActionListener {
        public final AlertDialog dialog;
        public final ShowListener outer;

        public EditorActionListener(ShowListener outer, AlertDialog dialog) {
            this.outer = outer;
            this.dialog = dialog;
        }

        public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // IME_NULL covers Enter from hardware keyboards and editors that report no action. The
            // method returns true for every action, so all of them are consumed.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                KeyboardInputDialog.confirmInput(this.outer.context, this.outer.editText, this.dialog, this.outer.callback);
            }

            return true;
        }
    }

    static class KeyListener implements View.OnKeyListener {
        public final AlertDialog dialog;
        public final ShowListener outer;

        public KeyListener(ShowListener outer, AlertDialog dialog) {
            this.outer = outer;
            this.dialog = dialog;
        }

        public final boolean onKey(View view, int keyCode, KeyEvent event) {
            // Enter submits the text. Back closes the dialog without calling the callback. Other
            // keys return false and are left to the field.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                KeyboardInputDialog.confirmInput(this.outer.context, this.outer.editText, this.dialog, this.outer.callback);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.dialog.dismiss();
                return true;
            } else {
                return false;
            }
        }
    }

    static class PositiveButtonListener implements View.OnClickListener {
        public final AlertDialog dialog;
        public final ShowListener outer;

        public PositiveButtonListener(ShowListener outer, AlertDialog dialog) {
            this.outer = outer;
            this.dialog = dialog;
        }

        public final void onClick(View view) {
            // Tapping the positive button submits exactly as the keyboard paths do.
            KeyboardInputDialog.confirmInput(this.outer.context, this.outer.editText, this.dialog, this.outer.callback);
        }
    }
}
