/*
 * String posted on the EventBus; subscribers branch by comparing it with constants.
 */
package free.musicplayer.droidx.musicloops.model;

public class MessageEvent {

    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
