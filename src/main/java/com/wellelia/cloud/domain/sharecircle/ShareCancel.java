/*
 * Plain bean: file_id, code and description are stored and returned exactly as set, with no
 * validation, so a null id or description passes through.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * One answer of the circle service to taking a file out of a circle: the file and the outcome text.
 */
public class ShareCancel {

    private String file_id;
    /**
     * code isn't checked against any set of values here; until setCode runs it reads 0.
     */
    private int code;
    private String description;

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
