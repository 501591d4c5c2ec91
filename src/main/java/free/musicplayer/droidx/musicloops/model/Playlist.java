/*
 * Holds a playlist's id, name and song count. The id is set only by the constructor; name stays
 * null and the count 0 until their setters run.
 */
package free.musicplayer.droidx.musicloops.model;

public class Playlist {

    long id;
    String name;
    int numberOfSongs;

    @SuppressWarnings("unused")
    public Playlist(long id) {

        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }

    @SuppressWarnings("unused")
    public void setName(String name) {
        this.name = name;
    }

    @SuppressWarnings("unused")
    public void setNumberOfSongs(int numberOfSongs) {
        this.numberOfSongs = numberOfSongs;
    }
}
