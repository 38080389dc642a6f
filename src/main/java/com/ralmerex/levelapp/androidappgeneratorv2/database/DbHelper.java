/*
 * Opens the app's SQLite database through SQLiteOpenHelper and, when the database is first
 * created, builds its one table. That table holds an auto-numbered id, a file path, a timestamp
 * and a deletion flag. LocalFileDescriptorManager reads and writes these columns by the names
 * fixed here.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file to decide
     * whether onCreate or onUpgrade runs.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "levelapp.db";

    public static final String LOCAL_FILE_DESCRIPTOR_TABLE_NAME = "local_file_descriptor";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableLocalFileDescriptor(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createTableLocalFileDescriptor(SQLiteDatabase db) {
        String sqlCreateTableLocalFileDescriptor = "CREATE TABLE " + LOCAL_FILE_DESCRIPTOR_TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT, timestamp INTEGER,da_eliminare INTEGER)";
        db.execSQL(sqlCreateTableLocalFileDescriptor);
    }
}
