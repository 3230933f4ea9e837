/*
 * Maps the integer "file_type" setting to a FileType once, at construction, and builds the RSS
 * content fragment as a VideoRssFeedFragment that receives this feature; the rest of the feed's
 * behaviour comes from RssFeed.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.VideoRssFeedFragment;

import java.util.List;

/**
 * A video feed: an RSS feed (content_type 2) whose media items are videos, played as files or as YouTube videos
 * ("file_type": 0 files, 1 YouTube links, 2 YouTube ids).
 */
@SuppressLint("ParcelCreator")
public class VideoRssFeed extends RssFeed {

    public enum FileType {
        NORMAL, YOUTUBE, YOUTUBE_JSON
    }

    public final FileType _fileType;

    public VideoRssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                        String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                        JsonObject settings) {
        super(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        final int fileType = getSettingInt(_settings, "file_type");
        // Only 1 and 2 pick a YouTube type; any other value, such as 0 or 7, gives NORMAL.
        _fileType = fileType == 1 ? FileType.YOUTUBE : fileType == 2 ? FileType.YOUTUBE_JSON : FileType.NORMAL;
    }

    public final FileType getFileType() {
        return _fileType;
    }

    @Override
    public Fragment createContentFragment(boolean isInScroller) {
        final Fragment fragment = new VideoRssFeedFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        // Tells the fragment whether it is laid out inside a scrolling container.
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }
}
