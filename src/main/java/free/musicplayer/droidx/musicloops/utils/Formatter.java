package free.musicplayer.droidx.musicloops.utils;

import java.util.List;
import java.util.Locale;

/**
 * Turns times, counts and id lists into the strings the screens show or pass on.
 */
public class Formatter {

    /**
     * m:ss below one hour, h:mm:ss from one hour on: 180000 gives "3:00", 3723000 gives "1:02:03".
     */
    public static String formatTimeFromMillis(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * "1 song", "12 songs".
     */
    public static String formatSongsCount(int count) {
        return count + (count == 1 ? " song" : " songs");
    }

    /**
     * The ids joined by the separator, e.g. "3,7".
     */
    public static String join(List<Long> ids, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(ids.get(i));
        }
        return builder.toString();
    }
}
