/*
 * No setters, so receivers read showBy and fileType exactly as the poster passed them; neither is
 * checked against any set of values here.
 */
package com.wellelia.cloud.event;

/**
 * Carries a new view mode (showBy) for the cloud document lists, tagged with the file type of the
 * list it was chosen on. Both values are set only in the constructor.
 */
public class SelectionEvent {

    private int showBy;
    private int fileType;

    public SelectionEvent(int showBy, int fileType) {
        this.showBy = showBy;
        this.fileType = fileType;
    }

    public int getShowBy() {
        return showBy;
    }

    public int getFileType() {
        return fileType;
    }
}
