/*
 * Checks both ways MediaTypes names a file's kind. getMediaType reads a file name's extension, in
 * any letter case, into a coarse MediaType, and fromCategory turns a server category code into a
 * finer one, falling back to unknow and other.
 */
package com.wellelia.cloud.media;

import static org.junit.Assert.assertEquals;

import com.wellelia.cloud.media.MediaTypes.MediaType;

import org.junit.Test;

/** The kind of a file, by its name and by the category code the server sends. */
public class MediaTypesTest {

    @Test
    public void fileNamesGiveTheirCoarseKind() {
        assertEquals(MediaType.image, MediaTypes.getMediaType("/sdcard/DCIM/IMG_0001.JPG"));
        assertEquals(MediaType.video, MediaTypes.getMediaType("holiday.2019.mp4"));
        assertEquals(MediaType.audio, MediaTypes.getMediaType(".mp3"));
        assertEquals(MediaType.doc, MediaTypes.getMediaType("report.Docx"));
        // An apk name gives the coarse rar kind, while the separate apk kind comes from a category
        // code.
        assertEquals(MediaType.rar, MediaTypes.getMediaType("app.apk"));
        // The dot in the folder name is no extension, so a name without one is unknow.
        assertEquals(MediaType.unknow, MediaTypes.getMediaType("/sdcard/my.dir/README"));
        assertEquals(MediaType.unknow, MediaTypes.getMediaType("."));
        assertEquals(MediaType.unknow, MediaTypes.getMediaType("notes.xyz"));
    }

    @Test
    public void categoriesGiveTheirFineKind() {
        assertEquals(MediaType.folder, MediaTypes.fromCategory(1));
        assertEquals(MediaType.doc, MediaTypes.fromCategory(2));
        assertEquals(MediaType.pdf, MediaTypes.fromCategory(204));
        assertEquals(MediaType.image, MediaTypes.fromCategory(3));
        assertEquals(MediaType.apk, MediaTypes.fromCategory(602));
        assertEquals(MediaType.other, MediaTypes.fromCategory(99));
        // getCategory chained into fromCategory brings a file name to its fine kind.
        assertEquals(MediaType.pdf, MediaTypes.fromCategory(MediaTypes.getCategory("SCAN.PDF")));
    }
}
