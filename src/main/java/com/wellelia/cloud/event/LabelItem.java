/*
 * Wraps one label string, set at construction and read through getLabel.
 */
package com.wellelia.cloud.event;

public class LabelItem {

    private String label;

    public LabelItem(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
