package free.musicplayer.droidx.musicloops.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Walks a view tree and sets one typeface, and optionally one text colour, on every TextView.
 */
public class FontChangeCrawler {

    private Typeface typeface;
    private Integer color;

    public FontChangeCrawler(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Once set, replaceFonts also gives every TextView this text colour.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void replaceFonts(ViewGroup viewTree) {
        for (int i = 0; i < viewTree.getChildCount(); i++) {
            View child = viewTree.getChildAt(i);
            if (child instanceof ViewGroup) {
                replaceFonts((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setTypeface(typeface);
                if (color != null) {
                    textView.setTextColor(color);
                }
            }
        }
    }
}
