/*
 * No setters, so a receiver gets mode and type exactly as the poster passed them; neither value is
 * range-checked.
 */
package com.wellelia.cloud.event;

/**
 * Carries a new view mode for the local document lists, tagged with the type of the list it was
 * chosen on. Both values are set only in the constructor.
 */
public class FragmentSelectEvent {

    private int mode;
    private int type;

    public FragmentSelectEvent(int mode, int type) {
        this.mode = mode;
        this.type = type;
    }

    public int getMode() {
        return mode;
    }

    public int getType() {
        return type;
    }
}
