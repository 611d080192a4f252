/*
 * Holds an optional album key and artist key that narrow the media store song query, and turns
 * them into the SQL selection used by PlayerService.startPlaying.
 */
package es.cylatro.android.app.ma.musicplayer;

import android.util.Log;

public class MediaFilter {
    public String artistKey;

    public String albumKey;

    public MediaFilter() {
        artistKey = null;
        albumKey = null;
    }

    public void reset() {
        artistKey = null;
        albumKey = null;
    }

    /**
     * The album key takes precedence over the artist key; single quotes are doubled so the key
     * fits inside a quoted SQL literal, and null means no selection.
     */
    public String getSqlFilter() {
        String s = null;
        try {
            if (null != albumKey) {
                String k = albumKey.replace("'", "''");

                s = new String("album_key = '" + k + "'");
            } else if (null != artistKey) {
                String k = artistKey.replace("'", "''");

                s = new String("artist_key = '" + k + "'");
            }
        } catch (Exception e) {
            Log.d("EDIT", "" + e);
        }

        return s;
    }

    @Override
    public MediaFilter clone() {
        MediaFilter f = new MediaFilter();

        if (null != artistKey) {
            f.artistKey = new String(artistKey);
        }
        if (null != albumKey) {
            f.albumKey = new String(albumKey);
        }

        return f;
    }
};
