/*
 * Reads songs, albums, artists and playlists from the Android MediaStore through the
 * ContentResolver and turns each cursor row into a model object, and also creates, renames,
 * deletes and edits playlists there. Song queries drop any id found in blackListedSongs, a list
 * that open() loads from BlacklistTrackRepo and refreshBlacklist() reloads. findTracks and
 * findAllBlacklisted read that list without a null check, so open() has to run before them. The
 * orderedBy mode set by setOrderBy changes the sort order of album and track queries only. close()
 * releases the blacklist repository when it exists and is open.
 */
package free.musicplayer.droidx.musicloops.repositories;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.base.Splitter;

import free.musicplayer.droidx.musicloops.model.Album;
import free.musicplayer.droidx.musicloops.model.Artist;
import free.musicplayer.droidx.musicloops.model.Playlist;
import free.musicplayer.droidx.musicloops.model.Song;

import java.util.ArrayList;
import java.util.List;

public class MusicRepository {
    /**
     * These are returned when a query yields no cursor; the same instances go to every caller, so
     * callers must not add to these lists.
     */
    private static final List<Song> NO_TRACKS_FOUND = new ArrayList<>();
    private static final List<Album> NO_ALBUMS_FOUND = new ArrayList<>();
    private static final List<Artist> NO_ARTISTS_FOUND = new ArrayList<>();
    private static final List<Playlist> NO_PLAYLISTS_FOUND = new ArrayList<>();
    /**
     * Base for thumbnails: appending an album id to it gives the artwork URI for that album, used
     * for both albums and songs.
     */
    private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");
    /**
     * Projection for media queries; findTracks and findAllBlacklisted look up each column by name
     * with getColumnIndex, so it must include every column they read.
     */
    private static final String[] TRACK_COLUMNS = {
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.TRACK,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
    };
    /**
     * Projection for album queries; findAlbumsFilteredBy reads all five columns by name.
     */
    private static final String[] ALBUM_COLUMNS = {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.AlbumColumns.ARTIST,
            MediaStore.Audio.AlbumColumns.ALBUM,
            MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS,
            MediaStore.Audio.AlbumColumns.FIRST_YEAR
    };
    private static final String[] ARTIST_COLUMNS = {
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.ArtistColumns.ARTIST,
            MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS,
    };
    private final static String[] PLAYLIST_COLUMNS = new String[]{
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME
    };
    /**
     * Projection for playlist member rows, where AUDIO_ID is the song's id and is used as the Song
     * id.
     */
    private static final String[] PLAYLIST_TRACKS_COLUMNS =
            {MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.TITLE
                    , MediaStore.Audio.Playlists.Members.ARTIST
                    , MediaStore.Audio.Playlists.Members.ALBUM_ID, MediaStore.Audio.Playlists.Members.DURATION
                    , MediaStore.Audio.Playlists.Members.DATA};
    /**
     * Created only by open(); close() and openConnectionToBlacklistRepo() do nothing while it is
     * null, but refreshBlacklist() dereferences it.
     */
    private BlacklistTrackRepo blacklistTrackRepo;
    /**
     * Song ids loaded from the blacklist repository; null until open(), then searched with a
     * linear indexOf for every song row.
     */
    private List<Long> blackListedSongs;
    private int orderedBy = Constant.TITLE_ASC; // default A-Z

    public MusicRepository() {
    }

