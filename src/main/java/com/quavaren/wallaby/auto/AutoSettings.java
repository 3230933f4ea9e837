package com.quavaren.wallaby.auto;

import java.util.List;

/**
 * Android Auto browse-tree settings, the "auto" object of the config's settings (Gson, BenNamingStrategy:
 * _showStreams is "show_streams"). show_podcasts_mode: "automatic" (every podcast not excluded from Auto),
 * "custom" (the podcast_menu_items) or anything else for none.
 */
public class AutoSettings {
    public boolean _showStreams;
    public boolean _streamsGrid;
    public boolean _showStreamImages;
    public String _streamMenuName;
    public String _showPodcastsMode;
    public boolean _podcastsGrid;
    public boolean _showPodcastImages;
    public String _podcastMenuName;
    public List<PodcastMenuItem> _podcastMenuItems;

    public boolean isShowStreams() {
        return _showStreams;
    }

    public boolean isStreamsGrid() {
        return _streamsGrid;
    }

    public boolean isShowStreamImages() {
        return _showStreamImages;
    }

    public String getStreamMenuName() {
        return _streamMenuName;
    }

    public String getShowPodcastsMode() {
        return _showPodcastsMode;
    }

    public boolean isPodcastsGrid() {
        return _podcastsGrid;
    }

    public boolean isShowPodcastImages() {
        return _showPodcastImages;
    }

    public String getPodcastMenuName() {
        return _podcastMenuName;
    }

    public List<PodcastMenuItem> getPodcastMenuItems() {
        return _podcastMenuItems;
    }

    /** A podcast (type "podcast", feature_id of its AudioRssFeed) or a sub menu (type "menu", name, podcast_menu_items). */
    public static class PodcastMenuItem {
        public String _type;
        public int _featureId;
        public String _name;
        public List<PodcastMenuItem> _podcastMenuItems;

        public String getType() {
            return _type;
        }

        public int getFeatureId() {
            return _featureId;
        }

        public String getName() {
            return _name;
        }

        public List<PodcastMenuItem> getPodcastMenuItems() {
            return _podcastMenuItems;
        }
    }
}
