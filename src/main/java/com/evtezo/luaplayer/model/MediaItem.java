/*
 * A value object for one video: the path, a title taken from the file name, and an id equal to the
 * path. No field changes after construction, and the empty constructor leaves path and title null.
 */
package com.evtezo.luaplayer.model;

import java.io.File;

/**
 * A video file of the play queue. Its id is the file's path, so VideoService can compare it with
 * PlaybackState's current media name and Glide can load it; a fresh item has an empty id.
 */
public class MediaItem {
    private String mId = "";
    private String path;
    private String title;

    public MediaItem() {
    }

    public MediaItem(String path) {
        this.mId = path;
        this.path = path;
        this.title = new File(path).getName();
    }

    public String getmId() {
        return mId;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }
}
