/*
 * Holds an artist's name, tags, related ids, thumbnail file name, track count and id. Fields are
 * package-private, so classes in this package can read and write them directly as well as through
 * the accessors.
 */
package free.musicplayer.droidx.musicloops.model;

import java.util.List;

public class Artist {

    String artist;
    /**
     * Neither constructor sets the tag or related-id lists, so their getters return null until the
     * setters run.
     */
    List<String> artistTags;
    List<Long> relatedIDs;
    String thumbFileName;
    int trackCount;
    long artistId;

    /**
     * Leaves every field at its default, including artistId at 0.
     */
    public Artist() {
    }

    public Artist(long artistId) {
        this.artistId = artistId;
    }

    public String getArtist() {
        return artist;
    }

    public long getArtistId() {
        return artistId;
    }

    public List<String> getArtistTags() {
        return artistTags;
    }

    public List<Long> getRelatedIDs() {
        return relatedIDs;
    }

    public String getThumbFileName() {
        return thumbFileName;
    }

    public int getTrackCount() {
        return trackCount;
    }

    @SuppressWarnings("unused")
    public void setArtist(String artist) {
        this.artist = artist;
    }

    @SuppressWarnings("unused")
    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    @SuppressWarnings("unused")
    public void setArtistTags(List<String> artistTags) {
        this.artistTags = artistTags;
    }

    @SuppressWarnings("unused")
    public void setRelatedIDs(List<Long> relatedIDs) {
        this.relatedIDs = relatedIDs;
    }

    @SuppressWarnings("unused")
    public void setThumbFileName(String thumbFileName) {
        this.thumbFileName = thumbFileName;
    }

    @SuppressWarnings("unused")
    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }
}
