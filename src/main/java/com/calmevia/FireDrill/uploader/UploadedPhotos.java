/*
 * Keeps a SQLite record of which content URIs have been uploaded for which account. Each upload is
 * one (uri, account) row, made unique by an index. isUriUploaded counts matching rows,
 * setUriUploaded inserts one, and reset deletes all rows of an account. Every public query method
 * rejects null arguments with IllegalArgumentException.
 */
package com.calmevia.FireDrill.uploader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadedPhotos extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "uploads.db";
    /**
     * Raising this value runs onUpgrade, which drops every recorded upload.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String UPLOADS_TABLE_NAME = "uploads";
    
    private static final String SELECT_CLAUSE = "SELECT COUNT(uri) FROM " + UPLOADS_TABLE_NAME + " WHERE uri=? AND account=?";
    private static final String INSERT_CLAUSE = "INSERT INTO " + UPLOADS_TABLE_NAME + " VALUES (?, ?)";
    private static final String DELETE_CLAUSE = "DELETE FROM " + UPLOADS_TABLE_NAME + " WHERE account=?";
    
    public UploadedPhotos(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + UPLOADS_TABLE_NAME + " (uri TEXT NOT NULL, account TEXT NOT NULL)");
        // Makes each (uri, account) pair unique, so recording the same pair twice fails.
        db.execSQL("CREATE UNIQUE INDEX uploads_index ON " + UPLOADS_TABLE_NAME + " (uri, account)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards all data rather than migrating it, so the upload state of every account is
        // lost.
        db.execSQL("DROP TABLE IF EXISTS " + UPLOADS_TABLE_NAME);
        onCreate(db);
    }

    public boolean isUriUploaded(String account, String uri) {
        boolean state = false;
        
        if (account == null || uri == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }

        SQLiteDatabase db = getReadableDatabase();
        // Arguments bind in placeholder order: uri first, then account.
        Cursor cursor = db.rawQuery(SELECT_CLAUSE, new String[]{ uri, account });
        if (cursor != null) {
            // An empty cursor leaves state false.
            if (cursor.moveToFirst()) {
                long count = cursor.getLong(0);
                if (count > 0) {
                    state = true;
                } else {
                    state = false;
                }
            }
            cursor.close();
        }
        return state;
    }
    
    public void setUriUploaded(String account, String uri) {
        if (account == null || uri == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }

        SQLiteDatabase db = getWritableDatabase();
        // The unique index rejects a pair that is already recorded, so execSQL then throws a
        // constraint SQLException instead of adding a duplicate.
        db.execSQL(INSERT_CLAUSE, new String[]{ uri, account });
    }

    public void reset(String account) {
        if (account == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        
        SQLiteDatabase db = getWritableDatabase();
        // Removes only this account's rows; other accounts keep their records.
        db.execSQL(DELETE_CLAUSE, new String[]{ account });        
    }
}
