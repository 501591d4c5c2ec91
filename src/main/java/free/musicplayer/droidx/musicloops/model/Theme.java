package free.musicplayer.droidx.musicloops.model;

/**
 * One colour theme offered on the settings screen: a name, an optional subtitle (null when not
 * set), the id stored under Constant.ACTIVE_THEME and the preview drawable.
 */
public class Theme {

    private String name;
    private String subtitle;
    private int id;
    private int drawable;

    public int getDrawable() {
        return drawable;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
