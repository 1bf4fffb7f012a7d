/*
 * Maps files to media kinds in two ways. A file name, path or extension is looked up in a static
 * extension table to a fine kind, which getMediaType folds into a coarse kind and getCategory
 * turns into a category code. Category codes go back to kinds through fromCategory. Everything is
 * static, and the table is filled once when the class loads.
 */
package com.wellelia.cloud.media;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Media types of files: by file name or extension (getMediaType) and by the category code the
 * server and the local tables use (fromCategory, getCategory).
 */
public class MediaTypes {

    /**
     * The extension lookup gives only the coarse kinds image, video, audio, doc (every office and
     * text file), rar (every archive and apk) and unknow. The finer kinds (word, excel, ppt, pdf,
     * txt, apk, zip, ...) come from category codes.
     */
    public enum MediaType {
        /**
         * folder, exe, ipa, other_app, bt, imageNvideo and other never come out of the extension
         * table; only category codes or other callers give them.
         */
        folder, image, video, audio, doc, word, excel, ppt, pdf, txt, apk, exe, ipa, other_app, zip, rar,
        bt, imageNvideo, other, unknow
    }

    /**
     * Single shared instance; every method here is static.
     */
    private static final MediaTypes INSTANCE = new MediaTypes();

    /**
     * Extension (lower case, no dot) to its fine kind.
     */
    private static final Map<String, MediaType> EXTENSIONS = new HashMap<>();

    static {
        put(MediaType.image, "jpg", "jpeg", "png", "gif", "bmp", "webp");
        put(MediaType.video, "mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "mpg", "mpeg",
                "m4v", "ts", "webm");
        put(MediaType.audio, "mp3", "wav", "wma", "aac", "flac", "ogg", "m4a", "amr", "ape", "mid", "midi");
        put(MediaType.word, "doc", "docx");
        put(MediaType.excel, "xls", "xlsx");
        put(MediaType.ppt, "ppt", "pptx");
        put(MediaType.pdf, "pdf");
        put(MediaType.txt, "txt");
        put(MediaType.apk, "apk");
        // rar and 7z archives share the zip kind, so getMediaType reports rar for a .zip too and
        // getCategory gives 7 for all three.
        put(MediaType.zip, "zip", "rar", "7z");
    }

    private static void put(MediaType type, String... extensions) {
        for (String extension : extensions) {
            // A later put of the same extension would overwrite an earlier one; the lists above do
            // not overlap.
            EXTENSIONS.put(extension, type);
        }
    }

    public static MediaTypes getInstance() {
        return INSTANCE;
    }

    /**
     * Text after the last dot, "" when there is none: "/sdcard/a.tar.gz" gives "gz".
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        int dotPos = path.lastIndexOf(".");
        // A dot inside a folder name also counts: "/a.b/file" gives "b/file", which matches no
        // extension.
        return dotPos == -1 ? "" : path.substring(dotPos + 1);
    }

    /**
     * Fine kind of a file name, path or extension (with or without its dot: "a.mp3", ".mp3" and
     * "mp3" all give audio), null when the extension is not known. Case is ignored.
     */
    private static MediaType lookup(String nameOrExtension) {
        if (nameOrExtension == null) {
            return null;
        }
        // Text without a dot is taken as the extension itself, so "mp3" and "a.mp3" both look up
        // "mp3"; "a.tar.gz" looks up "gz" and finds nothing.
        String extension = nameOrExtension.lastIndexOf(".") == -1 ? nameOrExtension : getExtension(nameOrExtension);
        // Locale.US keeps lower-casing the same on every device, whatever the locale's letter
        // rules are: "JPG" always becomes "jpg".
        return EXTENSIONS.get(extension.toLowerCase(Locale.US));
    }

    /**
     * Coarse kind of a file name, path or extension: image, video, audio, doc, rar or unknow.
     */
    public static MediaType getMediaType(String nameOrExtension) {
        MediaType type = lookup(nameOrExtension);
        if (type == null) {
            // Covers null input, no extension and extensions not in the table.
            return MediaType.unknow;
        }
        // Example: "report.PDF" finds pdf and returns doc; "setup.apk" finds apk and returns rar;
        // "song.mp3" stays audio.
        switch (type) {
            case word:
            case excel:
            case ppt:
            case pdf:
            case txt:
                return MediaType.doc;
            case apk:
            case zip:
                return MediaType.rar;
            default:
                return type;
        }
    }

    /**
     * Kind of a category code: 1 folder, 2 and 299 doc, 201 word, 202 ppt, 203 excel, 204 pdf,
     * 205 txt, 3 image, 4 audio, 5 video, 601 exe, 602 apk, 603 ipa, 699 other_app, 7 zip, 8 bt;
     * any other code is other.
     */
    public static MediaType fromCategory(int category) {
        // Codes not listed, including 99 from getCategory, fall to other.
        switch (category) {
            case 1:
                return MediaType.folder;
            case 2:
            case 299:
                return MediaType.doc;
            case 201:
                return MediaType.word;
            case 202:
                return MediaType.ppt;
            case 203:
                return MediaType.excel;
            case 204:
                return MediaType.pdf;
            case 205:
                return MediaType.txt;
            case 3:
                return MediaType.image;
            case 4:
                return MediaType.audio;
            case 5:
                return MediaType.video;
            case 601:
                return MediaType.exe;
            case 602:
                return MediaType.apk;
            case 603:
                return MediaType.ipa;
            case 699:
                return MediaType.other_app;
            case 7:
                return MediaType.zip;
            case 8:
                return MediaType.bt;
            default:
                return MediaType.other;
        }
    }

    /**
     * Category code of a file name, path or extension, by the same table as fromCategory: "a.docx"
     * gives 201, "a.rar" 7, an unknown or missing extension 99.
     */
    public static int getCategory(String nameOrExtension) {
        MediaType type = lookup(nameOrExtension);
        if (type == null) {
            // Null input, no extension and unknown extensions all give 99, which fromCategory
            // turns into other.
            return 99;
        }
        switch (type) {
            case word:
                return 201;
            case ppt:
                return 202;
            case excel:
                return 203;
            case pdf:
                return 204;
            case txt:
                return 205;
            case image:
                return 3;
            case audio:
                return 4;
            case video:
                return 5;
            case apk:
                return 602;
            case zip:
                return 7;
            // Only kinds that never come out of the table reach this branch.
            default:
                return 99;
        }
    }
}
