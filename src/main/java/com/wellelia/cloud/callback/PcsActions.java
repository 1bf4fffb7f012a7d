/*
 * Takes a hardware id and a pcs id, reports position and count, resets.
 */
package com.wellelia.cloud.callback;

public interface PcsActions {

    public void setHardwareId(String hardwareId);

    public void setPcsId(String pcsId);

    public int getPosition();

    public int getCount();

    public void reset();
}
