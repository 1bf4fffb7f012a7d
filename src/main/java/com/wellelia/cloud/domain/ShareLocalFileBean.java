/*
 * Holds a share link and id with a list of FileBean entries, each giving a path, link and id.
 */
package com.wellelia.cloud.domain;

import java.util.List;

public class ShareLocalFileBean {

    public String link;
    public String id;
    public List<FileBean> file_list;

    public class FileBean {

        public String path;
        public String link;
        public String id;
    }
}
