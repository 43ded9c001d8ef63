package br.com.briviren.game;

import android.content.DialogInterface;

class KeyboardInputDialog$2 implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        throw null;
    }
}
