/*
 * Maps the disk reply's two parts onto DiskStatusBean and DiskSpaceBean. Each part carries its own
 * code, so one can succeed while the other fails. Sizes and space are text and must be parsed
 * before any arithmetic.
 */
package com.wellelia.cloud.domain;

import java.util.List;

/**
 * The box's disks: DiskStatus lists the disks found, DiskSpace the used and total space. Each part
 * has its own code (0 when it could be read) and description.
 */
public class HardDiskStatusBean {
    /**
     * Null when the reply carries no DiskStatus part.
     */
    public DiskStatusBean DiskStatus;
    public DiskSpaceBean DiskSpace;

    public static class DiskStatusBean {
        public int code;
        public String description;
        /**
         * Null or empty when no disk was listed.
         */
        public List<DiskBean> data;
    }

    /** One disk: its slot, name and size in bytes (as text). */
    public static class DiskBean {
        public String slot;
        public String name;
        /**
         * Text, so Long.parseLong is needed before comparing or summing sizes.
         */
        public String size;
    }

    public static class DiskSpaceBean {
        public int code;
        public String description;
        /**
         * Read data only when this part's code is 0.
         */
        public SpaceBean data;
    }

    /** Space in KB as text, and the used share as text, e.g. "35%". */
    public static class SpaceBean {
        public String use_space;
        public String total_space;
        public String percent_space;
    }
}
