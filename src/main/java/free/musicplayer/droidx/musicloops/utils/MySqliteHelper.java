/*
 * Opens the app's SQLite database file and builds its three tables: loops and blacklist keyed by
 * song and album ids, and stream with an id, name and url per song. SQLiteOpenHelper calls
 * onCreate for a new file and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package free.musicplayer.droidx.musicloops.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's local database, which holds the loops, blacklist and stream tables.
 */
public class MySqliteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "musicloops.db";
    private static final int DATABASE_VERSION = 1;

    public MySqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE loops (song_id INTEGER, album_id INTEGER, loop_count INTEGER)");
        db.execSQL("CREATE TABLE blacklist (song_id INTEGER, album_id INTEGER)");
        db.execSQL("CREATE TABLE stream (song_id INTEGER, song_name TEXT, song_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops each table with all its rows before rebuilding, so stored loops,
        // blacklist entries and streams are lost; IF EXISTS keeps a missing table from failing the
        // step.
        db.execSQL("DROP TABLE IF EXISTS loops");
        db.execSQL("DROP TABLE IF EXISTS blacklist");
        db.execSQL("DROP TABLE IF EXISTS stream");
        onCreate(db);
    }
}
