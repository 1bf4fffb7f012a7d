/*
 * Maps the USB reply onto a list of Udisk entries, each a display name plus the path the box uses
 * for it.
 */
package com.wellelia.cloud.domain.desktop;

import java.util.List;

/**
 * The USB drives plugged into the box.
 */
public class UdiskListBean {

    /**
     * Null when the reply has no list; empty when no drive is plugged in.
     */
    private List<Udisk> usbList;

    public List<Udisk> getUsbList() {
        return usbList;
    }

    public void setUsbList(List<Udisk> usbList) {
        this.usbList = usbList;
    }

    /**
     * One drive: its name and its path on the box.
     */
    public static class Udisk {
        private String name;
        /**
         * The location on the box, which file requests for the drive need; name is only for
         * display.
         */
        private String path;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
