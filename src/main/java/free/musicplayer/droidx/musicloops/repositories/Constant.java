/*
 * Gathers the shared-preference file name and its keys, string tags, language codes, and integer
 * codes for sorting, playlist states, fonts and themes in one uninstantiated-by-use holder.
 * getThemes turns the four theme codes into Theme objects with a name, drawable and id, for
 * listing the choices. The values here are only definitions; nothing in this class reads them
 * back.
 */
package free.musicplayer.droidx.musicloops.repositories;

import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.model.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that will hold ids I need
 *
 */
public final class Constant {

    public static final String SHARED_PREF = "LoopLoop";
    public static final String ACTIVE_LANGUAGE = "Language";
    /**
     * The active theme is stored under the preference key "Filter", so changing this string makes
     * a previously saved theme unreadable.
     */
    public static final String ACTIVE_THEME = "Filter";
    public static final String ACTIVE_FONT = "Font";
    public static final String ACTIVE_SORT_TYPE = "Sort";

    public static final String PLAYLIST_MODIFIED = "changeInPlaylist";
    public static final String SORTING_CHANGED = "sort_type_changed";
    public static final String REMOVE_FROM_PLAYLIST = "REMOVE_PLAYLIST_SONG";
    /**
     * A long sentinel of -1.
     */
    public static final long NO_PLAYLIST_CREATED = -1;

    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_RUSSIAN = "ru";
    public static final String LANGUAGE_SPANISH = "es";
    public static final String LANGUAGE_PORTUGUESE = "pt";

    /**
     * Sort codes run 1 to 3.
     */
    public static final int TITLE_ASC = 1;
    public static final int TITLE_DESC = 2;
    public static final int DATE_RECENT = 3;

    public static final int PLAYLIST_UPDATED = 100;
    public static final int PLAYLIST_QUEUED = 101;
    public static final int LOOP_QUEUED = 102;

    /**
     * FONT_DEFAULT is 99, outside the 1 to 4 range of the named fonts, so it cannot clash with
     * them.
     */
    public static final int FONT_DEFAULT = 99;
    public static final int FONT_UBUNTU = 1;
    public static final int FONT_CAVIARDREAMS = 2;
    public static final int FONT_AAARGH = 3;
    public static final int FONT_QUICKSAND = 4;

    public static final int THEME_1 = 1;
    public static final int THEME_2 = 2;
    public static final int THEME_3 = 3;
    public static final int THEME_4 = 4;

    /**
     * Builds a fresh list on each call in display order Default, Midnight Dark, Selena, Olive,
     * which is ids 1, 4, 2, 3; list index 1 therefore holds THEME_4, so callers must match themes
     * by getId rather than by position. Only Midnight Dark gets a subtitle.
     */
    public static List<Theme> getThemes() {
        List<Theme> themes = new ArrayList<>();

        Theme theme = new Theme();
        theme.setName("Default");
        theme.setId(THEME_1);
        theme.setDrawable(R.drawable.theme_1_default);
        themes.add(theme);

        theme = new Theme();
        theme.setName("Midnight Dark");
        theme.setSubtitle("(High Performance)");
        theme.setId(THEME_4);
        theme.setDrawable(R.drawable.theme_4_black);
        themes.add(theme);

        theme = new Theme();
        theme.setName("Selena");
        theme.setId(THEME_2);
        theme.setDrawable(R.drawable.theme_2_selena);
        themes.add(theme);

        theme = new Theme();
        theme.setName("Olive");
        theme.setId(THEME_3);
        theme.setDrawable(R.drawable.theme_3_olive);
        themes.add(theme);
        return themes;
    }
}
