package com.quavaren.wallaby.auto;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

/**
 * The parameters of a voice search ("play X on ..."), built from the query and the extras that
 * onPlayFromSearch / onPrepareFromSearch receive. The extras follow Android's play-from-search
 * contract: MediaStore.EXTRA_MEDIA_FOCUS names what the query is about (anything, a genre, an
 * artist, an album, a song or a playlist) and EXTRA_MEDIA_GENRE / ARTIST / ALBUM / TITLE / PLAYLIST
 * hold the recognised parts. A search without a focus, or whose focus lacks the extra that it needs,
 * is unstructured: only the query text is known.
 */
public class VoiceSearchParams {
    private static final String TAG = "VoiceSearchParams";

    /** EXTRA_MEDIA_FOCUS for "play some music": no particular item asked for. */
    static final String FOCUS_ANY = "vnd.android.cursor.item/*";

    public final String query;
    public final boolean isAny;
    public final boolean isUnstructured;
    public final boolean isGenreFocus;
    public final boolean isArtistFocus;
    public final boolean isAlbumFocus;
    public final boolean isSongFocus;
    public final boolean isPlaylistFocus;
    public final String genre;
    public final String artist;
    public final String album;
    public final String song;
    public final String playlist;

    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query == null ? "" : query.trim();

        String focus = extras != null ? extras.getString(MediaStore.EXTRA_MEDIA_FOCUS) : null;
        String genreExtra = extras != null ? extras.getString(MediaStore.EXTRA_MEDIA_GENRE) : null;
        String artistExtra = extras != null ? extras.getString(MediaStore.EXTRA_MEDIA_ARTIST) : null;
        String albumExtra = extras != null ? extras.getString(MediaStore.EXTRA_MEDIA_ALBUM) : null;
        String titleExtra = extras != null ? extras.getString(MediaStore.EXTRA_MEDIA_TITLE) : null;
        String playlistExtra = extras != null ? extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST) : null;

        boolean any = false;
        boolean genreFocus = false;
        boolean artistFocus = false;
        boolean albumFocus = false;
        boolean songFocus = false;
        boolean playlistFocus = false;

        if (TextUtils.isEmpty(this.query) || FOCUS_ANY.equals(focus)) {
            // "Play music" with nothing named: play whatever fits
            any = true;
        } else if (focus != null) {
            switch (focus) {
                case MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE:
                    // The genre extra is optional: the query then is the genre
                    genreFocus = true;
                    if (TextUtils.isEmpty(genreExtra)) {
                        genreExtra = this.query;
                    }
                    break;
                case MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE:
                    artistFocus = !TextUtils.isEmpty(artistExtra);
                    break;
                case MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE:
                    albumFocus = !TextUtils.isEmpty(albumExtra);
                    break;
                case MediaStore.Audio.Media.ENTRY_CONTENT_TYPE:
                    songFocus = !TextUtils.isEmpty(titleExtra);
                    break;
                case MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE:
                    playlistFocus = !TextUtils.isEmpty(playlistExtra);
                    break;
                default:
                    Log.d(TAG, "Unknown search focus " + focus + ", using the query as it is");
                    break;
            }
        }

        isAny = any;
        isGenreFocus = genreFocus;
        isArtistFocus = artistFocus;
        isAlbumFocus = albumFocus;
        isSongFocus = songFocus;
        isPlaylistFocus = playlistFocus;
        isUnstructured = !any && !genreFocus && !artistFocus && !albumFocus && !songFocus && !playlistFocus;

        genre = genreExtra;
        artist = artistExtra;
        album = albumExtra;
        song = titleExtra;
        playlist = playlistExtra;
    }

    @Override
    public String toString() {
        return "query=" + query
                + " isAny=" + isAny
                + " isUnstructured=" + isUnstructured
                + " isGenreFocus=" + isGenreFocus
                + " isArtistFocus=" + isArtistFocus
                + " isAlbumFocus=" + isAlbumFocus
                + " isSongFocus=" + isSongFocus
                + " isPlaylistFocus=" + isPlaylistFocus
                + " genre=" + genre
                + " artist=" + artist
                + " album=" + album
                + " song=" + song
                + " playlist=" + playlist;
    }
}
