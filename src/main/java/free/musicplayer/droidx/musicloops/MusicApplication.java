/*
 * Holds app-wide state for the life of the process: the bound playback service and the active
 * theme, font, language and sort type. onCreate starts and binds MusicLoopService, then loads the
 * four settings from the shared preferences file, using defaults on a first run. The service field
 * stays null until the connection callback runs, and that callback posts INIT_SERVICE on the
 * EventBus. The setters change only memory; saving is left to callers, as the sort dialog does.
 */
package free.musicplayer.droidx.musicloops;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.repositories.Constant;

import org.greenrobot.eventbus.EventBus;

public class MusicApplication extends Application {

    private MusicLoopService musicSrv;
    private Intent playIntent;
    private int activeTheme;
    private String activeLanguage;
    private int activeSortType;
    private int activeFont;

    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on MusicLoopService returning its MusicBinder from the bind.
            MusicLoopService.MusicBinder binder = (MusicLoopService.MusicBinder) service;
            musicSrv = binder.getService();
            EventBus.getDefault().post(new MessageEvent(MusicLoopService.INIT_SERVICE));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public int getActiveFont() {
        return activeFont;
    }

    public String getActiveLanguage() {
        return activeLanguage;
    }

    public int getActiveTheme() {
        return activeTheme;
    }

    public MusicLoopService getMusicSrv() {
        return musicSrv;
    }

    public int getSortType() {
        return activeSortType;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        playIntent = new Intent(this, MusicLoopService.class);
        // Binding creates the service, and startService keeps it running on its own, not only
        // while something is bound.
        bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        startService(playIntent);

        final SharedPreferences preferences = getApplicationContext().getSharedPreferences(Constant.SHARED_PREF, MODE_PRIVATE);

        // Defaults apply when a key is absent: THEME_1, FONT_DEFAULT, English and title ascending.
        setAppTheme(preferences.getInt(Constant.ACTIVE_THEME, Constant.THEME_1));
        setFont(preferences.getInt(Constant.ACTIVE_FONT, Constant.FONT_DEFAULT));
        setLanguage(preferences.getString(Constant.ACTIVE_LANGUAGE, Constant.LANGUAGE_ENGLISH));
        setSortType(preferences.getInt(Constant.ACTIVE_SORT_TYPE, Constant.TITLE_ASC));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    public void setAppTheme(int activeTheme) {
        this.activeTheme = activeTheme;
    }

    public void setFont(int activeFont) {
        this.activeFont = activeFont;
    }

    public void setLanguage(String activeLanguage) {
        this.activeLanguage = activeLanguage;
    }

    public void setSortType(int activeSortType) {
        this.activeSortType = activeSortType;
    }
}
