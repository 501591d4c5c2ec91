package free.musicplayer.droidx.musicloops.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import free.musicplayer.droidx.musicloops.MusicLoopService;

/**
 * Turns media button presses (headset and remote keys) into MusicLoopService actions. It gets
 * them as a broadcast and from the service's media session callback.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * Starts MusicLoopService with the action matching the key, on the key's ACTION_DOWN only.
     * Returns true when the intent was such a key press, false for anything else.
     */
    public static boolean handleIntent(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return false;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                action = MusicLoopService.ACTION_TOGGLE_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = MusicLoopService.ACTION_PLAY_TRACK;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = MusicLoopService.ACTION_PAUSE_TRACK;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = MusicLoopService.ACTION_SKIP;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = MusicLoopService.ACTION_PREVIOUS;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = MusicLoopService.ACTION_STOP;
                break;
            default:
                return false;
        }

        Intent serviceIntent = new Intent(context, MusicLoopService.class);
        serviceIntent.setAction(action);
        context.startService(serviceIntent);
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }
}
