/*
 * Holds one file entry: a client path and file name, a local path on the device, two hash values,
 * a compressed size, an action code, two flags, a type code and a counter. Every accessor only
 * reads or writes its public field, so callers may use either form, and nothing is validated.
 */
package com.selrerex.game.launcher;

public class CommitFileData {
    public String client_path;
    public String client_file_name;
    public String file_hash_md5;
    public long file_hash_addler32;
    public int action;
    /**
     * Because this is an int, the largest value it can hold is 2,147,483,647.
     */
    public int file_size_compressed;
    public String android_local_file_path;

    /**
     * On construction these four fields start at false, false, 0 and 0, and they change only when
     * a caller sets them.
     */
    public boolean is_working;
    public boolean update_success;
    public int file_type;
    /**
     * Nothing in this class increments the counter, so it moves only through the setter or direct
     * field writes.
     */
    public int update_action_attempt_count;

    public int getAction() {
        return action;
    }

    public String getAndroid_local_file_path() {
        return android_local_file_path;
    }

    public String getClient_file_name() {
        return client_file_name;
    }

    public String getClient_path() {
        return client_path;
    }

    public long getFile_hash_addler32() {
        return file_hash_addler32;
    }

    public String getFile_hash_md5() {
        return file_hash_md5;
    }

    public int getFile_size_compressed() {
        return file_size_compressed;
    }

    public int getFile_type() {
        return file_type;
    }

    public int getUpdate_action_attempt_count() {
        return update_action_attempt_count;
    }

    public boolean isIs_working() {
        return is_working;
    }

    public boolean isUpdate_success() {
        return update_success;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setAndroid_local_file_path(String android_local_file_path) {
        this.android_local_file_path = android_local_file_path;
    }

    public void setClient_file_name(String client_file_name) {
        this.client_file_name = client_file_name;
    }

    public void setClient_path(String client_path) {
        this.client_path = client_path;
    }

    public void setFile_hash_addler32(long file_hash_addler32) {
        this.file_hash_addler32 = file_hash_addler32;
    }

    public void setFile_hash_md5(String file_hash_md5) {
        this.file_hash_md5 = file_hash_md5;
    }

    public void setFile_size_compressed(int file_size_compressed) {
        this.file_size_compressed = file_size_compressed;
    }

    public void setFile_type(int file_type) {
        this.file_type = file_type;
    }

    public void setIs_working(boolean is_working) {
        this.is_working = is_working;
    }

    public void setUpdate_action_attempt_count(int update_action_attempt_count) {
        this.update_action_attempt_count = update_action_attempt_count;
    }

    public void setUpdate_success(boolean update_success) {
        this.update_success = update_success;
    }
}
