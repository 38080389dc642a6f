/*
 * Gives data access to the descriptor table created by DbHelper, with rows matched by file_path.
 * Each method opens the database, runs one insert, update, delete or query, and closes both the
 * database and the helper before returning, so no connection is held between calls. The
 * da_eliminare column works as a mark. impostaTuttiLocalFileDescriptorDaEliminare sets it on every
 * row, impostaLocalFileDescriptorNonDaEliminare clears it for one path, and
 * getListaLocalFileDescriptorDaEliminare returns the rows still marked. Descriptors read back
 * carry only the path and the timestamp.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralmerex.levelapp.androidappgeneratorv2.database.DbHelper;
import com.ralmerex.levelapp.androidappgeneratorv2.model.LocalFileDescriptor;

import java.util.ArrayList;
import java.util.List;

public class LocalFileDescriptorManager {

    /**
     * A single helper is reused. Closing it releases the connection, and the next
     * getWritableDatabase or getReadableDatabase call opens it again.
     */
    private DbHelper dbHelper;

    public LocalFileDescriptorManager(Context context) {
        dbHelper = new DbHelper(context);
    }

    public void inserisciNuovoLocalFileDescriptor(LocalFileDescriptor localFileDescriptorDaInserire) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues valori = new ContentValues();
        valori.put("file_path", localFileDescriptorDaInserire.getFilePath());
        valori.put("timestamp", localFileDescriptorDaInserire.getTimestamp());
        // New rows start unmarked, so they are not listed for deletion until the mark is set on
        // all rows.
        valori.put("da_eliminare", 0);

        db.insert(DbHelper.LOCAL_FILE_DESCRIPTOR_TABLE_NAME, null, valori);

        db.close();
        dbHelper.close();
    }

    public void aggiornaTimestampLocalFileDescriptor(LocalFileDescriptor localFileDescriptorDaAggiornare) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues valori = new ContentValues();
        valori.put("timestamp", localFileDescriptorDaAggiornare.getTimestamp());

        // The update matches by path. If no row has that path, nothing changes and no row is
        // created. file_path is not unique, so every row with that path is updated.
        db.update(DbHelper.LOCAL_FILE_DESCRIPTOR_TABLE_NAME, valori, "file_path=?", new String[] { localFileDescriptorDaAggiornare.getFilePath() });

        db.close();
        dbHelper.close();
    }

    public void eliminaLocalFileDescriptor(LocalFileDescriptor localFileDescriptor) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(DbHelper.LOCAL_FILE_DESCRIPTOR_TABLE_NAME, "file_path=?", new String[] { localFileDescriptor.getFilePath() });

        db.close();
        dbHelper.close();
    }


    public LocalFileDescriptor getLocalFileDescriptor(String filepath) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        LocalFileDescriptor localFileDescriptor = null;
        // When several rows share the path, only the first one returned is converted. The method
        // returns null when no row matches.
        Cursor cursor = db.query(DbHelper.LOCAL_FILE_DESCRIPTOR_TABLE_NAME, null, "file_path=?", new String[]{ filepath }, null, null, null);
        if( cursor.moveToFirst() ) {
            localFileDescriptor = getLocalFileDescriptorFromCursor(cursor);
        }

        cursor.close();
        db.close();
        dbHelper.close();

        return localFileDescriptor;
    }

    public void clearLocalFileDescriptor() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // A null where clause deletes every row in the table.
        db.delete(DbHelper.LOCAL_FILE_DESCRIPTOR_TABLE_NAME, null, null);

        db.close();
        dbHelper.close();
    }

    public void impostaTuttiLocalFileDescriptorDaEliminare() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues valori = new ContentValues();
        valori.put("da_eliminare", 1);
        // A null where clause marks every row, including rows whose files are later confirmed to
        // be kept.
        db.update(DbHelper.LOCAL_FILE_DESCRIPTOR_TABLE_NAME, valori, null, null);

        db.close();
        dbHelper.close();
    }

    public void impostaLocalFileDescriptorNonDaEliminare(LocalFileDescriptor localFileDescriptor) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues valori = new ContentValues();
        valori.put("da_eliminare", 0);
        db.update(DbHelper.LOCAL_FILE_DESCRIPTOR_TABLE_NAME, valori, "file_path=?", new String[] { localFileDescriptor.getFilePath() });

        db.close();
        dbHelper.close();
    }

    public List<LocalFileDescriptor> getListaLocalFileDescriptorDaEliminare() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<LocalFileDescriptor> listaLocalFileDescriptor = new ArrayList<>();
        // The flag is compared with the string "1". SQLite's integer affinity on the column
        // converts it, so it matches rows storing 1.
        Cursor cursor = db.query(DbHelper.LOCAL_FILE_DESCRIPTOR_TABLE_NAME, null, "da_eliminare=?", new String[]{ "1" }, null, null, null);
        // For an empty result the cursor is already after the last row, so the loop body never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LocalFileDescriptor localFileDescriptor = getLocalFileDescriptorFromCursor(cursor);
            listaLocalFileDescriptor.add(localFileDescriptor);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        dbHelper.close();

        return listaLocalFileDescriptor;
    }

    private LocalFileDescriptor getLocalFileDescriptorFromCursor(Cursor cursor) {
        LocalFileDescriptor localFileDescriptor = new LocalFileDescriptor();

        // Columns are looked up by name because the query passes a null projection, which selects
        // all columns in table order.
        int filePathColumnIndex = cursor.getColumnIndex("file_path");
        int timestampColumnIndex = cursor.getColumnIndex("timestamp");

        localFileDescriptor.setFilePath(cursor.getString(filePathColumnIndex));
        localFileDescriptor.setTimestamp(cursor.getLong(timestampColumnIndex));

        return localFileDescriptor;
    }

}
