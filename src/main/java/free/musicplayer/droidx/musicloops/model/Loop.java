/*
 * Records a loop count for a song together with its album id; no constructor takes these, so all
 * three start at 0 until their setters run.
 */
package free.musicplayer.droidx.musicloops.model;

public class Loop {

    @SuppressWarnings("unused")
    private long albumId;

    @SuppressWarnings("unused")
    private long songId;

    @SuppressWarnings("unused")
    private int loopCount;

    public long getAlbumId() {
        return albumId;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public long getSongId() {
        return songId;
    }

    @SuppressWarnings("unused")
    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    @SuppressWarnings("unused")
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @SuppressWarnings("unused")
    public void setSongId(long songId) {
        this.songId = songId;
    }
}
