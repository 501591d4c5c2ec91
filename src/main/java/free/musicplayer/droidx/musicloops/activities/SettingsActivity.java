/*
 * Lets the user choose a colour theme, a font and a language, and lists blacklisted tracks so one
 * can be made visible again. onCreate builds the three pickers, then fills the hidden list from a
 * MusicRepository that stays open until onDestroy. Each picker writes its choice to preferences
 * and to MusicApplication. Theme and font choices then call setupTheme to restyle this screen in
 * place, while a language choice restarts the app. EventBus is registered only between onResume
 * and onPause; while registered, a TRACK_VISIBLE message refreshes the repository's blacklist and
 * reloads the list.
 */
package free.musicplayer.droidx.musicloops.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import free.musicplayer.droidx.musicloops.DividerItemDecoration;
import free.musicplayer.droidx.musicloops.MainActivity;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.adapter.TrackListAdapter;
import free.musicplayer.droidx.musicloops.fragments.BlacklistBottomSheetFragment;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.model.Theme;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings screen: theme, font and language, each stored under its Constant key in
 * Constant.SHARED_PREF and set on MusicApplication at once; and the hidden tracks, one of which a
 * tap brings back through BlacklistBottomSheetFragment. A new language reopens the app at
 * MainActivity so every screen is made again in it.
 */
public class SettingsActivity extends AppCompatActivity implements TrackListAdapter.TrackRowClickListener {

    private RecyclerView hiddenRecyclerView;
    private TrackListAdapter hiddenAdapter;
    private TextView noHiddenLayout;
    private MusicRepository musicRepository;
    /**
     * onRowClicked reads tracks from this list by position, so it must match the adapter's rows;
     * loadHiddenTracks passes each new list to both.
     */
    private List<Song> hiddenTracks = new ArrayList<>();
    /**
     * Assigned in onCreate before any picker listener can fire, since all three listeners write
     * through it.
     */
    private SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the wrapped context decides which language's resources this
        // screen loads; a language chosen later reaches it only when the activity is made again.
        super.attachBaseContext(LanguageHelper.onAttach(newBase, Constant.LANGUAGE_ENGLISH));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The file is private to the app; the theme, font and language keys written below live
        // here.
        preferences = getSharedPreferences(Constant.SHARED_PREF, MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The non-null action bar comes from setSupportActionBar on the line above; its up arrow
        // arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // All three pickers are built before the hidden list, and each sets its stored value
        // before adding its listener.
        initThemes();
        initFonts();
        initLanguages();

        musicRepository = new MusicRepository();
        // Stays open until onDestroy; loadHiddenTracks and onMessageEvent both query it in
        // between.
        musicRepository.open(this);

        hiddenRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_hidden);
        hiddenRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        hiddenRecyclerView.setLayoutManager(layoutManager);
        hiddenRecyclerView.setNestedScrollingEnabled(false);
        // The adapter starts on the still-empty field list, which loadHiddenTracks replaces at the
        // end of onCreate.
        hiddenAdapter = new TrackListAdapter(this, hiddenTracks);
        // Hidden rows have no setting icon; a tap on the row offers to bring the track back.
        hiddenAdapter.setSettingVisibility(View.GONE);
        // Rows take the font that is active when the screen opens.
        hiddenAdapter.setActiveFont(((MusicApplication) getApplication()).getActiveFont());
        hiddenAdapter.setOnTrackRowClickListener(this);
        hiddenRecyclerView.setAdapter(hiddenAdapter);
        noHiddenLayout = (TextView) findViewById(R.id.no_hidden_layout);

