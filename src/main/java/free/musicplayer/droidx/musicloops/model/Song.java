/*
 * Describes one track: media id, title, artist, album id, artwork Uri, file path, duration, loop
 * count, and for streams a uri string with the isStream flag. TracksFragment matches songs across
 * lists and the player queue by getId. Values are filled by a constructor or by the setters.
 */
package free.musicplayer.droidx.musicloops.model;

import android.net.Uri;

import java.io.File;

public class Song {

    private int duration;
    private long id;
    private Uri thumbnail;
    private String title;
    private String artist;
    private long albumId ;
    /**
     * Starts at -1 under every constructor, so a count of 0 is only present after setLoopCount(0).
     */
    private int loopCount = -1 ;
    private String trackPath;
    private String uri;
    private boolean isStream = false ;

    /**
     * Only this constructor sets artist to an empty string; Song(long) leaves it null.
     */
    public Song() {
        artist = "";
    }

    @SuppressWarnings("unused")
    public Song(long id) {

        this.id = id;
    }

    /**
     * Duration, uri and the stream flag are not set here, so duration stays 0 and isStream false.
     */
    public Song(long id, String title, String artist, Uri thumbnail, long albumId, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.thumbnail = thumbnail;
        this.albumId = albumId;
        this.trackPath = path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * Builds a new File from trackPath on each call; trackPath is set only by the six-argument
     * constructor or setTrackPath, and new File throws NullPointerException when it is null.
     */
    public File getSongFile(){
        return new File(this.trackPath) ;
    }

    public Uri getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public boolean isStream() {
        return isStream;
    }

    @SuppressWarnings("unused")
    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    @SuppressWarnings("unused")
    public void setArtist(String artist) {
        this.artist = artist;
    }

    @SuppressWarnings("unused")
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @SuppressWarnings("unused")
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @SuppressWarnings("unused")
    public void setStream(boolean stream) {
        isStream = stream;
    }

    @SuppressWarnings("unused")
    public void setThumbnail(Uri thumbnail) {
        this.thumbnail = thumbnail;
    }

    @SuppressWarnings("unused")
    public void setTitle(String title) {
        this.title = title;
    }

    @SuppressWarnings("unused")
    public void setTrackPath(String trackPath) {
        this.trackPath = trackPath;
    }

    @SuppressWarnings("unused")
    public void setUri(String uri) {
        this.uri = uri;
    }
}
