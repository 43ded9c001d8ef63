package br.com.briviren.game;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

class KeyboardInputDialog$3$1 implements TextView.OnEditorActionListener {
    public final AlertDialog dialog;
    public final KeyboardInputDialog$3 outer;

    public KeyboardInputDialog$3$1(KeyboardInputDialog$3 outer, AlertDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // 6 = IME_ACTION_DONE, 0 = IME_NULL
        if (actionId == 6 || actionId == 0) {
            KeyboardInputDialog.confirmInput(this.outer.context, this.outer.editText, this.dialog, this.outer.callback);
        }

        return true;
    }
}