    /**
     * Builds a MediaStore selection from an optional album id and title fragment, both bound as
     * arguments. With only album "rock" the selection is ALBUM LIKE ? with %rock%, so any title
     * containing rock matches. With both, the id argument comes first and the LIKE argument
     * second, in the order of the placeholders. Null for both lists every album in the default
     * album order.
     */
    private List<Album> findAlbumsFilteredBy(Context context, Long albumId, String album) {
        String sortOrder = MediaStore.Audio.Albums.DEFAULT_SORT_ORDER;
        String selection = null;
        String[] selectionArgs = null;
        if (albumId != null) {
            selection = MediaStore.Audio.Albums._ID + " = ?";
            selectionArgs = new String[]{albumId.toString()};
            sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
        }
        if (album != null) {
            if (selection == null) {
                selection = MediaStore.Audio.Albums.ALBUM + " LIKE ?";
                selectionArgs = new String[]{"%" + album + "%"};
                sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
            } else {
                selection += "AND " + MediaStore.Audio.Albums.ALBUM + " LIKE ?";
                selectionArgs = new String[]{selectionArgs[0], "%" + album + "%"};
            }
        }
        // TITLE_DESC replaces any sort chosen above, including the default order used when no
        // filter is set.
        if (orderedBy == Constant.TITLE_DESC) {
            // Z-A
            sortOrder = MediaStore.Audio.Albums.ALBUM + " DESC";
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS, selection, selectionArgs, sortOrder);

        if (cursor == null) return NO_ALBUMS_FOUND;

        int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
        int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
        int numSongsIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
        int yearIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);

