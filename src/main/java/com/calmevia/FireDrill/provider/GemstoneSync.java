/*
 * Downloads a paged JSON collection and hands each page to a subclass parser, counting results
 * into a SyncResult. The first page is sent with If-None-Match when an ETag is known. A 304 there
 * ends the sync with no changes, and a 200 causes the remaining pages to load. Each run takes a
 * generation number at construction, and removeOldGenerations is called with it only after every
 * page succeeds, so a failed page leaves earlier data in place. Subclasses supply the SQL
 * statement, URI, parser, generation source and deletion.
 */
package com.calmevia.FireDrill.provider;

import android.content.Context;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.calmevia.FireDrill.FDHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

abstract class GemstoneSync {
    private static final String TAG = "GemstoneSync";
    /**
     * Items per request, and also the step used to work out how many pages follow the first.
     */
    private static final int PAGESIZE = 500;

    protected final Context mContext;
    protected final SQLiteDatabase mDb;
    protected final SQLiteStatement mStatement;
    protected final long mGeneration;
    private final HttpClient mHttpClient;
    private String mEtag = null;

    public GemstoneSync(Context context, SQLiteDatabase db) {
        mContext = context;
        mDb = db;
        mHttpClient = new FDHttpClient(mContext);
        // Both abstract calls run inside this constructor, before any subclass field initializers,
        // so overrides can rely on mContext and mDb but not on the subclass's own fields.
        mGeneration = getNextGeneration();
        mStatement = createStatement();
    }

    protected abstract SQLiteStatement createStatement();

    /**
     * Shuts down the HTTP connection manager, so the object cannot sync again afterwards.
     */
    public void close() {
        mStatement.close();
        mHttpClient.getConnectionManager().shutdown();
    }

    public boolean sync(String token, SyncResult syncResult) {
        FirstPageSyncResult r = new FirstPageSyncResult();
        // Assume that it has been modified
        r.modified = true;
        // Sync first page.
        int updated = syncPage(0, token, syncResult, r);
        // Negative means the first page failed, and syncPage has already counted why in
        // syncResult.
        if (updated < 0) {
            // Failed to sync, no changes made
            Log.w(TAG, "Failed to sync, no changes made");
            return false;
        }
        // If data has been modified, process all pages
        boolean failed = false;
        int deleted = 0;
        if (r.modified) {
            int pageCount = 1;
            // r.count is the total that parse recorded. With 1200, count goes 700, 200, -300, so
            // pages 1 and 2 are fetched after page 0. If parse leaves it at 0, only page 0 is
            // read.
            int count = r.count - PAGESIZE;
            while (count > 0) {
                int newUpdated = syncPage(pageCount++, token,
                        syncResult, null);
                if (newUpdated < 0) {
                    // Syncing a page failed
                    // Don't delete any old data
                    failed = true;
                    break;
                } else {
                    updated += newUpdated;
                    count -= PAGESIZE;
                }
            }
            if (!failed) {
                // Reached only when every page succeeded, and it passes this run's generation.
                deleted = removeOldGenerations(mGeneration);
            }
        } else {
            Log.i(TAG, "Data hasn't changed");
        }

        syncResult.stats.numEntries += updated;
        syncResult.stats.numDeletes += deleted;

        // True only if the first page was not a 304 and at least one entry was updated or deleted.
        return r.modified && updated + deleted > 0;
    }

    /**
     * Every page request goes through here, so an override changes how all of them are sent.
     */
    protected HttpResponse getResponse(HttpUriRequest request) throws ClientProtocolException, IOException {
        return mHttpClient.execute(request);
    }

    private int syncPage(int page, String token, SyncResult syncResult, FirstPageSyncResult r) {
        Uri uri = getUri(page, PAGESIZE);
        HttpGet get = new HttpGet(uri.toString());
        get.setHeader("Accept-Encoding", "gzip");
        get.setHeader("Authorization", "Bearer " + token);
        // Only the first page is conditional. Later pages are always fetched in full.
        if (page == 0) {
            String etag = getCurrentEtag();
            if (etag != null) {
                get.setHeader("If-None-Match", etag);
            }
        }

        int updated = 0;
        HttpResponse response = null;
        try {
            response = getResponse(get);
        } catch (IOException e) {
            e.printStackTrace();
            syncResult.stats.numIoExceptions++;
            return -1;
        }
        StatusLine status = response.getStatusLine();
        switch (status.getStatusCode()) {
        case HttpStatus.SC_OK:
            // The first page's ETag is stored as soon as the 200 arrives, before its body is
            // parsed.
            if (page == 0) {
                Header etagHeader = response.getFirstHeader("ETag");
                if (etagHeader != null) {
                    String etag = etagHeader.getValue();
                    setETag(etag);
                }
            }

            HttpEntity entity = response.getEntity();
            JsonReader jsonReader = null;

            try {
                InputStream inputStream = entity.getContent();
                OutputStream outputStream = null;
                try {
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    // The body is unzipped only when the server labels it gzip, since the request
                    // merely allows gzip.
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        inputStream = new GZIPInputStream(inputStream);
                    }
                    jsonReader = new JsonReader(new BufferedReader(new InputStreamReader(inputStream)));
                    updated = parse(jsonReader, r);
                } finally {
                    inputStream.close();
                    IOUtils.closeQuietly(outputStream);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                // Aborting drops the connection instead of reading the rest of a body that could
                // not be parsed.
                get.abort();
                syncResult.stats.numParseExceptions++;
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
                return -1;
            } finally {
                if (jsonReader != null) {
                    try {
                        jsonReader.close();
                    } catch (IOException e) {
                        // Ignored
                    }
                }
            }
            break;
        case HttpStatus.SC_NOT_MODIFIED:
            Log.i(TAG, "Data hasn't changed, using cached values.");
            // No need to process data anymore.
            get.abort();
            onPageNotModified();
            // r is null for every page after the first, so a 304 there does not stop paging or
            // mark the data unchanged.
            if (r != null) {
                // Only stop process further pages when the first page has the
                // same ETag as the cached ETag.
                r.modified = false;
            }
            break;
        // Only 403 counts as an authentication failure. Every status other than 200, 304 and 403
        // counts as a parse error.
        case HttpStatus.SC_FORBIDDEN:
            Log.w(TAG, "Authentication failure");
            get.abort();
            syncResult.stats.numAuthExceptions++;
            return -1;
        default:
            Log.w(TAG, "Unsuccessful HTTP response: " + status.getStatusCode()
                    + " " + status.getReasonPhrase());
            get.abort();
            syncResult.stats.numParseExceptions++;
            return -1;
        }

        return updated;
    }

    protected abstract int parse(JsonReader jsonReader,
            FirstPageSyncResult r) throws IOException;

    protected static class FirstPageSyncResult {
        public boolean modified;
        public int count;
    }

    protected abstract long getNextGeneration();

    // Return number of deleted lines
    protected abstract int removeOldGenerations(long generation);

    protected abstract Uri getUri(int page, int pageSize);

    protected void onPageNotModified() {
    }

    protected String getETag() {
        return mEtag;
    }

    protected void setETag(String etag) {
        mEtag = etag;
    }

    // Get current ETag. Used to compare with ETag returned from the first page.
    protected String getCurrentEtag() {
        // Should be overridden by implementation.
        return null;
    }
}
