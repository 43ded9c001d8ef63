/*
 * Wraps one list of GameSettingsEntry items named version; the getter returns the stored list
 * itself, which is null until set.
 */
package com.selrerex.game.launcher;

import java.util.ArrayList;

public class GameSettings {
    private ArrayList<GameSettingsEntry> version;

    public ArrayList<GameSettingsEntry> getVersion() {
        return version;
    }

    public void setVersion(ArrayList<GameSettingsEntry> version) {
        this.version = version;
    }
}
