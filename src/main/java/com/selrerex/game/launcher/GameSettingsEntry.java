/*
 * Holds the build, platform and ts values of one game_settings version entry.
 */
package com.selrerex.game.launcher;

public class GameSettingsEntry {
    private int build;
    private String platform;
    private int ts;

    public int getBuild() {
        return build;
    }

    public String getPlatform() {
        return platform;
    }

    public int getTs() {
        return ts;
    }
}
