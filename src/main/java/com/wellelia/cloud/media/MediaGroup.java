/*
 * Pairs a group name with a list of MediaModel items. The name is fixed after construction, while
 * the list can be set later and is stored by reference.
 */
package com.wellelia.cloud.media;

import java.util.List;

public class MediaGroup {
    private String name;
    private List<MediaModel> mediaList;

    public MediaGroup(){};
    public MediaGroup(String name) {
        this.name = name;
    }

    public MediaGroup(String name, List<MediaModel> mediaList) {
        this.name = name;
        this.mediaList = mediaList;
    }

    public String getName() {
        return name;
    }

    public void setMediaList(List<MediaModel> list) {
        mediaList = list;
    }

    public List<MediaModel> getMediaList() {
        return mediaList;
    }

}
