/*
 * Computes a file's MD5 digest as a hex string by streaming the file through a MessageDigest in
 * 8192-byte chunks. The two-argument form checks an optional CancelChecker after each chunk and
 * can stop early. The one-argument form passes no checker. Any exception is printed and turned
 * into a null result.
 */
package com.wellelia.cloud.util;

import com.parse.codec.binary.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMd5 {

    /**
     * Polled after every chunk has been fed to the digest; returning true stops hashing at that
     * point.
     */
    public interface CancelChecker {
        boolean isCancelled();
    }

    public static String md5(File file) {
        return md5(file, null);
    }

    public static String md5(File file, CancelChecker cancelChecker) {
        MessageDigest messagedigest;
        FileInputStream fis = null;
        try {
            messagedigest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
                messagedigest.update(buffer, 0, length);
                if(cancelChecker != null) {
                    if (cancelChecker.isCancelled()) {
                        // A cancelled run returns the literal "BREAK" instead of a digest, so
                        // callers must compare against it before treating the result as a hash.
                        return "BREAK";
                    }
                }
            }
            return new String(Hex.encodeHex(messagedigest.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early "BREAK" return and the exception paths, so
            // the stream is closed whenever it was opened.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after one of the exceptions above was caught. Null therefore means MD5 was
        // unavailable or the file could not be opened or read.
        return null;
    }
}
