/*
 * Snapshot of the current song's metadata, position and play state, which PlayerService fills in
 * and hands out as a copy from getPlayerInfo.
 */
package es.cylatro.android.app.ma.musicplayer;

public class PlayerInfo {
    public String songTitle;

    public String artistName;

    public String albumTitle;

    /**
     * Both values are in milliseconds: the duration comes from the media store and the position
     * from the media player.
     */
    public long songDuration;

    public long songCurrentPosition;

    public boolean isPlaying;

    public boolean isPaused;

    public PlayerInfo() {
        songTitle = null;
        artistName = null;
        albumTitle = null;
        songDuration = 0;
        songCurrentPosition = 0;
        isPlaying = false;
        isPaused = false;
    }

    @Override
    public PlayerInfo clone() {
        PlayerInfo pi = new PlayerInfo();

        pi.songTitle = this.songTitle;
        pi.artistName = this.artistName;
        pi.albumTitle = this.albumTitle;
        pi.songDuration = this.songDuration;
        pi.songCurrentPosition = this.songCurrentPosition;
        pi.isPlaying = this.isPlaying;
        pi.isPaused = this.isPaused;

        return pi;
    }
}
