/*
 * Pairs a stream's display name with its URL string, both given to the constructor and replaceable
 * through setName and setURL.
 */
package free.musicplayer.droidx.musicloops.model;

public class Stream {

    private String name;
    private String url;

    @SuppressWarnings("unused")
    public Stream(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getURL() {
        return url;
    }

    @SuppressWarnings("unused")
    public void setName(String name) {
        this.name = name;
    }

    @SuppressWarnings("unused")
    public void setURL(String url) {
        this.url = url;
    }
}
