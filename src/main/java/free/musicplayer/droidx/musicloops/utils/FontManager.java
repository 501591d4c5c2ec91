package free.musicplayer.droidx.musicloops.utils;

import android.content.Context;
import android.graphics.Typeface;

import free.musicplayer.droidx.musicloops.repositories.Constant;

/**
 * Gives the typeface of a font setting from the fonts in the assets folder.
 */
public class FontManager {

    /**
     * Null for FONT_DEFAULT or an unknown value, so callers keep the layout's fonts.
     */
    public static Typeface getTypeface(Context context, int font) {
        switch (font) {
            case Constant.FONT_UBUNTU:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Regular.ttf");
            case Constant.FONT_CAVIARDREAMS:
                return Typeface.createFromAsset(context.getAssets(), "fonts/CaviarDreams.ttf");
            case Constant.FONT_AAARGH:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Aaargh.ttf");
            case Constant.FONT_QUICKSAND:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Quicksand-Regular.ttf");
            default:
                return null;
        }
    }
}
