package free.musicplayer.droidx.musicloops.utils;

import android.content.Context;
import android.content.res.Configuration;

import free.musicplayer.droidx.musicloops.repositories.Constant;

import java.util.Locale;

/**
 * Puts a context in the language chosen in the settings; activities wrap their base context with it.
 */
public class LanguageHelper {

    /**
     * Returns the context in the stored language, or in defaultLanguage when none is stored.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        String language = context.getSharedPreferences(Constant.SHARED_PREF, Context.MODE_PRIVATE)
                .getString(Constant.ACTIVE_LANGUAGE, defaultLanguage);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
