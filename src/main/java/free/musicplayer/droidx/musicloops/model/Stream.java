package free.musicplayer.droidx.musicloops.model;

/**
 * Named URL entry. Both values come from the constructor and can be replaced through the setters.
 */
public class Stream {

    private String Name;
    private String URL;

    @SuppressWarnings("unused")
    public Stream(String Name, String URL) {
        this.Name = Name;
        this.URL = URL;
    }

    public String getName() {
        return Name;
    }

    public String getURL() {
        return URL;
    }

    @SuppressWarnings("unused")
    public void setName(String name) {
        Name = name;
    }

    @SuppressWarnings("unused")
    public void setURL(String URL) {
        this.URL = URL;
    }
}
