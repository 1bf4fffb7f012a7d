/*
 * Plain bean of four values, each with a getter and setter and no checks. name and real_path
 * identify the file the answer is about, and code with description give the outcome.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * One answer of the box to sharing a file into a family circle.
 */
public class ShareToShareCircle {

    private String name;
    private String real_path;
    /**
     * code is stored as the raw int; unset, it reads 0, so a caller can't tell an unset code from
     * a 0 sent by the box.
     */
    private int code;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReal_path() {
        return real_path;
    }

    public void setReal_path(String real_path) {
        this.real_path = real_path;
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
