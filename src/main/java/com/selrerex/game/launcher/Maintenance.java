/*
 * Holds a maintenance flag and three message strings. It has no setters, so outside code can
 * change them only by reflection, and otherwise they stay false and null.
 */
package com.selrerex.game.launcher;

public class Maintenance {
    private boolean is_maintenance;
    private String msg_en;
    private String msg_pt;
    private String msg_vi;

    public String getMsg_en() {
        return msg_en;
    }

    public String getMsg_pt() {
        return msg_pt;
    }

    public String getMsg_vi() {
        return msg_vi;
    }

    public boolean isIs_maintenance() {
        return is_maintenance;
    }
}
