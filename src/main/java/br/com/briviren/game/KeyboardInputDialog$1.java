package br.com.briviren.game;

import android.view.View;
import android.widget.EditText;

class KeyboardInputDialog$1 implements View.OnClickListener {
    public final EditText editText;

    public KeyboardInputDialog$1(EditText editText) {
        this.editText = editText;
    }

    public final void onClick(View view) {
        this.editText.setError(null);
    }
}
