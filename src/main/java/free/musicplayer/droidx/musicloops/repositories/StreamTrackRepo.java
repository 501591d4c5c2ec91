/*
 * Stores streamed songs in an SQLite table named stream and reads song ids from a table named
 * blacklist, both through the helper created in the constructor. add writes through the database
 * handle, which only open() sets, so open() must come before it. getAllBlacklisted fetches its own
 * readable database and does not need open().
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

public class StreamTrackRepo {
    private String[] allColumns = {"song_id"
            , "song_name", "song_url"};
    private SQLiteDatabase database;
    private MySqliteHelper dbHelper;

    public StreamTrackRepo(Context context) {
        this.dbHelper = new MySqliteHelper(context);
    }

    public void add(Song item) {
        ContentValues data = new ContentValues();
        data.put("song_id", item.getId());
        data.put("song_name", item.getTitle());
        data.put("song_url", item.getUri());
        database.insert("stream", null, data);
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * A null id returns every song_id in the table; otherwise only rows with that id are returned.
     * An empty result leaves isAfterLast true at once and gives an empty list.
     */
    public List<Long> getAllBlacklisted(Long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Long> result = new ArrayList<>();
        String selection = null;
        String[] selectionArgs = null;
        if (id != null) {
            selectionArgs = new String[]{id.toString()};
            selection = "song_id = ?";
        }
        Cursor cursor = db.query("blacklist", allColumns, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursor.getLong(cursor.getColumnIndex("song_id")));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns false before open() has run and after the database is closed.
     */
    public boolean isOpen() {
        if (database != null)
            return database.isOpen();
        return false;
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }
}
