package com.calmevia.FireDrill.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    public static final String ALBUMS_TABLE_NAME = "albums";
    public static final String PHOTOS_TABLE_NAME = "photos";
    public static final String ALBUM_ITEMS_TABLE_NAME = "album_items";
    /**
     * Holds key/value pairs, such as the "etag" entry AlbumSync reads through
     * GemstoneContentProvider.readMetadata.
     */
    static final String METADATA_TABLE_NAME = "metadata";

    /**
     * Changing this number makes onUpgrade wipe and rebuild every table on the next open.
     */
    private static final int DATABASE_VERSION = 19;
    private static final String DATABASE_NAME = "gemstone.db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign key enforcement is a per-connection SQLite setting, so it is issued on every
        // open, and only for writable connections.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
        // synchronous OFF stops SQLite waiting for disk syncs on commit, trading crash durability
        // for write speed.
        db.execSQL("PRAGMA synchronous = OFF;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    private static void createMetadataTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + METADATA_TABLE_NAME + " ("
                + "key TEXT UNIQUE NOT NULL, "
                + "value TEXT"
                + ")");
    }

    private static void createAlbumsTable(SQLiteDatabase db) {
        // Column names come from Album.Albums, while AlbumSync's insert spells them out literally,
        // so the two must stay in step. The UNIQUE gemstone_id is what lets AlbumSync's INSERT OR
        // REPLACE overwrite an existing album.
        db.execSQL("CREATE TABLE " + ALBUMS_TABLE_NAME + " ("
                + Album.Albums._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Album.Albums.GEMSTONE_ID + " TEXT UNIQUE NOT NULL, "
                + Album.Albums.TITLE + " TEXT, "
                + Album.Albums.DATE_CREATED + " INTEGER, "
                + Album.Albums.SOURCE_NAME + " TEXT, "
                + Album.Albums.SOURCE_TYPE + " TEXT, "
                + Album.Albums.THUMBNAIL_URL + " TEXT, "
                + Album.Albums.THUMBNAIL_WIDTH + " INTEGER, "
                + Album.Albums.THUMBNAIL_HEIGHT + " INTEGER, "
                + Album.Albums.GENERATION + " INTEGER, "
                + Album.Albums.ETAG + " TEXT, "
                + Album.Albums.DIRTY + " INTEGER, "
                + Album.Albums.SOURCE_ID + " TEXT"
                + ");");

        // Serves AlbumSync's MAX(generation) query and its delete of older generations.
        db.execSQL("CREATE INDEX " + ALBUMS_TABLE_NAME + "_gen"
                + " ON " + ALBUMS_TABLE_NAME + "(" + Album.Albums.GENERATION + ")");

        db.execSQL("CREATE INDEX " + ALBUMS_TABLE_NAME + "_"
                + Album.Albums.SOURCE_ID + "_idx"
                + " ON " + ALBUMS_TABLE_NAME + "(" + Album.Albums.SOURCE_ID + ")");
    }

    private static void createPhotosTable(SQLiteDatabase db) {
        // thumbnail_url and desktop_size_url are NOT NULL, so a photo insert lacking either fails.
        db.execSQL("CREATE TABLE " + PHOTOS_TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "gemstone_id TEXT NOT NULL, "
                + "title TEXT, "
                + "ctime INTEGER, "
                + "thumbnail_url TEXT NOT NULL, "
                + "thumbnail_width INTEGER, "
                + "thumbnail_height INTEGER, "
                + "desktop_size_url TEXT NOT NULL, "
                + "desktop_size_width INTEGER, "
                + "desktop_size_height INTEGER, "
                + "source_name TEXT, "
                + "url TEXT, "
                + "generation INTEGER, "
                + "timeline_skip INTEGER, "
                + "source_id TEXT"
                + ");");

        // Unique on gemstone_id, as in albums, so each server photo maps to one row.
        db.execSQL("CREATE UNIQUE INDEX "
                + PHOTOS_TABLE_NAME + "_gemstone_id"
                + " ON " + PHOTOS_TABLE_NAME + " (gemstone_id)");
        db.execSQL("CREATE INDEX ctime"
                + " ON " + PHOTOS_TABLE_NAME + "(ctime)");
        db.execSQL("CREATE INDEX "
                + PHOTOS_TABLE_NAME + "_gen"
                + " ON " + PHOTOS_TABLE_NAME + "(generation)");
        db.execSQL("CREATE INDEX "
                + PHOTOS_TABLE_NAME + "_timeline_skip"
                + " ON " + PHOTOS_TABLE_NAME + "(timeline_skip)");
        db.execSQL("CREATE INDEX "
                + PHOTOS_TABLE_NAME + "_source_id"
                + " ON " + PHOTOS_TABLE_NAME + "(source_id)");
    }

    private static void createAlbumItemTable(SQLiteDatabase db) {
        // The composite primary key stops a photo being listed twice in one album and indexes
        // lookups led by album_id.
        db.execSQL("CREATE TABLE " + ALBUM_ITEMS_TABLE_NAME + "("
                + AlbumItem.AlbumItems.ALBUM_ID + " INTEGER REFERENCES "
                + ALBUMS_TABLE_NAME + "(" + Album.Albums._ID + "), "
                + AlbumItem.AlbumItems.PHOTO_ID + " INTEGER REFERENCES "
                + PHOTOS_TABLE_NAME + " (_id), "
                + "PRIMARY KEY (" + AlbumItem.AlbumItems.ALBUM_ID
                + "," + AlbumItem.AlbumItems.PHOTO_ID + ")"
                + ");");

        // These triggers remove memberships whenever an album or photo row is deleted, including
        // the generation cleanup deletes, so album_items keeps no rows for removed albums or
        // photos.
        db.execSQL("CREATE TRIGGER " + ALBUM_ITEMS_TABLE_NAME + "_on_album_delete"
                + " AFTER DELETE ON " + ALBUMS_TABLE_NAME
                + " BEGIN"
                + " DELETE FROM " + ALBUM_ITEMS_TABLE_NAME
                + " WHERE " + AlbumItem.AlbumItems.ALBUM_ID + "= OLD." + Album.Albums._ID + ";"
                + " END;");

        db.execSQL("CREATE TRIGGER " + ALBUM_ITEMS_TABLE_NAME + "_on_photo_delete"
                + " AFTER DELETE ON " + PHOTOS_TABLE_NAME
                + " BEGIN"
                + " DELETE FROM " + ALBUM_ITEMS_TABLE_NAME
                + " WHERE " + AlbumItem.AlbumItems.PHOTO_ID + "= OLD._id;"
                + " END;");

        // Lookups by photo_id cannot use the primary key, whose leading column is album_id, so
        // this index covers them.
        db.execSQL("CREATE INDEX photos_per_album"
                + " ON " + ALBUM_ITEMS_TABLE_NAME + "(" + AlbumItem.AlbumItems.PHOTO_ID + ")");
    }

    private static void dropTables(SQLiteDatabase db) {
        // album_items is dropped first because it references the other two tables, which matters
        // with foreign keys on.
        db.execSQL("DROP TABLE IF EXISTS " + ALBUM_ITEMS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ALBUMS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PHOTOS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + METADATA_TABLE_NAME);
    }

    private static void createTables(SQLiteDatabase db) {
        // albums and photos must exist before album_items can reference them and attach triggers
        // to them.
        createAlbumsTable(db);
        createPhotosTable(db);
        createAlbumItemTable(db);
        createMetadataTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, whatever the old version, discards all data.
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        dropTables(db);
        onCreate(db);
    }

    public void reset(SQLiteDatabase db) {
        // Runs in a transaction, so a failure midway leaves the previous schema intact.
        db.beginTransaction();
        try {
            dropTables(db);
            createTables(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
