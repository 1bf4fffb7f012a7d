/*
 * Plain bean of two values with getters and setters and no checks; status reads 0 until it is set,
 * as for any int field.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * One answer of the circle service to a permission change of a shared file.
 */
public class ModifyStatus {

    private String file_id;
    private int status;

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
