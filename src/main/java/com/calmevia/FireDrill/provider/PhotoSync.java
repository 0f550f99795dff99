/*
 * Downloads pages of photo JSON and stores them in the photos table, linking each photo to albums
 * through album_items, either for every photo or for one album set up by syncByAlbum. sync fills
 * an album id cache for full syncs, runs the inherited sync that fetches pages from getUri and
 * hands each one to parse, then clears album dirty flags if no error was recorded. parse feeds the
 * media_dicts array to fromJsonArray, which reuses one Photo per page inside a transaction,
 * filling it via fromJson, parseMediaSizes and parseGroups before saving. Each saved row carries a
 * generation number, so removeOldGenerations can delete photos that a full sync did not refresh.
 */
package com.calmevia.FireDrill.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.calmevia.FireDrill.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoSync extends GemstoneSync {
    private static final String TAG = "GemstoneSync";

    /**
     * -1 means a full sync; a value of 0 or more restricts this pass to one album and stops
     * removeOldGenerations from deleting.
     */
    private long mAlbumId = -1;
    private String mGemstoneId;
    /**
     * Album gemstone_id to local _id, filled only for full syncs and emptied after each sync.
     */
    private final HashMap<String, Long> mCachedAlbumMap = new HashMap<String, Long>();

    private final static int THUMB_DIM = 285;
    private final static int DESK_WIDTH = 1024;

    public static final long NO_ALBUMS = 0;

    private final SQLiteStatement mClearDirtyStatement;
    private final SQLiteStatement mClearDirtyAlbumStatement;

    private final SQLiteStatement mInsertAlbumItemStatement;

    public PhotoSync(Context context, SQLiteDatabase db) {
        super(context, db);
        mClearDirtyStatement = mDb.compileStatement(
                "UPDATE albums SET dirty=0");
        mClearDirtyAlbumStatement = mDb.compileStatement(
                "UPDATE albums SET dirty=0 WHERE _id =?");
        mInsertAlbumItemStatement = mDb.compileStatement(
                "INSERT OR IGNORE INTO album_items (album_id,photo_id) VALUES (?, ?)");
    }

    /**
     * @return Whether the Album has been updated.
     */
    public boolean syncByAlbum(String authorizationHeader, SyncResult syncResult, long albumId
            , String gemstoneId) {
        // These fields drive getUri and fromJsonArray during the sync below, so they must be set
        // before it runs.
        mAlbumId = albumId;
        if (mAlbumId != NO_ALBUMS) {
            mGemstoneId = gemstoneId;
        } else {
            // With albumId equal to NO_ALBUMS, the group request is made for the id "nil" instead
            // of the caller's id.
            mGemstoneId = "nil";
        }
        boolean modified = sync(authorizationHeader, syncResult);
        // Resetting afterwards makes a later plain sync() run as a full sync again.
        mAlbumId = -1;
        mGemstoneId = null;
        return modified;
    }

    /**
     * Closes the three statements compiled in the constructor before the superclass closes its own
     * resources.
     */
    public void close() {
        mInsertAlbumItemStatement.close();
        mClearDirtyAlbumStatement.close();
        mClearDirtyStatement.close();
        super.close();
    }

    @Override
    public boolean sync(String authorizationHeader, SyncResult syncResult) {
        prepareAlbumsMap();
        boolean modified = super.sync(authorizationHeader, syncResult);
        // Dropping the cache after each run keeps album ids added or removed later from being
        // served from an old map.
        mCachedAlbumMap.clear();
        if (!syncResult.hasError()) {
            // A single-album sync clears only that album's dirty flag; a full sync clears the flag
            // on every album.
            if (mAlbumId != -1) {
                mClearDirtyAlbumStatement.bindLong(1, mAlbumId);
                mClearDirtyAlbumStatement.execute();
            } else {
                mClearDirtyStatement.execute();
            }
        }
        return modified;
    }

    @Override
    protected long getNextGeneration() {
        // Stays 0 when the cursor is null; otherwise one more than the highest stored generation,
        // so a maximum of 7 gives 8.
        long generation = 0;
        Cursor maxGenerationCursor = mDb.query("photos", new String[] { "MAX(generation)" },
                null, null, null, null, null);
        if (maxGenerationCursor == null) {
            Log.w(TAG, "Can not get next generation: cursor is null");
        } else {
            if (maxGenerationCursor.moveToFirst()) {
                generation =maxGenerationCursor.getLong(0);
                generation++;
            }
            maxGenerationCursor.close();
        }
        return generation;
    }

    @Override
    protected SQLiteStatement createStatement() {
        // The 15th parameter feeds a subselect that finds the existing _id for the same
        // gemstone_id, so REPLACE keeps the row id of a photo already stored; for a new photo the
        // subselect gives NULL and SQLite assigns a fresh _id.
        return mDb.compileStatement("INSERT OR REPLACE INTO photos (gemstone_id,title,ctime"
                + ",thumbnail_url,thumbnail_width,thumbnail_height"
                + ",desktop_size_url,desktop_size_width,desktop_size_height"
                + ",source_name,url,generation,timeline_skip,source_id"
                + ",_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " (SELECT _id FROM photos WHERE gemstone_id=?))");
    }

    /*
     * (non-Javadoc)
     * @see com.calmevia.FireDrill.provider.GemstoneSync#getUri(int, int)
     */
    @Override
    protected Uri getUri(int page, int pagesize) {
        Uri.Builder builder = Uri.parse(Constants.BASE_URL).buildUpon();
        // A non-null mGemstoneId requests one group's photos with page and pagesize as query
        // parameters; otherwise the paged list of all photos is requested.
        if (mGemstoneId != null) {
            builder.appendEncodedPath("api/0/group/");
            builder.appendPath(mGemstoneId);
            builder.appendQueryParameter("page", Integer.toString(page));
            builder.appendQueryParameter("pagesize", Integer.toString(pagesize));
            builder.appendQueryParameter("all_sizes", "true");
        } else {
            builder.appendEncodedPath("api/0/photo/by_page");
            // The page number is sent one higher here, so page 0 requests path segment 1.
            builder.appendPath(Integer.toString(page + 1));
            builder.appendPath(Integer.toString(pagesize));
            builder.appendEncodedPath("");
            builder.appendQueryParameter("include_groups","true");
            builder.appendQueryParameter("order", "newest");
            builder.appendQueryParameter("all_sizes", "true");
        }
        return builder.build();
    }

    /**
     * Changes the generation number of all the photo belonging to the given album to match
     * mGeneration.
     */
    public void updateGeneration(long albumId) {
        ContentValues generationValues = new ContentValues(1);
        // Moving these photos up to the current generation keeps them above the cutoff used by
        // removeOldGenerations.
        generationValues.put("generation", mGeneration);
        String where = "_id IN (SELECT photo_id FROM album_items WHERE album_id=?)";
        mDb.update("photos", generationValues, where, new String[] { Long.toString(albumId) });
    }

    /**
     * Removes any photos older than the current generation. Does nothing while a single album
     * is being synced.
     */
    public void removeOldGenerations() {
        removeOldGenerations(mGeneration);
    }

    protected int removeOldGenerations(long beforeGeneration) {
        int rowsDeleted = 0;
        // Deletion is skipped while a single album is syncing, because only that album's photos
        // received the new generation.
        if (mAlbumId < 0) {
            String where = String.format("%s <?", "generation");
            String[] whereArgs = new String[1];
            whereArgs[0] = Long.toString(beforeGeneration);
            // Deletes every photo with a generation below the argument; with beforeGeneration 8,
            // rows of generation 7 and lower go.
            rowsDeleted = mDb.delete("photos", where, whereArgs);
        }
        return rowsDeleted;
    }

    @Override
    protected void onPageNotModified() {
        // When an album's page is unchanged, its photos are re-tagged with the current generation
        // so a full cleanup does not delete them.
        if (mAlbumId >= 0) {
            updateGeneration(mAlbumId);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.calmevia.FireDrill.provider.GemstoneSync#parse(
     *  com.google.gson.stream.JsonReader,  com.calmevia.FireDrill.provider.GemstoneSync.FirstPageSyncResult)
     */
    @Override
    protected int parse(JsonReader jsonReader, GemstoneSync.FirstPageSyncResult syncResult)
            throws IOException {
        int count = 0;
        int insertCount = 0;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            // Keys may come in any order; unknown keys are skipped, so a response without
            // media_dicts returns 0 saved photos.
            if (name.equals("media_dicts")) {
                insertCount = fromJsonArray(jsonReader);
            } else if (name.equals("count")) {
                count = jsonReader.nextInt();
            } else{
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        // The server's total count is reported only when the caller supplied a result object.
        if(syncResult != null){
            syncResult.count = count;
        }

        return insertCount;
    }

    public int fromJsonArray(JsonReader jsonReader)
            throws IOException {
        int count = 0;

        // One Photo is reused for the whole array; the album id passed here becomes its permanent
        // link during a single-album sync.
        Photo p = new Photo(mAlbumId, mGeneration);
        jsonReader.beginArray();
        // All rows of a page commit together; if parsing throws partway through, endTransaction
        // runs without success and the page is rolled back.
        mDb.beginTransaction();
        try {
            while (jsonReader.hasNext()) {
                fromJson(jsonReader, p);
                long id = p.save(mStatement);
                // save returns -1 for a photo that fails verify or cannot be inserted, and such
                // photos get no album links.
                if (id >= 0) {
                    count++;
                    p.saveToAlbums(mInsertAlbumItemStatement, id);
                }
                p.clear();
                // Required because bind leaves optional parameters unbound when they are null,
                // which would otherwise reuse the previous photo's title, url or source_id.
                mStatement.clearBindings();
            }
            jsonReader.endArray();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return count;
    }

    private void fromJson(JsonReader jsonReader, Photo photo) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.compareTo("id") == 0) {
                photo.gemstoneId = jsonReader.nextString();
            } else if (name.compareTo("title") == 0) {
                photo.title = jsonReader.nextString();
            } else if (name.compareTo("ctime") == 0) {
                photo.ctime = jsonReader.nextLong();
            } else if (name.compareTo("sizes") == 0) {
                parseMediaSizes(jsonReader, photo);
            } else if (name.compareTo("source_name") == 0 &&
                    jsonReader.peek() == JsonToken.STRING) {
                photo.sourceName = jsonReader.nextString();
            } else if (name.compareTo("url") == 0 &&
                    jsonReader.peek() == JsonToken.STRING) {
                photo.url = jsonReader.nextString();
            } else if (name.compareTo("timeline_skip") == 0) {
                photo.skipTimeline = jsonReader.nextBoolean();
            } else if (name.compareTo("group_ids") == 0) {
                parseGroups(jsonReader, photo);
            } else if (name.compareTo("source_id") == 0) {
                photo.sourceId = jsonReader.nextString();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    private static final class Photo {
        String gemstoneId;
        String title;
        long ctime;
        int thumbWidth;
        int thumbHeight;
        String thumbUrl;
        int deskWidth;
        int deskHeight;
        String deskUrl;
        String sourceName;
        String url;
        boolean skipTimeline;
        /**
         * Local album ids this photo is linked to after it is saved.
         */
        ArrayList<Long> albumIds = new ArrayList<Long>();
        /**
         * Set when the constructor received an album id, so clear() keeps that id between photos.
         */
        boolean oneAlbum;
        /**
         * Written into every saved row and compared by removeOldGenerations.
         */
        long generation;
        String sourceId;

        public Photo(long albumId, long generation) {
            if (albumId >= 0) {
                albumIds.add(albumId);
                oneAlbum = true;
            }
            this.generation = generation;
        }

        /**
         * Save photo into the database
         *
         * @return The new database id, or -1 if the photo is invalid or couldn't be saved.
         */
        public long save(SQLiteStatement stm) {
            long id = -1;
            if (verify()) {
                try {
                    bind(stm);
                    // The photo's own SQLException is logged and swallowed, so one bad row does
                    // not abort the page's transaction.
                    id = stm.executeInsert();
                } catch (SQLException e) {
                    Log.w(TAG, "Error inserting photo into database: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            return id;
        }

        /**
         * Save the album-photo links to the database.
         */
        public void saveToAlbums(SQLiteStatement stm, long id) {
            // album_items uses INSERT OR IGNORE, so a link that already exists is skipped rather
            // than raising an error.
            for (long albumId: albumIds) {
                try {
                    stm.bindLong(1, albumId);
                    stm.bindLong(2, id);
                    stm.execute();
                } catch (SQLException e) {
                    Log.w(TAG, "Error inserting album item into database: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        /**
         * Make sure this object contains all the info required to be inserted
         *
         * @return true if we are valid, otherwise false.
         */
        private boolean verify() {
            // Checks every required field instead of stopping at the first gap, so each missing
            // one is logged; title, url, sourceId and skipTimeline are optional.
            boolean valid = true;
            if (gemstoneId == null) {
                Log.w(TAG, "Invalid photo, missing id");
                valid = false;
            }
            // A ctime of 0 counts as missing, since 0 is also the value clear() resets it to.
            if (ctime == 0) {
                Log.w(TAG, "Invalid photo, missing ctime");
                valid = false;
            }
            if (sourceName == null) {
                Log.w(TAG, "Invalid photo, missing sourceName");
                valid = false;
            }
            if (thumbUrl == null) {
                Log.w(TAG, "Invalid photo, missing thumbnail URL");
                valid = false;
            }
            if (thumbWidth == 0) {
                Log.w(TAG, "Invalid photo, missing thumbnail width");
                valid = false;
            }
            if (thumbHeight == 0) {
                Log.w(TAG, "Invalid photo, missing thubmnail height");
                valid = false;
            }
            if (deskUrl == null) {
                Log.w(TAG, "Invalid photo, missing desktop URL");
                valid = false;
            }
            if (deskWidth == 0) {
                Log.w(TAG, "Invalid photo, missing desktop width");
                valid = false;
            }
            if (deskHeight == 0) {
                Log.w(TAG, "Invalid photo, missing desktop height");
                valid = false;
            }

            return valid;
        }

        private void clear() {
            gemstoneId = null;
            title = null;
            ctime = 0;
            sourceName = null;
            url = null;
            skipTimeline = false;
            thumbUrl = null;
            thumbWidth = 0;
            thumbHeight = 0;
            deskUrl = null;
            deskWidth = 0;
            deskHeight = 0;
            sourceId = null;
            // When syncing a single album, keep its id for every photo.
            if (!oneAlbum) {
                albumIds.clear();
            }
        }

        /**
         * Bind our parameters to the provided SQLiteStatement
         *
         * @param stm
         *            A prepared SQLiteStatement
         */
        private void bind(SQLiteStatement stm) {
            stm.bindString(1, gemstoneId);
            if (title != null) {
                stm.bindString(2, title);
            }
            stm.bindLong(3, ctime);
            stm.bindString(4, thumbUrl);
            stm.bindLong(5, thumbWidth);
            stm.bindLong(6, thumbHeight);
            stm.bindString(7, deskUrl);
            stm.bindLong(8, deskWidth);
            stm.bindLong(9, deskHeight);
            stm.bindString(10, sourceName);
            if (url != null) {
                stm.bindString(11, url);
            }
            stm.bindLong(12, generation);
            stm.bindLong(13, skipTimeline ? 1 : 0);
            if (sourceId != null) {
                stm.bindString(14, sourceId);
            }
            // Same gemstone_id again, for the subselect that reuses an existing row's _id.
            stm.bindString(15, gemstoneId);
        }
    }

    /**
     * Parse a set of media sizes, and return the best available for thumbnail and desktop sizes.
     */
    private void parseMediaSizes(JsonReader jsonReader, Photo photo) throws IOException {
        // Widths and heights are read as long so the width times height product below is computed
        // in long.
        long thumbWidth = 0;
        long thumbHeight = 0;
        String thumbUrl = null;
        long deskPixelDiff = Long.MAX_VALUE;
        long deskWidth = 0;
        long deskHeight = 0;
        String deskUrl = null;

        jsonReader.beginArray();
        // Each entry is a [width, height, url] array; the loop ends at the first token that is not
        // an array, normally the closing bracket.
        while (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
            jsonReader.beginArray();
            long width = jsonReader.nextLong();
            long height = jsonReader.nextLong();
            String url = jsonReader.nextString();
            jsonReader.endArray();

            // Pick the smallest version that is larger than (or equal to) our thumb size.
            if (thumbUrl == null //
                    || ((width >= THUMB_DIM && height >= THUMB_DIM) //
                        && (thumbWidth < THUMB_DIM || thumbHeight < THUMB_DIM || width < thumbWidth))) {
                thumbWidth = width;
                thumbHeight = height;
                thumbUrl = url;
            }

            // Pick the version whose pixel count is closest to one megapixel.
            long candidatePixDiff = Math.abs((1 << 20) - (width * height));
            if (deskUrl == null || candidatePixDiff < deskPixelDiff) {
                deskPixelDiff = candidatePixDiff;
                deskWidth = width;
                deskHeight = height;
                deskUrl = url;
            }
        }
        jsonReader.endArray();

        // An empty sizes array leaves both URLs null and all dimensions 0, which makes verify
        // reject the photo.
        photo.thumbWidth = (int) thumbWidth;
        photo.thumbHeight = (int) thumbHeight;
        photo.thumbUrl = thumbUrl;
        photo.deskWidth = (int) deskWidth;
        photo.deskHeight = (int) deskHeight;
        photo.deskUrl = deskUrl;
    }

    private void parseGroups(JsonReader jsonReader, Photo photo) throws IOException {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            String gemstoneId = jsonReader.nextString();
            long albumId = getAlbumIdForGemstoneId(gemstoneId);
            // Groups with no matching local album give -1 and are left out of the photo's links.
            if (albumId >= 0) {
                photo.albumIds.add(albumId);
            }
        }
        jsonReader.endArray();
    }

    private void prepareAlbumsMap() {
        // The map is only built for full syncs; during a single-album sync every lookup goes to
        // the database.
        if (mAlbumId < 0) {
            final String[] projection = new String[] { "_id", "gemstone_id" };
            Cursor albums = mDb.query("albums", projection, null, null,
                    null, null, null);
            if (albums != null) {
                if (albums.moveToFirst()) {
                    do {
                        mCachedAlbumMap.put(albums.getString(1), albums.getLong(0));
                    } while (albums.moveToNext());
                }
                albums.close();
            }
        }
    }

    /**
     * Finds the album ID for a Gemstone ID.
     *
     * @return The album ID, or -1 if no album has that Gemstone ID.
     */
    private long getAlbumIdForGemstoneId(String gemstoneId) {
        // A miss in the map falls back to a direct query, and the result of that query is not
        // added to the map.
        Long val = mCachedAlbumMap.get(gemstoneId);
        if (val == null) {
            try {
                val = DatabaseUtils.longForQuery(mDb,
                        "SELECT _id FROM albums WHERE gemstone_id =?",
                        new String[] { gemstoneId });
            } catch (SQLiteDoneException e) {
                Log.w(TAG, "Could not find album " + gemstoneId);
                val = Long.valueOf(-1);
            }
        }
        return val;
    }

    public long getAlbumId() {
        return mAlbumId;
    }
}
