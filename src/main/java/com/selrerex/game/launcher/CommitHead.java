/*
 * Holds a version string, a head value and a minimum APK version number. Each getter and setter
 * only reads or writes the matching public field.
 */
package com.selrerex.game.launcher;

public class CommitHead {
    public String version;
    public String head;
    public int minimum_apk_version_required;

    public String getHead() {
        return head;
    }

    public int getMinimum_apk_version_required() {
        return minimum_apk_version_required;
    }

    public String getVersion() {
        return version;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setMinimum_apk_version_required(int minimum_apk_version_required) {
        this.minimum_apk_version_required = minimum_apk_version_required;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
