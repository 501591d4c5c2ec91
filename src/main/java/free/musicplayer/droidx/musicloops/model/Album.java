/*
 * Holds one album's id, title, artist, artwork Uri, year and track count, read through getters and
 * changed through setters. The id is fixed at construction; no setter changes it.
 */
package free.musicplayer.droidx.musicloops.model;

import android.net.Uri;

public class Album {

    private String title;
    private String artist;
    private Uri thumbnail;
    private String year;
    /**
     * Neither constructor sets this, so it stays 0 until setTrackCount is called.
     */
    private int trackCount;
    private long albumId;

    /**
     * Only the id is set; title, artist, thumbnail and year stay null.
     */
    public Album(long albumId) {
        this.albumId = albumId;
    }

    /**
     * Argument order differs from field order: thumbnail comes before artist, and year is last.
     */
    public Album(long albumId, String title, Uri thumbnail, String artist, String year) {
        this.thumbnail = thumbnail;
        this.title = title;
        this.albumId = albumId;
        this.artist = artist;
        this.year = year;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    public Uri getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public String getYear() {
        return year;
    }

    @SuppressWarnings("unused")
    public void setArtist(String artist) {
        this.artist = artist;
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
    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    @SuppressWarnings("unused")
    public void setYear(String year) {
        this.year = year;
    }
}
