/*
 * Groups a share's link, id and percent string with a list of file items, each holding its own
 * link, path and id.
 */
package com.wellelia.cloud.domain;

import java.util.ArrayList;

public class ShareFileNewBean {

    class FileItem {
        public String link;
        public String path;
        public String id;
    }

    public String link;
    public String id;
    public String percent;
    public ArrayList<FileItem> file_list;
}
