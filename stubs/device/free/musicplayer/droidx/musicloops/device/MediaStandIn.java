// Stands in for Android's MediaStore provider (authority "media"): the device's audio library,
// albums, artists, playlists and album art, as the app's MusicRepository reads and writes them.
package free.musicplayer.droidx.musicloops.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The media library of the device: an in-memory SQLite database filled, when the provider is
 * created, by reading the ID3 tags of the mp3 files in the Music folder. Tracks are numbered in
 * the order of their files' modification times, then names; that is also their date_added order.
 * Albums and artists are views over the tracks. Selections, arguments and sort orders are passed
 * to SQLite as given.
 */
public class MediaStandIn extends ContentProvider {

    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int PLAYLISTS = 5;
    private static final int PLAYLIST_ID = 6;
    private static final int MEMBERS = 7;
    private static final int ALBUM_ART = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", MEDIA);
        MATCHER.addURI("media", "external/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The audio table and views hold fewer columns than Android's, with no is_music
                // and no album_art for example, so a projection or selection naming a missing
                // column makes SQLite throw here instead of working.
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT,"
                        + " artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT, album_key TEXT,"
                        + " album_id INTEGER, duration INTEGER, track INTEGER, year INTEGER, _data TEXT,"
                        + " _display_name TEXT, date_added INTEGER, is_ringtone INTEGER DEFAULT 0,"
                        + " is_alarm INTEGER DEFAULT 0)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key,"
                        + " MIN(artist) AS artist, COUNT(*) AS numsongs, MIN(year) AS minyear,"
                        + " MAX(year) AS maxyear FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                        + " COUNT(*) AS number_of_tracks, COUNT(DISTINCT album_id) AS number_of_albums"
                        + " FROM audio GROUP BY artist_id");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id, m.audio_id,"
                        + " m.play_order, a.title, a.title_key, a.artist, a.artist_id, a.album, a.album_id,"
                        + " a.duration, a.track, a.year, a._data, a._display_name, a.date_added"
                        + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        // The library is built once, from mp3 files directly in the Music folder only, so files
        // added later never appear; Android scans all shared storage, many audio formats and
        // subfolders, and keeps rescanning.
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        return true;
    }

    /**
     * Adds a row to audio for each mp3 in the folder. Albums and artists get ids in the order they
     * are first met.
     */
    private void scan(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        if (files == null) return;
        Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
        Map<String, Long> albumIds = new HashMap<>();
        Map<String, Long> artistIds = new HashMap<>();
        long dateAdded = 0;
        for (File file : files) {
            try {
                Mp3File mp3 = new Mp3File(file.getPath());
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                String name = file.getName();
                String title = tag != null && tag.getTitle() != null ? tag.getTitle() : name.substring(0, name.length() - 4);
                String artist = tag != null && tag.getArtist() != null ? tag.getArtist() : "<unknown>";
                String album = tag != null && tag.getAlbum() != null ? tag.getAlbum() : "Music";
                if (!albumIds.containsKey(album)) albumIds.put(album, (long) albumIds.size() + 1);
                if (!artistIds.containsKey(artist)) artistIds.put(artist, (long) artistIds.size() + 1);
                // date_added here follows modification time in seconds, raised where needed so
                // each track's value is one more than the last at least; Android records when its
                // scanner added the file.
                dateAdded = Math.max(dateAdded + 1, file.lastModified() / 1000);

                ContentValues values = new ContentValues();
                values.put("title", title);
                // The *_key columns here are just the lowercased names; Android's keys are
                // collation keys that also drop leading articles such as "the", so sorting or
                // matching on them may differ.
                values.put("title_key", title.toLowerCase());
                values.put("artist", artist);
                values.put("artist_key", artist.toLowerCase());
                values.put("artist_id", artistIds.get(artist));
                values.put("album", album);
                values.put("album_key", album.toLowerCase());
                values.put("album_id", albumIds.get(album));
                values.put("duration", mp3.getLengthInMilliseconds());
                values.put("track", tag != null ? leadingNumber(tag.getTrack()) : null);
                values.put("year", tag != null ? leadingNumber(tag.getYear()) : null);
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", name);
                values.put("date_added", dateAdded);
                db.insert("audio", null, values);
            } catch (Exception e) {
                // Android's scanner skips a file it cannot read; so does this one.
            }
        }
    }

    /**
     * "3/12" gives 3; no digits gives null.
     */
    private static Integer leadingNumber(String text) {
        if (text == null) return null;
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
        return end == 0 ? null : Integer.valueOf(text.substring(0, end));
    }

    /**
     * The table or view a URI names; for a URI with an id, the selection gets that id ANDed in
     * (added to the front of the arguments).
     */
    private String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                return "audio";
            case ALBUMS:
                return "albums";
            case ARTISTS:
                return "artists";
            case PLAYLISTS:
            case PLAYLIST_ID:
                return "playlists";
            case MEMBERS:
                return "members";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private String where(Uri uri, String selection) {
        String idColumn;
        switch (MATCHER.match(uri)) {
            case MEDIA_ID:
            case PLAYLIST_ID:
                idColumn = "_id";
                break;
            case MEMBERS:
                idColumn = "playlist_id";
                break;
            default:
                return selection;
        }
        return idColumn + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != MEDIA_ID && match != PLAYLIST_ID && match != MEMBERS) return selectionArgs;
        String id = uri.getPathSegments().get(3);
        if (selectionArgs == null) return new String[]{id};
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (sortOrder == null && MATCHER.match(uri) == MEMBERS) sortOrder = "play_order";
        return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String table = table(uri);
        if (MATCHER.match(uri) == MEMBERS) {
            table = "playlist_members";
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else if (MATCHER.match(uri) == PLAYLISTS) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = db.insert(table, null, row);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == MEMBERS) {
            return db.delete("playlist_members", where(uri, selection), whereArgs(uri, selectionArgs));
        }
        int count = db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        // As on Android, a removed playlist takes its members with it.
        db.execSQL("DELETE FROM playlist_members WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives a null type in this stub, unlike Android's media provider, which returns
        // a MIME type for the URIs it knows.
        return null;
    }

    /**
     * Album art: the picture embedded in the ID3v2 tag of one of the album's tracks, written to a
     * cache file and opened read-only. An album without one has no art.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART) throw new FileNotFoundException(uri.toString());
        String albumId = uri.getLastPathSegment();
        Context context = getContext();
        File art = new File(context.getCacheDir(), "albumart-" + albumId);
        if (!art.exists()) {
            Cursor cursor = db.query("audio", new String[]{"_data"}, "album_id = ?",
                    new String[]{albumId}, null, null, "track");
            byte[] image = null;
            while (image == null && cursor.moveToNext()) {
                try {
                    ID3v2 tag = new Mp3File(cursor.getString(0)).getId3v2Tag();
                    if (tag != null) image = tag.getAlbumImage();
                } catch (Exception e) {
                    image = null;
                }
            }
            cursor.close();
            if (image == null) throw new FileNotFoundException("No album art for " + uri);
            try (FileOutputStream out = new FileOutputStream(art)) {
                out.write(image);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
