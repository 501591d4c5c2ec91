/*
 * Stores a loop count per song in a "loops" table, with song_id, album_id and loop_count columns,
 * and turns rows back into Loop objects through cursorToLoop. open() must run before any method
 * other than close, since they all use the database field it sets. getLoop builds on getAllLoops,
 * and addLoop reads its own insert back through the same row mapping. LOOP_DATA_CHANGE is a public
 * string with no use inside this class.
 */
package free.musicplayer.droidx.musicloops.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import free.musicplayer.droidx.musicloops.model.Loop;
import free.musicplayer.droidx.musicloops.utils.MySqliteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository class to handle queries on the local storage
 *
 */
public class LoopRepository {

    // Database variables
    private SQLiteDatabase database;
    private MySqliteHelper dbHelper;

    private String[] allColumns = { "song_id", "album_id", "loop_count" };
    public static String LOOP_DATA_CHANGE = "Loop Count Changed";

    public LoopRepository(Context context) {
        dbHelper = new MySqliteHelper(context);
    }

    /**
     * Inserts the loop, then returns the first stored row for that song id, so the result reflects
     * what the table holds; if the song already had a row, that earlier row may be the one
     * returned.
     */
    public Loop addLoop(Loop loop) {
        ContentValues values = new ContentValues();
        values.put("song_id", loop.getSongId());
        values.put("album_id", loop.getAlbumId());
        values.put("loop_count", loop.getLoopCount());

        database.insert("loops", null, values);
        Cursor cursor = database.query("loops", allColumns, "song_id = " + loop.getSongId(), null, null, null, null);
        cursor.moveToFirst();
        Loop newLoop = cursorToLoop(cursor);
        cursor.close();
        return newLoop;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Removes every row carrying this song id.
     */
    public void deleteLoop(long songId) {
        database.delete("loops", "song_id = "+songId, null);
    }

    /**
     * A null songId leaves the selection null and returns every stored loop.
     */
    public List<Loop> getAllLoops(Long songId) {
        List<Loop> result = new ArrayList<>();
        String where = null;
        if (songId!=null) {
            where = "song_id = " + songId;
        }
        Cursor cursor = database.query("loops", allColumns, where, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursorToLoop(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns null when the song has no row, and the first row when it has several.
     */
    public Loop getLoop(long songId) {
        List<Loop> loops = getAllLoops(songId);
        if (loops.size()==0)return null;
        else return loops.get(0);
    }

    /**
     * Columns are looked up by name, so the order in allColumns does not matter; the cursor must
     * already sit on a row.
     */
    private Loop cursorToLoop(Cursor cursor) {
        Loop loop = new Loop();
        int indexSongId = cursor.getColumnIndex("song_id");
        int indexLoopCount = cursor.getColumnIndex("loop_count");
        int indexAlbumId = cursor.getColumnIndex("album_id");
        loop.setSongId(cursor.getLong(indexSongId));
        loop.setAlbumId(cursor.getLong(indexAlbumId));
        loop.setLoopCount(cursor.getInt(indexLoopCount));
        return loop;
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }
}
