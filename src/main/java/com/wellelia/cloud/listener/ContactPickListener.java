package com.wellelia.cloud.listener;

/**
 * Implemented by the screen that opens the phone list dialog; told which phone's cloud contacts
 * were picked.
 */
public interface ContactPickListener {
    /**
     * @param phoneName name of the phone the contacts were backed up from
     */
    public void onPhoneSelected(String phoneName);
}