        // Must come after the adapter and noHiddenLayout are assigned, as it uses both.
        loadHiddenTracks();
    }

    @Override
    protected void onDestroy() {
        // Closes the repository opened in onCreate.
        musicRepository.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like back, returning to whichever screen opened this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * "TRACK_VISIBLE" comes from BlacklistBottomSheetFragment's Yes: the blacklist is read again
     * before the hidden tracks are reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Any other message on the bus is ignored here.
        if (event.message.equals(MusicLoopService.TRACK_VISIBLE)) {
            // The blacklist is refreshed before loadHiddenTracks queries the repository, so the
            // reload sees the change.
            musicRepository.refreshBlacklist();
            loadHiddenTracks();
        }
    }

    @Override
    protected void onPause() {
        // Paired with the register in onResume, so bus events reach this screen only while it is
        // resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws if an object registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Re-applied on every resume, so the status bar and fonts match the current choices when
        // the user returns here.
        setupTheme();
    }

    @Override
    public void onRowClicked(View view, int position) {
        // The position indexes hiddenTracks, and only the track's id is handed to the sheet.
        BlacklistBottomSheetFragment bottomSheetFragment = BlacklistBottomSheetFragment.getNewInstance(hiddenTracks.get(position).getId());
        bottomSheetFragment.show(getSupportFragmentManager(), "Blacklist");
    }

    @Override
    public void onRowLongClicked(View view, int position) {
    }

    /**
     * One row per theme of Constant.getThemes(); a tap stores and applies the theme's id, which is
     * not its position in the list.
     */
    private void initThemes() {
        RecyclerView themesView = (RecyclerView) findViewById(R.id.recycler_view_themes);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        themesView.setLayoutManager(layoutManager);
        themesView.setNestedScrollingEnabled(false);
        // Each row reads its theme from this list; the adapter keeps the list it is given.
        themesView.setAdapter(new ThemeAdapter(Constant.getThemes()));
    }

    /**
     * The stored font is checked before the listener is set, so checking it stores nothing.
     */
    private void initFonts() {
        RadioGroup fontGroup = (RadioGroup) findViewById(R.id.font_group);
        // Any stored value not matched below, including FONT_DEFAULT, checks the default radio.
        switch (((MusicApplication) getApplication()).getActiveFont()) {
            case Constant.FONT_UBUNTU:
                fontGroup.check(R.id.radio_font_ubuntu);
                break;
            case Constant.FONT_CAVIARDREAMS:
                fontGroup.check(R.id.radio_font_caviar_dreams);
                break;
            case Constant.FONT_AAARGH:
                fontGroup.check(R.id.radio_font_aaargh);
                break;
            case Constant.FONT_QUICKSAND:
                fontGroup.check(R.id.radio_font_quicksand);
                break;
            default:
                fontGroup.check(R.id.radio_font_default);
                break;
        }

        // A later check, whether by a tap or from code, fires this listener.
        fontGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int font;
                switch (checkedId) {
                    case R.id.radio_font_ubuntu:
                        font = Constant.FONT_UBUNTU;
                        break;
                    case R.id.radio_font_caviar_dreams:
                        font = Constant.FONT_CAVIARDREAMS;
                        break;
                    case R.id.radio_font_aaargh:
                        font = Constant.FONT_AAARGH;
                        break;
                    case R.id.radio_font_quicksand:
                        font = Constant.FONT_QUICKSAND;
                        break;
                    default:
                        font = Constant.FONT_DEFAULT;
                        break;
                }
                // apply writes in the background; the MusicApplication setter on the next line
                // makes the font take effect now, without waiting for that write.
                preferences.edit().putInt(Constant.ACTIVE_FONT, font).apply();
                ((MusicApplication) getApplication()).setFont(font);
                // Re-crawls this screen's views with the new typeface.
                setupTheme();
            }
        });
    }

    /**
     * The stored language is checked before the listener is set, so checking it does not reopen
     * the app.
     */
    private void initLanguages() {
        RadioGroup languageGroup = (RadioGroup) findViewById(R.id.language_group);
        String activeLanguage = ((MusicApplication) getApplication()).getActiveLanguage();
        // Calling equals on the constant lets a null active language fall through to English
        // instead of throwing.
        if (Constant.LANGUAGE_RUSSIAN.equals(activeLanguage)) {
            languageGroup.check(R.id.radio_lang_ru);
        } else if (Constant.LANGUAGE_SPANISH.equals(activeLanguage)) {
            languageGroup.check(R.id.radio_lang_es);
        } else if (Constant.LANGUAGE_PORTUGUESE.equals(activeLanguage)) {
            languageGroup.check(R.id.radio_lang_pt);
        } else {
            languageGroup.check(R.id.radio_lang_en);
        }

        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String language;
                switch (checkedId) {
                    case R.id.radio_lang_ru:
                        language = Constant.LANGUAGE_RUSSIAN;
                        break;
                    case R.id.radio_lang_es:
                        language = Constant.LANGUAGE_SPANISH;
                        break;
                    case R.id.radio_lang_pt:
                        language = Constant.LANGUAGE_PORTUGUESE;
                        break;
                    default:
                        language = Constant.LANGUAGE_ENGLISH;
                        break;
                }
                // Stored first, so the language is saved before the restart below happens.
                preferences.edit().putString(Constant.ACTIVE_LANGUAGE, language).apply();
                ((MusicApplication) getApplication()).setLanguage(language);

                // Screens take their language in attachBaseContext, so the open ones are made
                // again: the task is cleared and restarted at MainActivity.
                startActivity(new Intent(SettingsActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                // Ends this screen as well; the new task begins at MainActivity.
                finish();
            }
        });
    }

    private void loadHiddenTracks() {
        // A new list is assigned on each call rather than refilling the old one; swap passes it to
        // the adapter.
        hiddenTracks = musicRepository.findAllBlacklisted(this);
        hiddenAdapter.swap(hiddenTracks);
        // The empty message shows only when no tracks are hidden; for example, 0 tracks makes it
        // VISIBLE and 3 make it GONE.
        noHiddenLayout.setVisibility(hiddenTracks.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Colours the status bar for the active theme and applies the active font, as the other
     * screens do on resume; also run after a theme or font is chosen here.
     */
    private void setupTheme() {
        int statusBarColor;
        // Any theme id other than the four below gets colorPrimaryDark.
        switch (((MusicApplication) getApplication()).getActiveTheme()) {
            case Constant.THEME_1:
                statusBarColor = getResources().getColor(R.color.them_1_Dark);
                break;
            case Constant.THEME_2:
                statusBarColor = getResources().getColor(R.color.them_2_Dark);
                break;
            case Constant.THEME_3:
                statusBarColor = getResources().getColor(R.color.them_3_Dark);
                break;
            case Constant.THEME_4:
                statusBarColor = getResources().getColor(R.color.them_4_Dark);
                break;
            default:
                statusBarColor = getResources().getColor(R.color.colorPrimaryDark);
                break;
        }
        // setStatusBarColor exists only from API 21 (Lollipop). On older devices the status bar
        // keeps its colour, but the font is still applied below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The window draws the status bar background only with this flag set, and without it
            // the colour set next would not show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }

        Typeface typeface = FontManager.getTypeface(this, ((MusicApplication) getApplication()).getActiveFont());
        // A null typeface leaves every view on its current font.
        if (typeface != null) {
            FontChangeCrawler fontChanger = new FontChangeCrawler(typeface);
            // android.R.id.content is the parent of the layout set in onCreate, so the crawl
            // reaches the toolbar and both lists.
            fontChanger.replaceFonts((ViewGroup) findViewById(android.R.id.content));
        }
    }

    /**
     * Theme rows: preview, name and subtitle (hidden when the theme has none).
     */
    private class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeHolder> {

        private List<Theme> themes;

        class ThemeHolder extends RecyclerView.ViewHolder {

            ImageView preview;
            TextView nameView;
            TextView subtitleView;

            ThemeHolder(View itemView) {
                super(itemView);
                preview = (ImageView) itemView.findViewById(R.id.theme_preview);
                nameView = (TextView) itemView.findViewById(R.id.theme_name);
                subtitleView = (TextView) itemView.findViewById(R.id.theme_subtitle);
            }
        }

        ThemeAdapter(List<Theme> themes) {
            this.themes = themes;
        }

        @Override
        public ThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.theme_row, parent, false);
            return new ThemeHolder(row);
        }

        @Override
        public void onBindViewHolder(ThemeHolder holder, int position) {
            // Declared final so the click lambda below keeps this row's theme, not whatever the
            // holder shows after it is recycled.
            final Theme theme = themes.get(position);
            holder.preview.setImageResource(theme.getDrawable());
            holder.nameView.setText(theme.getName());
            // Both branches set the visibility because holders are reused; without the GONE
            // branch, a row could keep an earlier theme's subtitle.
            if (theme.getSubtitle() != null) {
                holder.subtitleView.setText(theme.getSubtitle());
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            // Set on every bind, replacing the listener from the theme this holder showed before.
            holder.itemView.setOnClickListener(v -> {
                // setupTheme then recolours this screen's status bar at once, after the id has
                // been stored and set on the app.
                preferences.edit().putInt(Constant.ACTIVE_THEME, theme.getId()).apply();
                ((MusicApplication) getApplication()).setAppTheme(theme.getId());
                setupTheme();
            });
        }

        @Override
        public int getItemCount() {
            // The row count is the size of the list passed to the constructor.
            return themes.size();
        }
    }
}
