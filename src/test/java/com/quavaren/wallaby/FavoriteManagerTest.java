/*
 * Builds two managers on one application context, one for feed items and one for schedule items
 * (the flag set true). It adds two favourites to each, out of order. Fresh managers with the same
 * keys are then built and checked for what they read back. Feed favourites must come back newest
 * first by their dd.MM.yyyy date, and schedule favourites must sort with the earlier start first.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Favourites of a feed and of a schedule outlive the app, newest story first and shows by their start. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteManagerTest {

    @Test
    public void favoritesAreKeptAcrossStartsInTheirOrder() {
        Context context = RuntimeEnvironment.getApplication();
        FavoriteManager news = new FavoriteManager(context, 91, false);
        news.addFavorite(new FeedItem("old", "Old", null, "dd.MM.yyyy", "01.01.2025", null, null, null, null, null));
        news.addFavorite(new FeedItem("new", "New", null, "dd.MM.yyyy", "13.01.2025", null, null, null, null, null));
        FavoriteManager shows = new FavoriteManager(context, 92, true);
        shows.addFavorite(new TimeItem("night", "Night", null, null, null, null, new Date(2000), new Date(3000)));
        shows.addFavorite(new TimeItem("morning", "Morning", null, null, null, null, new Date(1000), null));

        FavoriteManager newsAgain = new FavoriteManager(context, 91, false);
        assertEquals(List.of("new", "old"), newsAgain.getFavorites().stream().map(item -> item._id).toList());
        // The map's values have no guaranteed order, so they are copied and sorted by the items'
        // natural order (sort(null)). Morning starts at 1000 ms and Night at 2000 ms, so Morning
        // comes first even though it was added second.
        List<TimeItem> showsAgain = new ArrayList<>(new FavoriteManager(context, 92, true)._timeFavorites.values());
        showsAgain.sort(null);
        assertEquals(List.of("morning", "night"), showsAgain.stream().map(item -> item._id).toList());
        // Night's stop time of 3000 ms is read back intact; Morning was added with no stop time at
        // all.
        assertEquals(new Date(3000), showsAgain.get(1)._stopTime);
    }
}
