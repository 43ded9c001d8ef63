/*
 * Holds one commit record: a version string, its own hash and its parent's hash, a list of file
 * entries and a minimum APK version. Every getter and setter only reads or writes its public
 * field, with no checks.
 */
package com.selrerex.game.launcher;

import java.util.ArrayList;

public class Commit {
    public String version;
    public String parent_commit_hash;
    public String commit_hash;
    /**
     * The getter and setter pass the list itself rather than a copy, so a change made through one
     * holder shows up in every other holder.
     */
    public ArrayList<CommitFileData> commit_file_data;
    public int minimum_apk_version_required;

    public ArrayList<CommitFileData> getCommit_file_data() {
        return commit_file_data;
    }

    public String getCommit_hash() {
        return commit_hash;
    }

    public int getMinimum_apk_version_required() {
        return minimum_apk_version_required;
    }

    public String getParent_commit_hash() {
        return parent_commit_hash;
    }

    public String getVersion() {
        return version;
    }

    public void setCommit_file_data(ArrayList<CommitFileData> commit_file_data) {
        this.commit_file_data = commit_file_data;
    }

    public void setCommit_hash(String commit_hash) {
        this.commit_hash = commit_hash;
    }

    public void setMinimum_apk_version_required(int minimum_apk_version_required) {
        this.minimum_apk_version_required = minimum_apk_version_required;
    }

    public void setParent_commit_hash(String parent_commit_hash) {
        this.parent_commit_hash = parent_commit_hash;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
