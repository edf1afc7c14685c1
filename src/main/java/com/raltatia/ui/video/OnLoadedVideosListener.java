package com.raltatia.ui.video;

import com.raltatia.ui.model.Video;

import java.util.List;

/**
 * A page of videos has arrived and was parsed.
 */
public interface OnLoadedVideosListener {

    void onLoaded(List<Video> videos);
}
