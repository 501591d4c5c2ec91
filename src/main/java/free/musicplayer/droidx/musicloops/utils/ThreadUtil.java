package free.musicplayer.droidx.musicloops.utils;

/**
 * Thread helpers.
 */
public class ThreadUtil {

    /**
     * Sleeps for the given time; an interruption just ends the sleep early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