        List<Album> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Long id = cursor.getLong(idIndex);
            Album item = new Album(id);
            item.setArtist(cursor.getString(artistIndex));
            item.setTitle(cursor.getString(albumIndex));
            item.setTrackCount(cursor.getInt(numSongsIndex));
            item.setYear(cursor.getString(yearIndex));
            // The thumbnail is derived from the album id alone.
            item.setThumbnail(ContentUris.withAppendedId(ARTWORK_URI, id));
            result.add(item);
        }
        cursor.close();
        return result;
    }

    /**
     * Lists playlists sorted by name; an id of -1 or lower applies no filter, while 0 or more
     * selects just that playlist.
     */
    private List<Playlist> findPlaylistsFilteredBy(Context context, long id, String name) {
        String sortOrder = MediaStore.Audio.Playlists.NAME;
        String selection = null;
        String[] selectionArgs = null;
        if (id > -1) {
            selection = MediaStore.Audio.Playlists._ID + " = ?";
            selectionArgs = new String[]{String.valueOf(id)};
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                PLAYLIST_COLUMNS, selection, selectionArgs, sortOrder);
        if (cursor == null) return NO_PLAYLISTS_FOUND;
        int idIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
        int nameIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
        List<Playlist> playlists = new ArrayList<>();
        while (cursor.moveToNext()) {
            long playlistId = cursor.getLong(idIndex);
            Playlist thisPlaylist = new Playlist(playlistId);
            thisPlaylist.setName(cursor.getString(nameIndex));
            playlists.add(thisPlaylist);
        }
        cursor.close();
        return playlists;
    }

    /**
     * Splits a combined artist string on commas, slashes and ampersands, trimming each part and
     * dropping empty ones. For example, "A & B, C/D" gives A, B, C and D. Null gives an empty
     * list.
     */
    private List<String> splitArtists(String artists) {
        Splitter splitter = Splitter.onPattern("[,/\\&]").omitEmptyStrings().trimResults();
        List<String> artistsList = new ArrayList<>();

        if (artists != null) {
            for (String artist :
                    splitter.split(artists)) {
                artistsList.add(artist);
            }
        }
        return artistsList;
    }

    /**
     * Appends song id to the end of the given playlist: first it counts the playlist's member
     * rows, then it inserts one member row. Adding the same song twice inserts a second row,
     * because nothing checks for an existing one.
     */
    public void addToPlaylist(Context context, long playlist, long id) {
        String[] proj = new String[]{"count(*)"};

        final ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist);
        Cursor cursor = resolver.query(uri, proj, null, null, null);
        cursor.moveToFirst();
        int base = cursor.getInt(0);
        cursor.close();

        final ContentValues values = new ContentValues();
        // Play order is the current member count plus one: with 3 members the new row gets play
        // order 4, after the others.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + 1);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
        resolver.insert(uri, values);
    }

    /**
     * Closes the blacklist repository only when open() created it and it reports itself open.
     */
    public void close() {
        if (blacklistTrackRepo != null) {
            if (blacklistTrackRepo.isOpen()) {
                blacklistTrackRepo.close();
            }
        }
    }

    /**
     * Returns the id of an existing playlist whose name equals name ignoring case, so "Road"
     * matches "road". Otherwise it inserts a new playlist and returns its id, read back by
     * querying the URI that the insert returned. The result is -1 when a query gives no cursor or
     * the new row cannot be read back.
     */
    public long createPlaylist(final Context context, final String name) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri, PLAYLIST_COLUMNS, null, null, null);
        // 0 marks that no playlist has matched yet.
        long id = 0;
        if (cursor == null) return -1;

        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)).equalsIgnoreCase(name)) {
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                break;
            }
        }
        cursor.close();
        cursor = null;
        if (id != 0) {
            return id;
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // DATE_MODIFIED is stored in seconds, so the milliseconds are divided by 1000.
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        cursor = resolver.query(resolver.insert(uri, values), PLAYLIST_COLUMNS, null, null, null);
        if (cursor == null) return -1;
        if (cursor.moveToNext()) {

            id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
            cursor.close();
            return id;
        }
        cursor.close();
        return -1;
    }

    /**
     * Deletes the playlist row with this id, passed as a bound argument.
     */
    public void deletePlaylist(final Context context, final long playlist) {
        ContentResolver resolver = context.getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(playlist)};
        resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists._ID + "=?", selectionArgs);
    }

    /**
     * Returns the single matching album, or null when no album has this id.
     */
    public Album findAlbumById(Activity context, Long id) {
        List<Album> result = findAlbumsFilteredBy(context, id, null);
        if (result.size() == 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

    public List<Album> findAlbumsByTitle(Context context, String title) {
        return findAlbumsFilteredBy(context, null, title);
    }

    public List<Album> findAllAlbums(Activity context) {
        return findAlbumsFilteredBy(context, null, null);
    }

    public List<Artist> findAllArtists(Activity context) {
        return findArtistsFilteredBy(context, null, null);
    }

    /**
     * Keeps the names in the order findAllArtists returns the artists.
     */
    public List<String> findAllArtistsName(Activity context) {
        List<String> artistsName = new ArrayList<>();
        List<Artist> artists = findAllArtists(context);
        for (Artist item : artists) {
            artistsName.add(item.getArtist());
        }
        return artistsName;
    }

    /**
     * Scans every song in MediaStore sorted by TITLE_KEY and keeps only those whose id is in
     * blackListedSongs, which is the reverse of the filter in findTracks. orderedBy is not
     * consulted here.
     */
    public List<Song> findAllBlacklisted(Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                null, null, MediaStore.Audio.AudioColumns.TITLE_KEY);
        if (cursor == null) {
            return NO_TRACKS_FOUND;
        }
        // Get columns for track data
        int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int trackPathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

        // Run query
        List<Song> playlist = new ArrayList<>();
        while (cursor.moveToNext()) {
            Long id = cursor.getLong(idIndex);
            // Skips songs that are not on the blacklist; boxed Long ids compare by value in
            // indexOf.
            if (blackListedSongs.indexOf(id) == -1) continue;
            Song item = new Song(id);
            item.setTitle(cursor.getString(titleIndex));
            item.setArtist(cursor.getString(artistIndex));
            Long albumId = cursor.getLong(albumIdIndex);
            item.setAlbumId(albumId);
            Uri artUri = ContentUris.withAppendedId(ARTWORK_URI, albumId);
            item.setDuration(cursor.getInt(durationIndex));
            item.setTrackPath(cursor.getString(trackPathIndex));
            item.setThumbnail(artUri);
            playlist.add(item);
        }
        cursor.close();
        return playlist;
    }

    public List<Playlist> findAllPlaylists(Context context) {
        // Passing -1 applies no id filter, so every playlist is returned.
        return findPlaylistsFilteredBy(context, -1, null);
    }

    public Artist findArtistById(Context context, Long id) {
        List<Artist> result = findArtistsFilteredBy(context, id, null);
        if (result.size() == 0) {
            return null;
        } else {
            return result.get(0);
        }
    }

    public List<Artist> findArtistContainingName(Context context, String artistName) {
        return findArtistsFilteredBy(context, null, artistName);
    }

    /**
     * Builds its selection the same way as the album query, but always uses the default artist
     * sort, because orderedBy is not consulted.
     */
    public List<Artist> findArtistsFilteredBy(Context context, Long id, String name) {
        String sortOrder = MediaStore.Audio.Artists.DEFAULT_SORT_ORDER;
        String selection = null;
        String[] selectionArgs = null;
        if (id != null) {
            selection = MediaStore.Audio.Artists._ID + " = ?";
            selectionArgs = new String[]{id.toString()};
        }
        if (name != null) {
            if (selection == null) {
                selection = MediaStore.Audio.Artists.ARTIST + " LIKE ?";
                selectionArgs = new String[]{"%" + name + "%"};
            } else {
                selection += "AND " + MediaStore.Audio.Artists.ARTIST + " LIKE ?";
                selectionArgs = new String[]{selectionArgs[0], "%" + name + "%"};
            }
        }
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                ARTIST_COLUMNS,
                selection, selectionArgs, sortOrder);
        if (cursor == null) return NO_ARTISTS_FOUND;
        int idIndex = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
        int numTracksIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);

        List<Artist> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Long artistId = cursor.getLong(idIndex);
            Artist item = new Artist(artistId);
            item.setArtist(cursor.getString(artistIndex));
            item.setTrackCount(cursor.getInt(numTracksIndex));
            // Tags come from splitting the artist string, so "A & B" yields the tags A and B.
            item.setArtistTags(splitArtists(item.getArtist()));

            result.add(item);
        }
        cursor.close();
        return result;
    }

    public Playlist findPlaylistById(Context context, long id) {
        List<Playlist> result = findPlaylistsFilteredBy(context, id, null);
        if (result.size() > 0) return result.get(0);
        return null;
    }

    /**
     * Counts the playlist's member rows by the cursor's row count, so a song listed twice counts
     * twice; returns 0 when the query gives no cursor.
     */
    public int findPlaylistTrackCount(Context context, long id) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        String[] projection = new String[]{MediaStore.Audio.Playlists.Members.ALBUM_ID};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return 0;
        int trackCount = cursor.getCount();
        cursor.close();
        return trackCount;
    }

    /**
     * Only one of albumId, id and artistId becomes the base filter, checked in that order. Passing
     * albumId 5 and id 9 filters by album 5 alone and ignores 9. name then adds a title LIKE
     * match, either on its own or joined to that filter.
     */
    public List<Song> findTracks(Context context, Long id, Long albumId, Long artistId,
                                 String name) {
        String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        String selection = null;
        String[] selectionArgs = null;
        if (albumId != null) {
            selection = MediaStore.Audio.Media.ALBUM_ID + " = ?";
            selectionArgs = new String[]{albumId.toString()};
            sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        } else if (id != null) {
            selection = MediaStore.Audio.Media._ID + " = ?";
            selectionArgs = new String[]{id.toString()};
            sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        } else if (artistId != null) {
            selection = MediaStore.Audio.Media.ARTIST_ID + " = ?";
            selectionArgs = new String[]{artistId.toString()};
            sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        }
        if (name != null) {
            if (selection == null) {
                selection = MediaStore.Audio.Media.TITLE + " LIKE ?";
                selectionArgs = new String[]{"%" + name + "%"};
                sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
            } else {
                selection += "AND " + MediaStore.Audio.Media.TITLE + " LIKE ?";
                selectionArgs = new String[]{selectionArgs[0], "%" + name + "%"};
            }
        }
        // These two modes replace whatever sort the filters chose; any other mode keeps it.
        if (orderedBy == Constant.TITLE_DESC) {
            // Z-A
            sortOrder = MediaStore.Audio.Media.TITLE + " DESC";
        } else if (orderedBy == Constant.DATE_RECENT) {
            // By date added
            sortOrder = MediaStore.Audio.Media.DATE_ADDED + " ASC";
        }

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return NO_TRACKS_FOUND;
        }

        // Get columns for track data
        int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int trackNumberIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int displayNameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
        int trackPathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

        // Run query
        List<Song> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Long currentId = cursor.getLong(idIndex);
            // Blacklisted songs are skipped; this needs open() to have loaded blackListedSongs.
            if (blackListedSongs.indexOf(currentId) != -1) continue;
            Song item = new Song(currentId);
            item.setTitle(cursor.getString(titleIndex));
            item.setArtist(cursor.getString(artistIndex));
            Long songAlbumId = cursor.getLong(albumIdIndex);
            item.setAlbumId(songAlbumId);
            Uri artUri = ContentUris.withAppendedId(ARTWORK_URI, songAlbumId);
            item.setDuration(cursor.getInt(durationIndex));
            item.setTrackPath(cursor.getString(trackPathIndex));
            item.setThumbnail(artUri);
            result.add(item);
        }
        cursor.close();
        return result;
    }

    public List<Song> findTracksByAlbumId(Context context, Long albumId) {
        return findTracks(context, null, albumId, null, null);
    }

    public List<Song> findTracksByArtistId(Context context, Long artistId) {
        return findTracks(context, null, null, artistId, null);
    }

    /**
     * Reads a playlist's member rows with no sort order passed and ignores orderedBy. Unlike
     * findTracks it accepts a null blacklist, so it also works before open().
     */
    public List<Song> findTracksByPlaylistId(Context context, long id) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        Cursor cursor = context.getContentResolver().query(uri, PLAYLIST_TRACKS_COLUMNS, null, null, null);
        if (cursor == null) return NO_TRACKS_FOUND;
        int idIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE);
        int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST);
        int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID);
        int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION);

        List<Song> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            long songId = cursor.getLong(idIndex);
            if (blackListedSongs != null)
                if (blackListedSongs.indexOf(songId) != -1) continue;
            long albumId = cursor.getLong(albumIndex);
            Song song = new Song(songId);
            song.setTitle(cursor.getString(titleIndex));
            song.setArtist(cursor.getString(artistIndex));
            song.setAlbumId(albumId);
            song.setDuration(cursor.getInt(durationIndex));
            song.setTrackPath(cursor.getString(pathIndex));
            song.setThumbnail(ContentUris.withAppendedId(ARTWORK_URI, albumId));
            result.add(song);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns null when no song has this id, and also when that song is blacklisted, because
     * findTracks drops blacklisted rows.
     */
    public Song findTracksId(Context context, long id) {
        List<Song> result = findTracks(context, id, null, null, null);
        if (result.size() == 0) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Must run before findTracks, findAllBlacklisted and refreshBlacklist, which use the objects
     * created here.
     */
    public void open(Context context) {
        blacklistTrackRepo = new BlacklistTrackRepo(context);
        blackListedSongs = blacklistTrackRepo.getAllBlacklisted(null);
    }

    /**
     * Opens the blacklist repository only if open() has already created it.
     */
    public void openConnectionToBlacklistRepo() {
        if (blacklistTrackRepo != null) blacklistTrackRepo.open();
    }

    /**
     * Reloads the ids so that later queries also filter songs blacklisted since open(); needs
     * open() to have run first.
     */
    public void refreshBlacklist() {
        blackListedSongs = blacklistTrackRepo.getAllBlacklisted(null);
    }

    /**
     * Removes every member row of the playlist whose audio id equals id, so a song added twice is
     * removed both times. If the count query gives no cursor, nothing is deleted.
     */
    public void removeFromPlaylist(final Context context, final long playlist, final long id) {
        String[] proj = new String[]{"count(*)"};

        final ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist);
        Cursor cursor = resolver.query(uri, proj, null, null, null);
        if (cursor == null) return;
        cursor.moveToFirst();
        cursor.close();
        resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + id, null);
    }

    /**
     * Sets a new name on the playlist row with this id.
     */
    public void renamePlaylist(final Context context, final long playlist, final String name) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + "=" + playlist, null);
    }

    /**
     * Takes effect on later album and track queries only; artist and playlist queries ignore it.
     */
    public void setOrderBy(int mode) {
        this.orderedBy = mode;
    }

    public static final String TRACKS_DATA_CHANGED = "Tracks Changed";


}
