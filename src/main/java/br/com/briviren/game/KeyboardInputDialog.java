package br.com.briviren.game;

import android.app.Dialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardInputDialog {
    public interface Callback {
        void onTextEntered(String text);
    }

    public static void confirmInput(Context context, EditText editText, Dialog dialog, Callback callback) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        String text = editText.getText().toString().trim();
        callback.onTextEntered(text);

        dialog.dismiss();
    }
}
