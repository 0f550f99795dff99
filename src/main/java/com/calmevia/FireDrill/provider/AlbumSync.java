/*
 * Syncs the album list from the server into the albums table, one page at a time, as a
 * GemstoneSync subclass. parse reads one page's JSON, fromJsonArray writes that page's albums
 * inside a single transaction, and each album is decoded into a reused Album holder whose save
 * binds it to the shared compiled statement mStatement. Every saved row is stamped with the
 * current mGeneration, so rows not rewritten keep an older generation and removeOldGenerations can
 * delete them. The dirty flag stays set when a stored album is already dirty or its etag changed.
 */
package com.calmevia.FireDrill.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.calmevia.FireDrill.Constants;

import java.io.IOException;

public class AlbumSync extends GemstoneSync {
    private static final String TAG = "AlbumSync";
    /**
     * Target side in pixels; parseSizes picks the cover size whose area is nearest 1024x1024.
     */
    private static final int COVER_WIDTH = 1024;

    public AlbumSync(Context context, SQLiteDatabase db) {
        super(context, db);
    }

    @Override
    protected SQLiteStatement createStatement() {
        // The _id subselect reuses the existing row id for the same gemstone_id, so a replaced
        // album keeps its id; for a new album it yields NULL and SQLite assigns a fresh
        // AUTOINCREMENT key. Parameters 1-11 and 13 are the columns in listed order, and 12 is the
        // subselect's gemstone_id.
        return mDb.compileStatement(
                "INSERT OR REPLACE INTO " + DatabaseHelper.ALBUMS_TABLE_NAME
                        + " ("
                        + "gemstone_id,"
                        + "ctime,"
                        + "title,"
                        + "source_type,"
                        + "source_name,"
                        + "thumbnail_url,"
                        + "thumbnail_width,"
                        + "thumbnail_height,"
                        + "generation,"
                        + "etag,"
                        + "dirty,"
                        + "_id,"
                        + "source_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
                        + " (SELECT _id FROM " + DatabaseHelper.ALBUMS_TABLE_NAME
                        + " WHERE gemstone_id=?), ?)");
    }

    @Override
    protected long getNextGeneration() {
        final String[] projection = { "MAX(generation)" };
        // MAX over an empty table still returns one row holding NULL, which getLong reads as 0, so
        // the first sync gets generation 1; with a stored maximum of 4 the next is 5.
        Cursor c = mDb.query(DatabaseHelper.ALBUMS_TABLE_NAME, projection, null, null, null, null, null);
        long generation;
        if (c == null) {
            Log.w(TAG, "Can not get next generation: cursor is null");
            generation = 0;
        } else {
            if (c.moveToFirst()) {
                generation = c.getLong(0) + 1;
            } else {
                generation = 0;
            }
            c.close();
        }
        return generation;
    }

    @Override
    protected Uri getUri(int page, int pagesize) {
        // For page 2 and pagesize 50 this builds BASE_URL followed by
        // api/0/group/?page=2&pagesize=50&all_sizes=true.
        Uri.Builder builder = Uri.parse(Constants.BASE_URL).buildUpon();
        builder.appendEncodedPath("api/0/group/");
        builder.appendQueryParameter("page", Integer.toString(page));
        builder.appendQueryParameter("pagesize", Integer.toString(pagesize));
        builder.appendQueryParameter("all_sizes", "true");
        return builder.build();
    }

    @Override
    protected String getCurrentEtag() {
        return GemstoneContentProvider.readMetadata(mDb, "etag");
    }

    @Override
    protected int removeOldGenerations(long generation) {
        // Deletes every album whose generation is below the given one, i.e. each row not rewritten
        // since that generation was stamped, and returns the row count.
        return mDb.delete(
                DatabaseHelper.ALBUMS_TABLE_NAME,
                "generation<?",
                new String[] { Long.toString(generation) });
    }

    @Override
    protected int parse(JsonReader reader, FirstPageSyncResult result) throws IOException {
        // items counts albums actually saved, which can differ from the server's count field;
        // count is copied out only when a result object is passed.
        int items = 0, count = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.compareTo("count") == 0) {
                count = reader.nextInt();
            } else if (name.compareTo("group") == 0) {
                items = fromJsonArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (result != null) {
            result.count = count;
        }

        return items;
    }

