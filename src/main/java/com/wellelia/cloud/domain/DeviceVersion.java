/*
 * Nests the version answer three levels deep. Firmware holds the current version string and a
 * NewestVersion. NewestVersion holds an errcode and a Payload with the offered version, its
 * upgrade type and its change text. Each level is a plain bean whose nested objects stay null
 * until set, so callers walking getFirmware().getNewest_version().getPayload() must expect null at
 * each step.
 */
package com.wellelia.cloud.domain;

/**
 * The box's firmware versions: the installed one and the newest one on offer.
 */
public class DeviceVersion {

    private Firmware firmware;

    public Firmware getFirmware() {
        return firmware;
    }

    public void setFirmware(Firmware firmware) {
        this.firmware = firmware;
    }

    /**
     * Keeps the current version string beside the offer; nothing in this class compares the two
     * versions.
     */
    public static class Firmware {
        private String current_version;
        private NewestVersion newest_version;

        public String getCurrent_version() {
            return current_version;
        }

        public void setCurrent_version(String current_version) {
            this.current_version = current_version;
        }

        public NewestVersion getNewest_version() {
            return newest_version;
        }

        public void setNewest_version(NewestVersion newest_version) {
            this.newest_version = newest_version;
        }

        /**
         * errcode 0 when a newer firmware is on offer, described by payload.
         */
        public static class NewestVersion {
            /**
             * An int, so it reads 0 until set.
             */
            private int errcode;
            private Payload payload;

            public int getErrcode() {
                return errcode;
            }

            public void setErrcode(int errcode) {
                this.errcode = errcode;
            }

            public Payload getPayload() {
                return payload;
            }

            public void setPayload(Payload payload) {
                this.payload = payload;
            }

            /**
             * upgradetype 1 for an upgrade the user must take.
             */
            public static class Payload {
                private String version;
                /**
                 * An int, 0 until set. The class comment names only the value 1; no other value is
                 * given a meaning here.
                 */
                private int upgradetype;
                /**
                 * The free text describing the upgrade, kept as given.
                 */
                private String upgrade_content;

                public String getVersion() {
                    return version;
                }

                public void setVersion(String version) {
                    this.version = version;
                }

                public int getUpgradetype() {
                    return upgradetype;
                }

                public void setUpgradetype(int upgradetype) {
                    this.upgradetype = upgradetype;
                }

                public String getUpgrade_content() {
                    return upgrade_content;
                }

                public void setUpgrade_content(String upgrade_content) {
                    this.upgrade_content = upgrade_content;
                }
            }
        }
    }
}
