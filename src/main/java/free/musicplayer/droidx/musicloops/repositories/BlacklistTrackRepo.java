/*
 * Keeps a "blacklist" table of song ids, each row also storing the song's album id, and reads
 * those ids back as lists of longs, either all of them or filtered by album or by song. open()
 * must run before addToBlackList, deleteFromBlacklist and getAllBlackListedFromAlbum, because they
 * use the database field that open() sets. getAllBlacklisted instead asks the helper for its own
 * readable database, so it does not depend on open(). isOpen reports on that field, and close()
 * goes through the helper.
 */
package free.musicplayer.droidx.musicloops.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.utils.MySqliteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository that will hold the data access logic
 *
 */
public class BlacklistTrackRepo {

    // Database variables
    private SQLiteDatabase database;
    private MySqliteHelper dbHelper;

    /**
     * Both columns are selected in every query, but only song_id is ever read back.
     */
    private String[] allColumns = { "song_id", "album_id" };

    public BlacklistTrackRepo(Context context) {
        dbHelper = new MySqliteHelper(context);
    }

    /**
     * Inserts the song's ids, then queries by the same song id and returns song_id from the first
     * matching row, so adding song 42 gives back 42.
     */
    public Long addToBlackList(Song song) {
        ContentValues values = new ContentValues();
        values.put("song_id", song.getId());
        values.put("album_id", song.getAlbumId());

        database.insert("blacklist", null, values);
        Cursor cursor = database.query("blacklist", allColumns, "song_id = " + song.getId(), null, null, null, null);
        cursor.moveToFirst();
        Long songId = cursor.getLong(cursor.getColumnIndex("song_id"));
        cursor.close();
        return songId;
    }

    public void close() {
        dbHelper.close();
    }

    public void deleteFromBlacklist(long songId) {
        database.delete("blacklist", "song_id = "+songId, null);
    }

    public List<Long> getAllBlackListedFromAlbum(Long albumId) {
        List<Long> result = new ArrayList<>();
        String where = null;
        String[] whereValues = null;
        // With a null albumId the selection stays null and every blacklisted song is returned;
        // otherwise the album id is bound as a query argument.
        if (albumId!=null) {
            whereValues = new String[] { albumId.toString() };
            where = "album_id = ?";
        }
        Cursor cursor = database.query("blacklist", allColumns, where, whereValues, null, null, null);
        cursor.moveToFirst();
        // With no rows the cursor already counts as past the end, so the loop is skipped and an
        // empty list comes back.
        while (!cursor.isAfterLast()) {
            result.add(cursor.getLong(cursor.getColumnIndex("song_id")));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Works like the album lookup but filters on song_id, and a null songId returns every row; a
     * song inserted twice appears twice.
     */
    public List<Long> getAllBlacklisted(Long songId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Long > result = new ArrayList<>();
        String where = null;
        String[] whereValues = null;
        if (songId!=null) {
            whereValues = new String[] { songId.toString() };
            where = "song_id = ?";
        }
        Cursor cursor = db.query("blacklist", allColumns, where, whereValues, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursor.getLong(cursor.getColumnIndex("song_id")));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public boolean isOpen() {
        // The field stays null until open() runs, so a new repository reports false.
        if (database!=null)
            return database.isOpen();
        return false;
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }
}
