package br.com.briviren.game;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class KeyboardInputDialog$3$3 implements View.OnClickListener {
    public final AlertDialog dialog;
    public final KeyboardInputDialog$3 outer;

    public KeyboardInputDialog$3$3(KeyboardInputDialog$3 outer, AlertDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        KeyboardInputDialog.confirmInput(this.outer.context, this.outer.editText, this.dialog, this.outer.callback);
    }
}
