/*
 * Plays songs from the device's media store in a bound service whose binder hands clients the
 * service instance itself. startPlaying queries the songs matching a MediaFilter, sorted by title,
 * builds a shuffled play order, places the cursor on the requested song and starts it. The
 * cursor's current row is the current song for every other method. Next, previous and the
 * completion listener move the cursor either through the shuffle array or in title order, then
 * call playCurrentSong, which builds a new media player for that row. The bIsPlaying and bPaused
 * flags drive pause, resume, seeking and getPlayerInfo.
 */
package es.cylatro.android.app.ma.musicplayer;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener {
    private Cursor songCursor;

    private MediaFilter mediaFilter;

    private boolean bShuffle;

    private MediaPlayer mediaPlayer;

    private PlayerInfo playerInfo;

    private boolean bPaused;

    /**
     * Stays true while paused; only stop, a failed play or reaching the end of the list clear it.
     */
    private boolean bIsPlaying;

    /**
     * Cursor row positions in play order; shuffleIndex is the slot of the current song.
     */
    private int[] shuffleArray;

    private int shuffleIndex;

    /**
     * Step for forward and rewind, set to 5000 ms in the constructor.
     */
    private int seekTime;

    public class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    };

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    public PlayerService() {
        songCursor = null;
        mediaFilter = null;
        // Shuffle is on by default.
        bShuffle = true;
        mediaPlayer = null;
        playerInfo = new PlayerInfo();
        bPaused = false;
        bIsPlaying = false;
        seekTime = 5000;
        shuffleIndex = 0;
        shuffleArray = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("PLAYER", "PlayerService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("PLAYER", "onStartCommand return sticky");

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        closeSongCursor();
        if (null != mediaPlayer) {
            // stop is called only on a player that was started or paused.
            if ((bIsPlaying) || (bPaused)) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        Log.i("PLAYER", "PlayerService onDestroy");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    public boolean startPlaying(MediaFilter mf, String currentSong) {
        closeSongCursor();

        String[] songProjection =
                {
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.SIZE, MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.ARTIST_KEY, MediaStore.Audio.AudioColumns.ALBUM_KEY,
                        MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.ALBUM
                };

        // A null selection from the filter returns every audio item on external storage; rows are
        // ordered by title key.
        songCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songProjection,
                mf.getSqlFilter(), null, MediaStore.Audio.AudioColumns.TITLE_KEY);

        // With a null cursor the shuffle array is not rebuilt, but moveToSong then returns false,
        // so the loop below is not reached.
        if (null != songCursor) {
            buildShuffleArray(songCursor.getCount());
        }

        if (moveToSong(currentSong)) {
            // Swaps the chosen row into slot 0 so shuffle starts there: with order [2,0,3,1] and
            // the song at row 3, slot 2 takes 2 and slot 0 takes 3, giving [3,0,2,1].
            for (int i = 0; i < shuffleArray.length; i++) {
                if (shuffleArray[i] == songCursor.getPosition()) {
                    shuffleArray[i] = shuffleArray[0];
                    shuffleArray[0] = songCursor.getPosition();
                    break;
                }
            }
            if (playCurrentSong()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans forward from the cursor's current position, comparing _ID as text and ignoring case;
     * if nothing matches, a null song included, it lands on the first row and returns false only
     * for an empty cursor.
     */
    public boolean moveToSong(String song) {
        if (null == songCursor) {
            return false;
        }

        while (songCursor.moveToNext()) {
            String s = songCursor.getString(songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

            if (s.equalsIgnoreCase(song)) {
                return true;
            }
        }

        // Go back to the first
        return songCursor.moveToFirst();
    }

    public boolean moveToNextSong() {
        if (null == songCursor) {
            return false;
        }

        // In shuffle mode the last slot is the end: there is no wrap, the cursor stays put and
        // false is returned; in title order, running off the end moves back onto the last row and
        // returns false.
        if ((bShuffle) && (null != shuffleArray)) {
            if (shuffleIndex < (shuffleArray.length - 1)) {
                shuffleIndex++;

                return songCursor.moveToPosition(shuffleArray[shuffleIndex]);
            }
        } else {
            if (songCursor.moveToNext()) {
                return true;
            }
            songCursor.moveToLast();
        }

        return false;
    }

    public boolean moveToPrevSong() {
        if (null == songCursor) {
            return false;
        }

        // Mirrors moveToNextSong: slot 0 or the first row is the start, with no wrap.
        if ((bShuffle) && (null != shuffleArray)) {
            if (shuffleIndex > 0) {
                shuffleIndex--;

                return songCursor.moveToPosition(shuffleArray[shuffleIndex]);
            }
        } else {
            if (songCursor.moveToPrevious()) {
                return true;
            }
            songCursor.moveToFirst();
        }

        return false;
    }

    public boolean playCurrentSong() {
        if (null == songCursor) {
            return false;
        }

        // Each song gets a new player, and the old one is released first.
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            playerInfo.songTitle =
                    songCursor.getString(songCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
            playerInfo.albumTitle =
                    songCursor.getString(songCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
            playerInfo.artistName =
                    songCursor.getString(songCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
            playerInfo.songDuration =
                    songCursor.getLong(songCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
            playerInfo.songCurrentPosition = 0;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(songCursor.getString(songCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));

            // prepare runs synchronously, so start follows only once the file is ready; on failure
            // the new player stays assigned, and pauseOrResume can retry it after a reset.
            mediaPlayer.prepare();
            mediaPlayer.start();
            bIsPlaying = true;
            bPaused = false;
        } catch (Exception e) {
            Log.e("PLAYER", "playCurrentSong EXCEPTION: " + e);
            bIsPlaying = false;
            bPaused = false;
            return false;
        }

        return true;
    }

    public PlayerInfo getPlayerInfo() {
        // Null until playCurrentSong has created a player.
        if (null == mediaPlayer) {
            return null;
        }
        playerInfo.isPlaying = bIsPlaying;
        if ((bPaused) || (bIsPlaying)) {
            playerInfo.songCurrentPosition = mediaPlayer.getCurrentPosition();
        } else {
            playerInfo.songCurrentPosition = 0;
        }
        playerInfo.isPaused = bPaused;

        // Returns a copy, so later updates here do not change what callers hold.
        return playerInfo.clone();
    }

    private void closeSongCursor() {
        if (null != songCursor) {
            songCursor.close();
            songCursor = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        Log.w("PLAYER", "onCompletion: " + bIsPlaying);

        // Only auto-advances while playing; at the end of the list, or when the next song fails to
        // start, bIsPlaying is cleared and playback stops.
        if (bIsPlaying) {
            // Try to play following song
            if (!moveToNextSong()) {
                bIsPlaying = false;
                return;
            }

            if (!playCurrentSong()) {
                bIsPlaying = false;
                return;
            }
        }
    }

    public void stop() {
        if (null == mediaPlayer) {
            return;
        }

        if ((bIsPlaying) || (bPaused)) {
            mediaPlayer.stop();
        }
        // reset returns the player to idle but keeps it, so pauseOrResume can restart the current
        // row.
        mediaPlayer.reset();
        bPaused = false;
        bIsPlaying = false;

    }

    public void nextSong() {
        if (moveToNextSong()) {
            playCurrentSong();
        }
    }

    public void prevSong() {
        if (moveToPrevSong()) {
            playCurrentSong();
        }
    }

    public void forward() {
        if (null == mediaPlayer) {
            return;
        }

        if (bIsPlaying) {
            // Example: at 12000 ms forward seeks to 17000 ms; because bIsPlaying stays true while
            // paused, seeking also works then.
            int seekPos = mediaPlayer.getCurrentPosition() + seekTime;
            mediaPlayer.seekTo(seekPos);
        }
    }

    public void rewind() {
        if (null == mediaPlayer) {
            return;
        }

        if (bIsPlaying) {
            int seekPos = mediaPlayer.getCurrentPosition() - seekTime;
            mediaPlayer.seekTo(seekPos);
        }
    }

    public void pauseOrResume() {
        if (null == mediaPlayer) {
            return;
        }
        Log.i("PLAYER", "Paused: " + bPaused + " Playing: " + bIsPlaying);
        // Neither playing nor paused, as after stop or the end of the list: the current cursor row
        // is reloaded and played from the start.
        if ((!bIsPlaying) && (!bPaused)) {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(songCursor.getString(songCursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                Log.e("PLAYER", "pauseOrResume EXCEPTION: " + e);
                return;
            }

            bPaused = false;
            bIsPlaying = true;
        } else if ((bIsPlaying) && (!bPaused)) {
            mediaPlayer.pause();
            bPaused = true;
        } else if (bPaused) {
            mediaPlayer.start();
            bPaused = false;
        }
    }

    public void pause() {
        if (null == mediaPlayer) {
            return;
        }
        Log.e("PLAYER", "Paused: " + bPaused + " Playing: " + bIsPlaying);
        if ((bIsPlaying) && (!bPaused)) {
            mediaPlayer.pause();
            bPaused = true;
        }

    }

    public void setShuffle(boolean s) {
        bShuffle = s;
    }

    /**
     * Fills positions 0 to count-1, then swaps each slot with a random slot anywhere in the array;
     * count 0 gives an empty array, and shuffleIndex is reset to the first slot.
     */
    public void buildShuffleArray(int count) {
        // Create array to indexes
        shuffleArray = new int[count];
        shuffleIndex = 0;

        // Initialize them
        for (int i = 0; i < shuffleArray.length; i++) {
            shuffleArray[i] = i;
        }

        // Shuffle them
        Random r = new Random();

        for (int i = 0; i < shuffleArray.length; i++) {
            int x = r.nextInt(shuffleArray.length);
            int h = shuffleArray[i];

            shuffleArray[i] = shuffleArray[x];
            shuffleArray[x] = h;
        }
    }
}
