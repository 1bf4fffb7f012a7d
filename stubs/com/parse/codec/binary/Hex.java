/*
 * Stand-in for the Parse SDK's repackaged commons-codec Hex (not served): hands on to the served
 * commons-codec.
 */
package com.parse.codec.binary;

public class Hex {
    public static char[] encodeHex(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHex(data);
    }
}
