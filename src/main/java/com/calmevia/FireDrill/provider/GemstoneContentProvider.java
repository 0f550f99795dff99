/*
 * Serves a local SQLite store of albums and photos through content URIs. Callers can query and
 * delete, but insert and update throw. Rows arrive through sync, which runs album sync and then
 * photo sync with objects from a replaceable factory. Sync records the last-sync time and an etag
 * in a metadata table, broadcasts its start and end locally, and pauses the thumbnail downloader
 * while it runs. Account source changes rebuild an IN-clause placeholder list that limits album
 * and all-photo queries to connected sources. Disk caches are created on demand, and their sizes
 * are saved in shared preferences so onCreate can rebuild them.
 */
package com.calmevia.FireDrill.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.calmevia.FireDrill.BaseAccountProvider;
import com.calmevia.FireDrill.ConnectedSource;
import com.calmevia.FireDrill.GemstoneAccountProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the account provider's listener in onCreate and removes itself in shutdown,
 * so source changes reach the query filter for as long as the provider is alive.
 */
public class GemstoneContentProvider extends ContentProvider
        implements BaseAccountProvider.StateChangeListener {
    private static final String TAG = "GemstoneContentProvider";

    /**
     * File and key names for shared preferences, which this class
     * uses to store cache sizes.
     */
    private static final String PREFS_FILE = "GemstoneContentProviderPrefs";
    /**
     * Width and height keys are stored in pairs; a missing or zero value in either key of a pair
     * means that cache is not rebuilt at startup.
     */
    private static final String PREFS_THUMBNAIL_WIDTH = "thumbnail_width";
    private static final String PREFS_THUMBNAIL_HEIGHT = "thumbnail_height";
    private static final String PREFS_FULLSCREEN_WIDTH = "fullscreen_width";
    private static final String PREFS_FULLSCREEN_HEIGHT = "fullscreen_height";
    private static final String PREFS_ALBUM_WIDTH = "album_width";
    private static final String PREFS_ALBUM_HEIGHT = "album_height";

    /**
     * Each getter returns a sync object bound to the given database, and every caller in this
     * class closes it when done; tests can swap the factory through setSyncFactory.
     */
    public static interface SyncFactory {
        public PhotoSync getPhotoSync(Context context, SQLiteDatabase db);
        public AlbumSync getAlbumSync(Context context, SQLiteDatabase db);
    }

    /*
     * URI matching
     */
    private static final int ALBUMS = 1;
    private static final int ALBUM_ID = 2;
    private static final int PHOTOS = 3;
    private static final int PHOTO_ID = 4;
    private static final int PHOTOS_ALL_ALBUMS = 5;

    /**
     * The authority is the fully qualified class name. "photos/#" is one album's photos (the
     * number is the album id), "photos/#/#" is a single photo whose id is the second number, and
     * "photos/" is every album's photos; for example photos/7/42 selects photo 42.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(GemstoneContentProvider.class.getName(), "albums", ALBUMS);
        sUriMatcher.addURI(GemstoneContentProvider.class.getName(), "albums/#", ALBUM_ID);
        sUriMatcher.addURI(GemstoneContentProvider.class.getName(), "photos/", PHOTOS_ALL_ALBUMS);
        sUriMatcher.addURI(GemstoneContentProvider.class.getName(), "photos/#", PHOTOS);
        sUriMatcher.addURI(GemstoneContentProvider.class.getName(), "photos/#/#", PHOTO_ID);
    }

    /** Metadata keys. */
    public static final String METADATA_KEY_LAST_SYNC = "last_sync";
    /**
     * The etag is stored only after a sync with no errors, and is cleared by any delete or by a
     * sync that had errors.
     */
    public static final String METADATA_KEY_ETAG = "etag";

    /**
     * Query parameters for offset and limit. If present, they will be added
     * to the query, in the form of "LIMIT offset,limit".
     */
    public static final String QUERY_OFFSET = "offset";
    /**
     * An offset is honoured only when a limit is also present; offset=500 and limit=500 become the
     * SQL limit "500,500".
     */
    public static final String QUERY_LIMIT = "limit";

    /**
     * Local broadcast event.
     */
    public static final String ACTION_SYNC = "com.calmevia.FireDrill.provider.action.SYNC";
    /**
     * Carries true in the broadcast sent when a sync starts and false in the one sent when it
     * ends.
     */
    public static final String EXTRA_SYNC_STATE = "com.calmevia.FireDrill.provider.extra.SYNC_STATE";
    private static final boolean sTimeQueries = false;

    // connected sources
    private String mSourcePattern = null;

    private static final int SOURCE_TYPE_ICON_SIZE = 12800;


    private DatabaseHelper mDbHelper;
    private ImageCache mImageCache;

    /**
     * Directory path under which all disk caches live; it stays null, and every cache stays null,
     * when createCaches returns early.
     */
    private String mCachePrefix;
    private AlbumCoverCache mAlbumCache;
    private ThumbnailCache mThumbnailCache;
    private FullscreenPhotoCache mFullscreenCache;
    private ThumbnailDownloader mThumbnailDownloader;

    private GemstoneAccountProvider mAccountProvider;

    // True while a sync is in progress.
    private final AtomicBoolean mSyncing = new AtomicBoolean(false);

    // ETag returned by the album sync of the current sync.
    private String mEtag = null;

    /**
     * Order matters: the database helper must exist before createCaches, which takes the writable
     * database. The downloader starts only if a thumbnail cache was rebuilt from saved sizes.
     */
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());

        // Shared account provider; its source list drives both the placeholder pattern and the ids
        // bound to it in queries.
        mAccountProvider = GemstoneAccountProvider.getAppInstance(getContext());
        mAccountProvider.addStateChangeListener(this);

        createCaches();
        resetDownloader();

        // Always true, since the helper was assigned just above.
        return mDbHelper != null;
    }

    /**
     * Prefers external cache storage and falls back to internal storage. A context that throws
     * UnsupportedOperationException leaves every cache and the prefix null.
     */
    private void createCaches() {
        File cacheDir;
        try {
            // May be null if external storage is unavailable.
            cacheDir = getContext().getExternalCacheDir();
        } catch (UnsupportedOperationException e) {
            // Not supported by this context; leave the caches disabled.
            return;
        }
        if (cacheDir == null) {
            cacheDir = getContext().getCacheDir();
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        mCachePrefix = cacheDir.getPath();
        mImageCache = new ImageCache(db, mCachePrefix);
        // The memory cache gets 128000 and the source icon size as its two limits; it is set up
        // independently of the disk caches below.
        mImageCache.enableMemoryCache(128000, SOURCE_TYPE_ICON_SIZE);

        // Load the sizes of the disk caches previously stored in shared prefs.
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        int albumWidth = prefs.getInt(PREFS_ALBUM_WIDTH, 0);
        int albumHeight = prefs.getInt(PREFS_ALBUM_HEIGHT, 0);
        // Each disk cache is rebuilt only when both saved dimensions are positive; a size that was
        // never saved reads as 0, so for example 0 by 300 skips it.
        if (albumWidth > 0 && albumHeight > 0) {
            mAlbumCache = new AlbumCoverCache(db, mCachePrefix, albumWidth, albumHeight);
        }

        int thumbWidth = prefs.getInt(PREFS_THUMBNAIL_WIDTH, 0);
        int thumbHeight = prefs.getInt(PREFS_THUMBNAIL_HEIGHT, 0);
        if (thumbWidth > 0 && thumbHeight > 0) {
            mThumbnailCache = new ThumbnailCache(db, mCachePrefix, thumbWidth, thumbHeight);
        }

        int fullscreenWidth = prefs.getInt(PREFS_FULLSCREEN_WIDTH, 0);
        int fullscreenHeight = prefs.getInt(PREFS_FULLSCREEN_HEIGHT, 0);
        if (fullscreenWidth > 0 && fullscreenHeight > 0) {
            mFullscreenCache = new FullscreenPhotoCache(db, mCachePrefix, fullscreenWidth, fullscreenHeight);
        }
    }

    /**
     * Each matched URI maps to a fixed MIME type. The per-album photo list and the all-albums
     * photo list share the same directory type.
     */
    @Override
    public String getType(Uri uri) {
        // This may be called from multiple threads; only access the read-only URI matcher.
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                type = "vnd.android.cursor.dir/vnd.litl.albums";
                break;

            case ALBUM_ID:
                type = "vnd.android.cursor.item/vnd.litl.album";
                break;

            case PHOTOS:
                type = "vnd.android.cursor.dir/vnd.litl.photos";
                break;

            case PHOTO_ID:
                type = "vnd.android.cursor.item/vnd.litl.photo";
                break;

            case PHOTOS_ALL_ALBUMS:
                type = "vnd.android.cursor.dir/vnd.litl.photos";
                break;

            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }

        return type;
    }

    /**
     * The downloader is stopped before the caches close because it holds the thumbnail cache.
     * Fields are nulled so getters return null afterwards, and the superclass method is called
     * only on Honeycomb or later, where it exists.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void shutdown() {
        stopDownloader();
        if (mImageCache != null) {
            mImageCache.close();
            mImageCache = null;
        }
        if (mAlbumCache != null) {
            mAlbumCache.close();
            mAlbumCache = null;
        }
        if (mThumbnailCache != null) {
            mThumbnailCache.close();
            mThumbnailCache = null;
        }
        if (mFullscreenCache != null) {
            mFullscreenCache.close();
            mFullscreenCache = null;
        }
        if (mAccountProvider != null) {
            mAccountProvider.removeStateChangeListener(this);
            mAccountProvider = null;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.shutdown();
        }
    }

    /**
     * Only album and photo list URIs are accepted, and rows are chosen by whereClause alone; the
     * number in "photos/#" does not narrow the delete.
     */
    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        String deleteTable = null;
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                deleteTable = "albums";
                break;

            case PHOTOS:
                deleteTable = "photos";
                break;

            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }

        int count = 0;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        count = db.delete(deleteTable, whereClause, whereArgs);

        // A null where clause removes every row. VACUUM then shrinks the file, and the downloader
        // is left stopped until the next sync or resetDownloader starts it.
        if (whereClause == null) {
            // If table was deleted, then stop thumbnail downloading and
            // database maintenance.
            stopDownloader();
            db.execSQL("VACUUM");
        }

        // Always clear the etag on any delete to avoid getting in
        // an inconsistent state.
        writeMetadata(db, METADATA_KEY_ETAG, null);

        // Observers are notified only when at least one row was removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows can only be added by sync or by addAlbums and addPhotos.
        throw new UnsupportedOperationException();
    }

    /**
     * SQLiteQueryBuilder places the appendWhere clause before the caller's selection, so its bound
     * value must come first; for example head "7" with {"a","b"} gives {"7","a","b"}.
     */
    private String[] prependArg(String[] whereArgs, String newHead) {
        String[] newArgs;
        if (whereArgs == null) {
            newArgs = new String[1];
            newArgs[0] = newHead;
        } else {
            newArgs = new String[whereArgs.length + 1];
            newArgs[0] = newHead;
            System.arraycopy(whereArgs, 0, newArgs, 1, whereArgs.length);
        }
        return newArgs;
    }

    /**
     * Source ids fill the "(?,?,...)" placeholders, so they go in front of the caller's args. With
     * sources s1 and s2 and args {"x"}, the result is {"s1","s2","x"}. With no sources, the args
     * come back unchanged, including null.
     */
    private String[] prependSourceList(String[] whereArgs) {
        Collection<ConnectedSource> sources = mAccountProvider.getSources();
        if (sources.size() != 0) {
            int oldLen = whereArgs != null ? whereArgs.length : 0;
            String[] newArgs = new String[sources.size() + oldLen];
            int i = 0;
            for (ConnectedSource source : sources) {
                newArgs[i++] = source.id;
            }
            if (oldLen > 0) {
                System.arraycopy(whereArgs, 0, newArgs, i, oldLen);
            }
            whereArgs = newArgs;
        }
        return whereArgs;
    }

    /**
     * Each URI case sets the table and a where prefix, and the ids taken from the URI are placed
     * in front of the caller's args to match that prefix's placeholders. The cursor is registered
     * on the request URI, so notifyChange on that URI tells it to requery.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                qb.setTables("albums");
                // With no source pattern, every album is returned; with one, only albums whose
                // source_id is in the connected list.
                if (mSourcePattern != null) {
                    qb.appendWhere("source_id");
                    qb.appendWhere(" IN ");
                    qb.appendWhere(mSourcePattern);
                    selectionArgs = prependSourceList(selectionArgs);
                }
                break;

            case ALBUM_ID:
                qb.setTables("albums");
                qb.appendWhere("_id=?");
                selectionArgs = prependArg(selectionArgs,
                        uri.getPathSegments().get(1));
                break;

            // Joins photos to album_items, giving "album_id=? AND photo_id=_id"; the album id from
            // the URI binds to the single placeholder.
            case PHOTOS:
                qb.setTables("photos,album_items");
                qb.appendWhere("album_id");
                qb.appendWhere("=? AND ");
                qb.appendWhere("photo_id");
                qb.appendWhere("=");
                qb.appendWhere("_id");
                selectionArgs = prependArg(selectionArgs,
                        uri.getPathSegments().get(1));
                break;

            // Yields "source_id IN (?,?) AND timeline_skip = 0" when sources are known, or just
            // "timeline_skip = 0"; rows with a non-zero timeline_skip never appear here.
            case PHOTOS_ALL_ALBUMS:
                qb.setTables("photos");
                if (mSourcePattern != null) {
                    qb.appendWhere("source_id");
                    qb.appendWhere(" IN ");
                    qb.appendWhere(mSourcePattern);
                    selectionArgs = prependSourceList(selectionArgs);
                    qb.appendWhere(" AND ");
                }
                qb.appendWhere("timeline_skip");
                qb.appendWhere(" = 0");
                break;

            // Only the second number is used; the album segment of "photos/#/#" does not filter
            // the result.
            case PHOTO_ID:
                qb.setTables("photos");
                qb.appendWhere("_id=?");
                selectionArgs = prependArg(selectionArgs,
                        uri.getPathSegments().get(2));
                break;

            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }

        // Add offset and limit, if present.
        String limit = uri.getQueryParameter(QUERY_LIMIT);
        // A limit of "20" with offset "40" becomes "40,20", that is, skip 40 rows and return 20.
        if (limit != null) {
            String offset = uri.getQueryParameter(QUERY_OFFSET);
            if (offset != null) {
                limit = offset + "," + limit;
            }
        }

        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder, limit);

        // Tell the cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Album rows are changed only through updateInternal, which this class calls itself.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Add albums directly, bypassing the need to sync. Primarily useful for testing.
     * @param reader a reader positioned before the first album object.
     * @return the number of albums loaded.
     */
    public int addAlbums(JsonReader reader) {
        // If reading fails, the IOException is printed and 0 is returned. Observers hear of the
        // change only when at least one album was loaded.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        AlbumSync albumSync = mSyncFactory.getAlbumSync(getContext(), db);

        int total = 0;
        try {
            total = albumSync.fromJsonArray(reader);
            if (total > 0) {
                ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange(Album.Albums.CONTENT_URI, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        albumSync.close();

        return total;
    }

    /**
     * Add photos directly, bypassing the need to sync. Primarily useful for testing.
     * @param reader a reader positioned before the first photo object.
     * @return the number of photos loaded.
     */
    public int addPhotos(JsonReader reader) {
        // Same flow as addAlbums, but for photos, and it notifies the all-photos URI.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        PhotoSync photoSync = mSyncFactory.getPhotoSync(getContext(), db);

        int total = 0;
        try {
            total = photoSync.fromJsonArray(reader);
            if (total > 0) {
                ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange(Photo.Photos.getAllPhotosContentUri(), null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        photoSync.close();

        return total;
    }

    /**
     * Only single-album URIs are accepted. The row is picked by the id in the URI, and whereClause
     * and whereArgs are ignored.
     */
    private int updateInternal(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        int updated = 0;

        switch (sUriMatcher.match(uri)) {
            case ALBUM_ID:
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                String[] albumId = new String[] {uri.getPathSegments().get(1) };
                updated = db.update("albums", values, "_id=?", albumId);
                if (updated > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;

            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }

        return updated;
    }

    /**
     * Remove all photos and albums from the main database, and clear
     * the disk caches.
     */
    public void reset() {
        // The downloader is stopped first so it does not keep filling the caches being cleared; it
        // is not restarted here.
        stopDownloader();

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        mDbHelper.reset(db);

        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(Album.Albums.CONTENT_URI, null);
        resolver.notifyChange(Photo.Photos.getAllPhotosContentUri(), null);

        // Caches that were never created are null and are skipped.
        if (mFullscreenCache != null) {
            mFullscreenCache.deleteAll();
        }
        if (mThumbnailCache != null) {
            mThumbnailCache.deleteAll();
        }
        if (mAlbumCache != null) {
            mAlbumCache.deleteAll();
        }
    }

    public boolean isSyncing() {
        return mSyncing.get();
    }

    /**
     * Synchronizes photos and albums with the server. This should be called in a background
     * thread, because it may take a while.
     */
    public void sync(String account, SyncResult result) {
        sync(account, result, false);
    }

    /**
     * Synchronizes photos and albums with the server. This should be called in a background
     * thread, because it may take a while.
     *
     * @param forceByAlbum if true, photos will be downloaded album-by-album.
     */
    public void sync(String account, SyncResult result, boolean forceByAlbum) {
        // compareAndSet lets only one sync run at a time. A call made while another sync runs
        // returns at once, with no broadcast and no work done.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mSyncing.compareAndSet(false, true)) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
            Intent start = new Intent(ACTION_SYNC);
            start.putExtra(EXTRA_SYNC_STATE, true);
            lbm.sendBroadcast(start);

            try {
                // Thumbnail downloading pauses during sync and is restarted in the finally block.
                stopDownloader();

                // Always sync albums first, so any photos will have some place to go.
                boolean success = syncAlbums(account, result, db);
                // syncAlbums returns whether album sync reported changes. When albums are
                // unchanged, photo sync is skipped entirely.
                if (success) {
                    syncPhotos(account, result, db, forceByAlbum);
                }

                // Always write the time of the last synchronization, but only
                // write etag if there's no error.
                writeMetadata(db, METADATA_KEY_LAST_SYNC, Long.toString(System.currentTimeMillis()));
                // The stored etag reflects only a sync that finished without errors and whose
                // album sync returned one; in every other case the stored etag is removed.
                if (!result.hasError() && mEtag != null) {
                    Log.i(TAG, "Successful sync: saving etag " + mEtag);
                    writeMetadata(db, METADATA_KEY_ETAG, mEtag);
                } else {
                    clearMetadata(db, METADATA_KEY_ETAG);
                }
            } finally {
                // The flag is cleared before the end broadcast, so receivers that call isSyncing
                // see false. This block runs even if sync throws.
                mEtag = null;
                mSyncing.set(false);
                Intent done = new Intent(ACTION_SYNC);
                done.putExtra(EXTRA_SYNC_STATE, false);
                lbm.sendBroadcast(done);

                startDownloader();
            }
        }
    }

    /**
     * The etag is read before close, and sync later saves or discards it depending on the result.
     */
    private boolean syncAlbums(String account, SyncResult result, SQLiteDatabase db) {
        AlbumSync albumSync = mSyncFactory.getAlbumSync(getContext(), db);
        boolean resultChanged = albumSync.sync(account, result);
        mEtag = albumSync.getETag();
        albumSync.close();

        if (resultChanged) {
            ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(Album.Albums.CONTENT_URI, null);
        }

        return resultChanged;
    }

    /**
     * EXISTS yields 1 or 0. An empty photo table with no forcing gets one bulk sync; otherwise
     * photos are synced album by album.
     */
    private void syncPhotos(String account, SyncResult result, SQLiteDatabase db, boolean forceByAlbum) {
        PhotoSync photoSync = mSyncFactory.getPhotoSync(getContext(), db);

        String query = "SELECT EXISTS (SELECT * FROM photos)";
        long existingPhotos = DatabaseUtils.longForQuery(db, query, null);

        if (forceByAlbum || existingPhotos > 0) {
            Log.i(TAG, "Syncing photos by albums");
            syncPhotosByAlbums(photoSync, account, result);
        } else {
            Log.i(TAG, "Syncing all photos at once");
            syncAllPhotos(photoSync, account, result);
        }

        photoSync.close();
    }

    private void syncAllPhotos(PhotoSync photoSync, String account, SyncResult result) {
        boolean resultChanged = photoSync.sync(account, result);
        if (resultChanged) {
            ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(Photo.Photos.getAllPhotosContentUri(), null);
        }
    }

    /**
     * Albums are paged through this provider's own query, 500 at a time with the newest first.
     * While a source pattern is set, only connected sources' albums are visited.
     */
    private void syncPhotosByAlbums(PhotoSync photoSync, String account, SyncResult result) {
        ContentResolver resolver = getContext().getContentResolver();

        // Sync bulk photos for each of the existing albums.
        // Iterate by batches so as not to query the whole
        // database all at once.
        int albumIdx = 0;
        int albumBatchSize = 500;
        String[] albumProjection = {
                "_id",
                "gemstone_id",
                "thumbnail_url",
                "dirty"
        };
        // Each batch starts only while no error has been recorded, so the first error ends paging.
        while (!result.hasError()) {
            Uri.Builder albumQuery = Album.Albums.CONTENT_URI.buildUpon();
            albumQuery.appendQueryParameter(QUERY_OFFSET, Integer.toString(albumIdx));
            albumQuery.appendQueryParameter(QUERY_LIMIT, Integer.toString(albumBatchSize));
            // The offset advances 0, 500, 1000, and so on.
            Cursor albumCursor = query(albumQuery.build(), albumProjection, null, null,
                                    "ctime DESC");

            // Returning here also skips the orphan-photo sync and the removal of old generations.
            if (albumCursor == null) {
                Log.e(TAG, "Can not query albums, cursor is null");
                return;
            }

            if (albumCursor.moveToFirst()) {
                do {
                    // Build and execute a query for this album.
                    long localId = albumCursor.getLong(0);
                    String gemId = albumCursor.getString(1);
                    String thumbnailUrl = albumCursor.getString(2);
                    boolean dirty = albumCursor.getInt(3) == 0 ? false : true;

                    // Dirty albums are fetched again and their observers notified if anything
                    // changed. Clean albums skip the fetch and only get their generation updated.
                    if (dirty) {
                        // Album has pending changes, sync bulk photos again
                        if (photoSync.syncByAlbum(account, result, localId, gemId)) {
                            // Album changed, tell anyone watching
                            resolver.notifyChange(Photo.Photos.getContentUri(localId), null);
                            resolver.notifyChange(Photo.Photos.getAllPhotosContentUri(), null);
                        }
                    } else {
                        // Album is in good shape, just update its generation.
                        photoSync.updateGeneration(localId);
                    }

                    // An album with no cover URL gets one from its photos. This runs after the
                    // album's photos are synced, so new photos can supply it.
                    if (thumbnailUrl == null) {
                        setAlbumThumbnail(localId);
                    }
                } while (albumCursor.moveToNext());
            }

            // A full batch means there may be more; move to the next batch.
            int numReturned = albumCursor.getCount();
            // With 1200 albums, the batches return 500, 500 and 200 rows, and 200 < 500 stops the
            // loop. With exactly 1000, a third query returns 0 rows and stops it.
            albumIdx += albumBatchSize;
            albumCursor.close();
            if (numReturned < albumBatchSize) {
                break;
            }
        }


        // Photos that belong to no album are synced in one call with the NO_ALBUMS id and no
        // remote id.
        if (!result.hasError()) {
            // Sync orphan photos (ones that don't belong to any album).
            if (photoSync.syncByAlbum(account, result, PhotoSync.NO_ALBUMS, null)) {
                resolver.notifyChange(Photo.Photos.getAllPhotosContentUri(), null);
            }
        }

        // If there weren't any errors, remove old generations.
        if (!result.hasError()) {
            // Old generations are removed only after the whole pass, orphans included, recorded no
            // error.
            photoSync.removeOldGenerations();
        }
    }

    /**
     * Queries the album's photo list sorted by ascending ctime with limit 1, so the oldest photo's
     * desktop-size URL and dimensions become the cover. The album row is updated through
     * updateInternal, which notifies the album's URI. An album with no photos keeps a null URL and
     * is tried again on the next sync.
     */
    private void setAlbumThumbnail(long albumId) {
        // Use the first photo of the album as its cover.
        String[] projection = { "desktop_size_url",
                                "desktop_size_width",
                                "desktop_size_height"
                              };
        Uri.Builder albumQuery = Photo.Photos
                                      .getContentUri(albumId)
                                      .buildUpon()
                                      .appendQueryParameter(QUERY_LIMIT, "1");
        Cursor photoCursor = query(albumQuery.build(), projection, null, null,
                                "ctime");

        if (photoCursor == null) {
            Log.e(TAG, "Can't query for album photos");
        } else {
            if (photoCursor != null && photoCursor.moveToFirst()) {
                ContentValues values = new ContentValues(3);
                values.put("thumbnail_url", photoCursor.getString(0));
                values.put("thumbnail_width", photoCursor.getInt(1));
                values.put("thumbnail_height", photoCursor.getInt(2));

                Uri albumUri = ContentUris.withAppendedId(Album.Albums.CONTENT_URI, albumId);
                updateInternal(albumUri, values, null, null);
            } else {
                Log.w(TAG, "Album " + albumId + " has no photos, can't set cover");
            }
            photoCursor.close();
        }
    }

    /**
     * Stopping first guarantees a fresh downloader; the start is a no-op while no thumbnail cache
     * exists.
     */
    public void resetDownloader() {
        stopDownloader();
        startDownloader();
    }

    /**
     * The null check keeps a second call from starting a second downloader.
     */
    private void startDownloader() {
        if (mThumbnailCache != null && mThumbnailDownloader == null) {
            mThumbnailDownloader = new ThumbnailDownloader(this, mThumbnailCache);
            mThumbnailDownloader.start();
        }
    }

    private void stopDownloader() {
        if (mThumbnailDownloader != null) {
            mThumbnailDownloader.stop();
            mThumbnailDownloader = null;
        }
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public AlbumCoverCache getAlbumCache() {
        return mAlbumCache;
    }

    /**
     * Create the cache for album covers.
     */
    public AlbumCoverCache createAlbumCache(int width, int height) {
        // If the cache already exists it is returned as is: the requested size is ignored and the
        // saved size is not changed.
        if (mAlbumCache != null) {
            Log.w(TAG, "Album cache already exists");
        } else {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            mAlbumCache = new AlbumCoverCache(db, mCachePrefix, width, height);

            // Save size for future instantiations of this provider.
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt(PREFS_ALBUM_WIDTH, width);
            prefsEdit.putInt(PREFS_ALBUM_HEIGHT, height);
            // commit writes synchronously, so the size is on disk before this returns and a later
            // onCreate can rebuild the cache.
            prefsEdit.commit();
        }

        return mAlbumCache;
    }

    public ThumbnailCache getThumbnailCache() {
        return mThumbnailCache;
    }

    /**
     * Turn on the thumbnail cache.
     */
    public ThumbnailCache createThumbnailCache(int width, int height) {
        // Creating this cache does not start the downloader; that happens on the next
        // resetDownloader or at the end of a sync.
        if (mThumbnailCache != null) {
            Log.w(TAG, "Thumbnail cache already exists");
        } else {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            mThumbnailCache = new ThumbnailCache(db, mCachePrefix, width, height);

            // Save size for future instantiations of this provider.
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt(PREFS_THUMBNAIL_WIDTH, width);
            prefsEdit.putInt(PREFS_THUMBNAIL_HEIGHT, height);
            prefsEdit.commit();
         }

        return mThumbnailCache;
    }

    public FullscreenPhotoCache getFullscreenPhotoCache() {
        return mFullscreenCache;
    }

    public FullscreenPhotoCache createFullscreenPhotoCache(int width, int height) {
        // Same rules as the other caches: an existing cache is returned unchanged, and a new one
        // saves its size for onCreate.
        if (mFullscreenCache != null) {
            Log.w(TAG, "Fullscreen photo cache already exists");
        } else {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            mFullscreenCache = new FullscreenPhotoCache(db, mCachePrefix, width, height);

            // Save size for future instantiations of this provider.
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt(PREFS_FULLSCREEN_WIDTH, width);
            prefsEdit.putInt(PREFS_FULLSCREEN_HEIGHT, height);
            prefsEdit.commit();
        }

        return mFullscreenCache;
    }

    public String readMetadata(String key) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return readMetadata(db, key);
    }

    /**
     * Returns null both when the key has no row and when its row stores a null value, as a
     * delete's cleared etag does.
     */
    static String readMetadata(SQLiteDatabase db, String key) {
        String value = null;
        Cursor c = db.query("metadata",
                new String[] { "value"},
                "key=?", new String[] { key }, null, null, null, "1");
        if (c.moveToFirst()) {
            value = c.getString(0);
        }
        c.close();

        return value;
    }

    public void writeMetadata(String key, String value) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        writeMetadata(db, key, value);
    }

    /**
     * REPLACE inserts the row, or replaces an existing row that conflicts with it on a unique
     * constraint. A null value is stored as SQL NULL.
     */
    static void writeMetadata(SQLiteDatabase db, String key, String value) {
        ContentValues metadata = new ContentValues(2);
        metadata.put("key", key);
        metadata.put("value", value);

        db.replace("metadata", null, metadata);
    }

    /**
     * Unlike writing null, this removes the key's row entirely.
     */
    static void clearMetadata(SQLiteDatabase db, String key) {
        db.delete("metadata", "key = ?", new String[] { key });
    }

    // Provide a way to inject different SyncFactories for testing.
    private SyncFactory mSyncFactory = new SyncFactory() {
        @Override
        public PhotoSync getPhotoSync(Context context, SQLiteDatabase db) {
            return new PhotoSync(context, db);
        }

        @Override
        public AlbumSync getAlbumSync(Context context, SQLiteDatabase db) {
            return new AlbumSync(context, db);
        }
    };
    /**
     * Takes effect for the next sync, addAlbums or addPhotos call, so tests should set it before
     * calling those.
     */
    public void setSyncFactory(SyncFactory factory) {
        mSyncFactory = factory;
    }

    /**
     * Gives callers outside the provider direct read access to the same database the queries use.
     */
    public SQLiteDatabase getReadableDatabase() {
        return mDbHelper.getReadableDatabase();
    }

    @Override
    public void onStateChanged(BaseAccountProvider provider) {
        // Ignored.
    }

    /**
     * One placeholder per source: three sources give "(?,?,?)". No sources gives null, which
     * removes the filter so all rows are shown.
     */
    @Override
    public void onSourcesChanged(BaseAccountProvider provider) {
        Collection<ConnectedSource> sources = provider.getSources();

        // Build a placeholder list "(?,?,...)" for an IN clause, one per
        // source; null if there are no sources.
        String sourcePattern = null;
        if (sources.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for (int i = 0; i < sources.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            sb.append(")");
            sourcePattern = sb.toString();
        }

        setSourcePattern(sourcePattern);
    }

    /**
     * Any state other than HasSource drops the filter, so queries return rows from every source.
     */
    @Override
    public void onSourcesStateChanged(BaseAccountProvider provider) {
        // Treat all other states as the default
        if (provider.getSourcesState() != BaseAccountProvider.SourcesState.HasSource) {
            setSourcePattern(null);
        }
    }

    @Override
    public void onAvailableSourcesChanged(BaseAccountProvider provider) {
        // Ignored.
    }

    /**
     * TextUtils.equals treats two nulls as equal, so observers of both list URIs are told to
     * requery only when the pattern really changes.
     */
    private void setSourcePattern(String pattern) {
        if (!TextUtils.equals(pattern, mSourcePattern)) {
            mSourcePattern = pattern;
            ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(Album.Albums.CONTENT_URI, null);
            resolver.notifyChange(Photo.Photos.getAllPhotosContentUri(), null);
        }
    }
}
