/*
 * Stores each cache entry as a file on disk and indexes it in an SQLite table mapping key to an
 * auto-increment id and a generation timestamp. The id fixes the file location,
 * prefix/(id/1000)/key, so each directory covers at most 1000 ids and keys are used directly as
 * file names. Lookups go through getId, which matches only entries whose timestamp is at least the
 * requested generation. Writes insert the row first, replacing any existing row for the same key,
 * then place the file.
 */
package com.calmevia.FireDrill.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class DBCache implements Cache {
    private final SQLiteDatabase mDb;
    private final String mName;
    private final String mPrefix;
    private final File mCacheDir;
    /**
     * One compiled lookup shared by all callers; its use is synchronized because its bindings are
     * shared state.
     */
    private final SQLiteStatement mStatement;

    public DBCache(SQLiteDatabase db, String name, String prefix) {
        mDb = db;
        mName = name;
        mPrefix = prefix;
        mCacheDir = new File(mPrefix);
        // The cache directory must exist before getTempFile creates files in it.
        mCacheDir.mkdirs();
        createTable();
        mStatement = db.compileStatement(
                "SELECT id FROM " + mName + " WHERE key=? AND timestamp >=?");
    }

    public void close() {
        synchronized (mStatement) {
            mStatement.close();
        }
    }

    private void createTable() {
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + mName
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " key TEXT UNIQUE NOT NULL,"
                    + " timestamp INTEGER)");

        // UNIQUE above implies an sqlite index
        mDb.execSQL("DROP INDEX IF EXISTS " + mName + "_key_idx");
    }

    /**
     * Returns -1 when no row matches, since simpleQueryForLong throws SQLiteDoneException, a
     * SQLiteException, on an empty result.
     */
    private long getId(String key, long timestamp) {
        synchronized (mStatement) {
            mStatement.bindString(1, key);
            mStatement.bindLong(2, timestamp);
            try {
                return mStatement.simpleQueryForLong();
            } catch (SQLiteException e) {
                return -1;
            }
        }
    }

    private File getDir(long id) {
        // Ids are bucketed by thousands: id 2345 goes to prefix/2, id 999 to prefix/0.
        return new File(mPrefix + "/" + id / 1000);
    }

    private File getFile(String key, long id) {
        return new File(mPrefix + "/" + id / 1000 + "/" + key);
    }

    /**
     * Null when the key is unknown, older than this generation, or its file is gone from disk.
     */
    protected File getFileByKey(String key, long generation) {
        long id = getId(key, generation);
        if (id >= 0) {
            File file = getFile(key, id);
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }

    @Override
    public boolean isDataAvailable(String key, long generation) {
        File file = getFileByKey(key, generation);
        return (file != null);
    }

    @Override
    public byte[] get(String key, long generation) {
        File file = getFileByKey(key, generation);
        if (file == null) {
            return null;
        }
        BufferedInputStream s = null;
        byte[] data;
        try {
            FileInputStream fs = new FileInputStream(file);
            s = new BufferedInputStream(fs, 16 * 1024);
            // The whole file is read into one array sized by its length; an IOException is
            // reported as null, like a miss.
            data = new byte[(int) file.length()];
            s.read(data);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(s);
        }

        return data;
    }

    public File getTempFile() throws IOException {
        // Temp files live inside the cache directory, so put with a File can move them into place
        // by renaming.
        return File.createTempFile(mName, null, mCacheDir);
    }

    public void put(String key, long generation, File file) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("timestamp", generation);

        // insert returns -1 when the UNIQUE key already exists; the old row and file are removed
        // and the insert retried, so a re-put gets a new id and location.
        long id = mDb.insert(mName, null, values);
        if (id < 0) {
            delete(key);
            id = mDb.insert(mName, null, values);
        }
        if (id >= 0) {
            File d = getDir(id);
            if (!d.exists()) {
                d.mkdirs();
            }

            File f = getFile(key, id);
            // The given file is moved, not copied; if no row could be inserted it is deleted
            // instead.
            file.renameTo(f);
        } else {
            file.delete();
        }
    }

    @Override
    public void put(String key, long generation, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("timestamp", generation);

        // Same UNIQUE-key retry as the File variant above.
        long id = mDb.insert(mName, null, values);
        if (id < 0) {
            delete(key);
            id = mDb.insert(mName, null, values);
        }
        if (id >= 0) {
            File d = getDir(id);
            if (!d.exists()) {
                d.mkdirs();
            }

            File f = getFile(key, id);

            FileOutputStream fs = null;
            try {
                f.createNewFile();
                fs = new FileOutputStream(f);
                BufferedOutputStream s = new BufferedOutputStream(fs, 16 * 1024);
                s.write(data, 0, data.length);
                s.flush();
                s.close();
                fs.close();
            } catch (IOException e) {
                // A failed write also removes the new row, so no lookup finds an entry whose file
                // is missing or partial.
                IOUtils.closeQuietly(fs);
                delete(key);
            }
        }
    }

    @Override
    public void delete(String key) {
        // Timestamp 0 matches the key whatever non-negative generation it was stored with.
        long id = getId(key, 0);
        if (id >= 0) {
            mDb.delete(mName,
                       "id=?",
                       new String[] { Long.toString(id) });

            File f = getFile(key, id);
            f.delete();
        }
    }

    @Override
    public void deleteAll() {
        // The table and file tree are cleared together; the prefix directory is recreated
        // afterwards because deleteRecursive removes it too.
        mDb.execSQL("DROP TABLE IF EXISTS " + mName);
        createTable();
        deleteRecursive(new File(mPrefix));
        mCacheDir.mkdirs();
    }

    /**
     * Deletes children depth-first; after the first failure && stops deleting the remaining
     * siblings and the parent is kept. A path that does not exist yields false.
     */
    private boolean deleteRecursive(File path) {
        boolean ok = true;
        if (path.exists()) {
            if (path.isDirectory()) {
                for (File f : path.listFiles()) {
                    ok = ok && deleteRecursive(f);
                }
            }

            if (ok) {
                return path.delete();
            }
        }

        return false;
    }
}
