/*
 * Tests single bits of an int flag word: each method ANDs the argument with one power-of-two mask
 * and reports whether the result is non-zero. isAnyModifiedFlag combines three of those single-bit
 * tests into one check.
 */
package com.wellelia.cloud.ui;

/** Bit tests on an int flag set. */
public class AccessFlags {

    /**
     * Masks the lowest bit, so flags 3 gives 3 & 1 = 1 and returns true, while flags 2 gives 0 and
     * returns false.
     */
    public static boolean isFlag1(int flags) {
        return (flags & 0x0000000000000001) != 0;
    }

    /**
     * Short-circuits through the three tests in order, so flags 0x1800 returns true at the first
     * test, while 0x400 alone fails all three and returns false.
     */
    public static boolean isAnyModifiedFlag(int flags) {
        return isFlag0x800(flags) ||
                isFlag0x1000(flags) ||
                isFlag0x2000(flags);
    }

    /**
     * Each mask literal is written with sixteen hex digits but has no L suffix, so it is an int
     * and the AND stays in int arithmetic.
     */
    public static boolean isFlag0x800(int flags) {
        return (flags & 0x0000000000000800) != 0;
    }

    public static boolean isFlag0x1000(int flags) {
        return (flags & 0x0000000000001000) != 0;
    }

    public static boolean isFlag0x2000(int flags) {
        return (flags & 0x0000000000002000) != 0;
    }

    public static boolean isFlag2(int flags) {
        return (flags & 0x0000000000000002) != 0;
    }

    public static boolean isFlag4(int flags) {
        return (flags & 0x0000000000000004) != 0;
    }

    public static boolean isFlag8(int flags) {
        return (flags & 0x0000000000000008) != 0;
    }

    public static  boolean isFlag0x10(int flags) {
        return (flags & 0x0000000000000010) != 0;
    }

    public static boolean isFlag0x20(int flags) {
        return (flags & 0x0000000000000020) != 0;
    }

    public static boolean isFlag0x40(int flags) {
        return (flags & 0x0000000000000040) != 0;
    }

    public static boolean isFlag0x80(int flags) {
        return (flags & 0x0000000000000080) != 0;
    }

    public static boolean isFlag0x100(int flags) {
        return (flags & 0x0000000000000100) != 0;
    }

    public static boolean isFlag0x200(int flags) {
        return (flags & 0x0000000000000200) != 0;
    }

    public static boolean isFlag0x400(int flags) {
        return (flags & 0x0000000000000400) != 0;
    }

}
