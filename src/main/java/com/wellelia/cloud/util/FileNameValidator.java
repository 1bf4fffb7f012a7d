/*
 * Checks user input against fixed patterns and byte limits, each check being one matches() call or
 * one length test. Several methods are aliases for a single check, so changing a rule in one place
 * changes it under every name. Length limits count UTF-8 bytes, not characters.
 */
package com.wellelia.cloud.util;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Input rules for file names, paths, phone numbers and passwords.
 */
public class FileNameValidator {

    /** Longest file name the box's file system takes, in UTF-8 bytes. */
    private static final int MAX_NAME_BYTES = 255;
    /** Longest full path the box's file system takes, in UTF-8 bytes. */
    private static final int MAX_PATH_BYTES = 4096;

    /** Characters that may not stand in a file name: / \ : * ? " < > | */
    private static final Pattern ILLEGAL_NAME_CHARS = Pattern.compile(".*[/\\\\:*?\"<>|].*");
    /** A mainland mobile number: 11 digits starting with 1. */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** 6 to 16 letters, digits or ASCII punctuation. */
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,16}$");
    /** Only digits, only letters, or one character repeated. */
    private static final Pattern WEAK_PASSWORD = Pattern.compile("^(\\d+|[a-zA-Z]+|(.)\\2*)$");

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static boolean isNameLengthValid(String name) {
        // A CJK character takes 3 UTF-8 bytes, so 85 of them (255 bytes) pass and 86 fail. A null
        // name throws.
        return name.getBytes(UTF_8).length <= MAX_NAME_BYTES;
    }

    public static boolean isNameCharsValid(String name) {
        // The pattern is wrapped in .* so that matches() finds a forbidden character anywhere in
        // the name.
        return !ILLEGAL_NAME_CHARS.matcher(name).matches();
    }

    public static boolean isNameLegal(String name) {
        // Length is not checked here; isNameLengthValid covers it.
        return isNameCharsValid(name);
    }

    public static boolean isPathLengthValid(String path) {
        return path.getBytes(UTF_8).length <= MAX_PATH_BYTES;
    }

    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isPhoneValid(String phone) {
        return isValidPhone(phone);
    }

    public static boolean isPhoneNumber(String phone) {
        return isValidPhone(phone);
    }

    public static boolean isValid(String phone) {
        return isValidPhone(phone);
    }

    public static boolean isPasswordAllowed(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public static boolean isWeakPassword(String password) {
        // The third alternative uses a back reference: "aaaaaa" and "!!!!!!" match, but "abc123"
        // does not. A null password throws here, unlike in isPasswordAllowed.
        return WEAK_PASSWORD.matcher(password).matches();
    }

    public static boolean isPasswordWeak(String password) {
        return isWeakPassword(password);
    }
}
