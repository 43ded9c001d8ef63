package br.com.briviren.game;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

class KeyboardInputDialog$3 implements DialogInterface.OnShowListener {

    public final KeyboardInputDialog.Callback callback;
    public final Context context;
    public final EditText editText;

    public KeyboardInputDialog$3(EditText editText, Context context, KeyboardInputDialog.Callback callback) {
        this.editText = editText;
        this.context = context;
        this.callback = callback;
    }

    public final void onShow(DialogInterface dialogInterface) {
        if (dialogInterface instanceof AlertDialog) {
            AlertDialog dialog = (AlertDialog) dialogInterface;
            KeyboardInputDialog$3$1 editorListener = new KeyboardInputDialog$3$1(this, dialog);
            EditText editText = this.editText;
            editText.setOnEditorActionListener(editorListener);
            editText.setOnKeyListener(new KeyboardInputDialog$3$2(this, dialog));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new KeyboardInputDialog$3$3(this, dialog));
            ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 2);
            editText.requestFocus();
        }

    }
}