    public int fromJsonArray(JsonReader reader) throws IOException {
        int items = 0;
        Album album = new Album();
        // One transaction per page array: if parsing throws midway, setTransactionSuccessful is
        // skipped and every album from this array is rolled back.
        mDb.beginTransaction();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // save binds optional parameters only when present, so clearing the holder and the
                // bindings leaves absent fields NULL instead of carrying them over from the
                // previous album.
                album.clear();
                mStatement.clearBindings();
                fromJson(reader, album);
                // Invalid albums and failed inserts are skipped without being counted and do not
                // abort the array.
                if (album.save()) {
                    items++;
                }
            }
            reader.endArray();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        return items;
    }

    private void fromJson(JsonReader reader, Album album) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.compareTo("id") == 0) {
                album.gemstoneId = reader.nextString();
            } else if (name.compareTo("ctime") == 0) {
                album.ctime = reader.nextLong();
            } else if (name.compareTo("title") == 0) {
                album.title = reader.nextString();
            } else if (name.compareTo("source_type") == 0 && reader.peek() == JsonToken.STRING) {
                String value = reader.nextString();
                if (value != null) {
                    album.sourceType = value;
                }
            } else if (name.compareTo("source_name") == 0 && reader.peek() == JsonToken.STRING) {
                String value = reader.nextString();
                if (value != null) {
                    album.sourceName = value;
                }
            } else if (name.compareTo("cover_photo") == 0) {
                parseCoverPhoto(reader, album);
            } else if (name.compareTo("etag") == 0) {
                album.etag = reader.nextString();
            } else if (name.compareTo("source_id") == 0) {
                album.sourceId = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private void parseCoverPhoto(JsonReader reader, Album album)
            throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.compareTo("sizes") == 0) {
                parseSizes(reader, album);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private void parseSizes(JsonReader reader, Album album)
            throws IOException {
        // Each size entry is a [width, height, url] array; the loop stops at the first token that
        // is not an array.
        long minPixelDiff = Long.MAX_VALUE;
        String url = null;
        long width = 0;
        long height = 0;

        reader.beginArray();
        while (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            long w = reader.nextLong();
            long h = reader.nextLong();
            String u = reader.nextString();
            reader.endArray();

            // pick the size whose pixel count is closest to COVER_WIDTH x COVER_WIDTH
            long pixelDiff = Math.abs(COVER_WIDTH * COVER_WIDTH - w * h);
            // Example: 1024x768 differs by 262,144 pixels and 2048x1536 by 2,097,152, so 1024x768
            // wins; the first entry is always taken, and on a tie the earlier one stays because
            // the comparison is strict.
            if (url == null || pixelDiff < minPixelDiff) {
                url = u;
                minPixelDiff = pixelDiff;
                width = w;
                height = h;
            }
        }
        reader.endArray();

        // With an empty size list url stays null and both sizes 0, so save binds none of the cover
        // columns.
        album.coverPhotoWidth = (int) width;
        album.coverPhotoHeight = (int) height;
        album.coverPhotoUrl = url;
    }


    /**
     * Mutable holder reused for every album of an array; save and updateDirty use the outer mDb,
     * mStatement and mGeneration.
     */
    private final class Album {
        String gemstoneId;
        long ctime;
        String title;
        String sourceType;
        String sourceName;
        long coverPhotoWidth;
        long coverPhotoHeight;
        String coverPhotoUrl;
        String etag;
        boolean dirty;
        String sourceId;

        /**
         * dirty starts true and sizes at -1, so an album with no stored row is saved as dirty.
         */
        public void clear() {
            gemstoneId = null;
            title = null;
            ctime = 0;
            sourceType = null;
            sourceName = null;
            coverPhotoWidth = -1;
            coverPhotoHeight = -1;
            coverPhotoUrl = null;
            etag = null;
            dirty = true;
            sourceId = null;
        }

        /**
         * Only a stored row with a non-null etag can clear the flag: old etag "a", old dirty 0 and
         * new etag "a" give a clean album, while a changed etag or an already dirty row keeps it
         * dirty.
         */
        private void updateDirty() {
            String oldEtag = null;
            boolean oldDirty = true;
            Cursor c = mDb.query(DatabaseHelper.ALBUMS_TABLE_NAME,
                                 new String[] { "etag", "dirty" },
                                 "gemstone_id =?",
                                 new String[] { gemstoneId },
                                 null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        oldEtag = c.getString(0);
                        oldDirty = c.getInt(1) != 0;
                    }
                } finally {
                    c.close();
                }
            }

            if (oldEtag != null) {
                dirty = oldDirty || !TextUtils.equals(etag, oldEtag);
            }
        }

        /**
         * All three checks run, so each missing field is logged rather than just the first.
         */
        private boolean verify() {
            boolean valid = true;

            if (gemstoneId == null) {
                Log.w(TAG, "Invalid album, missing id");
                valid = false;
            }

            // ctime 0 counts as missing because clear resets it to 0.
            if (ctime == 0) {
                Log.w(TAG, "Invalid album, missing ctime");
                valid = false;
            }

            if (title == null) {
                Log.w(TAG, "Invalid album, missing title");
                valid = false;
            }

            return valid;
        }

        /**
         * Returns true only for a valid album whose insert succeeded; fromJsonArray counts these.
         */
        public boolean save() {
            if (!verify()) {
                return false;
            }

            updateDirty();

            mStatement.bindString(1, gemstoneId);
            mStatement.bindLong(2, ctime);
            mStatement.bindString(3, title);
            // Unbound optional parameters stay NULL because fromJsonArray clears the bindings
            // before each album.
            if (sourceType != null) {
                mStatement.bindString(4, sourceType);
            }
            if (sourceName != null) {
                mStatement.bindString(5, sourceName);
            }
            // Cover size is bound only together with a URL, so an album without sizes stores NULL
            // rather than the -1 placeholders.
            if (coverPhotoUrl != null) {
                mStatement.bindString(6, coverPhotoUrl);
                mStatement.bindLong(7, coverPhotoWidth);
                mStatement.bindLong(8, coverPhotoHeight);
            }
            mStatement.bindLong(9, mGeneration);
            if (etag != null) {
                mStatement.bindString(10, etag);
            }
            mStatement.bindLong(11, dirty ? 1 : 0);
            // Feeds the _id subselect, not a column.
            mStatement.bindString(12, gemstoneId);
            if (sourceId != null) {
                mStatement.bindString(13, sourceId);
            }
            try {
                mStatement.execute();
            } catch (SQLiteException e) {
                // An insert error is logged and reported as not saved; the transaction carries on
                // with the next album.
                Log.w(TAG, "Error inserting album into database: " + e.getMessage());
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }
}
