/*
 * Two public fields with no logic; progress is a fraction, so 0.35 means 35 per cent done.
 */
package com.wellelia.cloud.domain;

/**
 * The progress of a box initialisation: progress from 0 to 1.0, mode the disk mode being set up
 * ("0" LVM, "1" RAID1, "-1" when the box has no mode yet).
 */
public class InitProgressBean {
    public double progress;
    public String mode;
}
