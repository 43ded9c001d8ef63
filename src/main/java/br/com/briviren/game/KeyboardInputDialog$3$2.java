package br.com.briviren.game;

import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class KeyboardInputDialog$3$2 implements View.OnKeyListener {
    public final AlertDialog dialog;
    public final KeyboardInputDialog$3 outer;

    public KeyboardInputDialog$3$2(KeyboardInputDialog$3 outer, AlertDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        AlertDialog dialog = this.dialog;
        // 66 = KEYCODE_ENTER, 4 = KEYCODE_BACK
        if (keyCode == 66) {
            KeyboardInputDialog.confirmInput(this.outer.context, this.outer.editText, dialog, this.outer.callback);
            return true;
        } else if (keyCode == 4) {
            dialog.dismiss();
            return true;
        } else {
            return false;
        }
    }
}
