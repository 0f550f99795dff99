/*
 * Downloads URLs on one background worker thread and hands each response stream to a
 * caller-supplied CacheHandler. Callers add items to one of two lists in a shared MultiQueue,
 * visible or cache, while holding the queue's monitor and then calling notify. The worker waits on
 * that monitor and polls the visible list before the cache list. It skips the download when the
 * handler reports the item as cached, and closes the stream after the handler returns. cancel and
 * cancelCacheItems drop pending items; an item already taken by the worker is not touched.
 */
package com.calmevia.FireDrill.downloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ListIterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class Downloader implements Runnable {
    private static final String TAG = "Downloader";

    public static final int DOWNLOADED = 100;
    public static final String DOWNLOADED_DATA = "data";
    public static final int CANCELLED = 101;
    public static final int ERROR = 102;
    public static final String ERROR_EXCEPTION = "error";

    /**
     * Timeouts are in milliseconds: 3 seconds to connect and 5 seconds of socket inactivity.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int SOCKET_TIMEOUT = 5000;
    // used to set keep-alive
    private static final int DEFAULT_KEEP_ALIVE = 5000;

    /**
     * Every read or change of this queue happens inside synchronized (mQueue), and the same
     * monitor carries the wait/notify between callers and the worker.
     */
    private final MultiQueue<QueueItem> mQueue;
    final private HttpClient mHttpClient;
    private final Thread mWorkerThread;

    /**
     * The visible list is added first and gets id 0, so pollFirst() drains it before the cache
     * list (id 1).
     */
    private int mVisibleQueueId;
    private int mCacheQueueId;
    private static Downloader sInstance;
    private static Object sLock = new Object();

    /**
     * The first call creates the instance, and its constructor starts the worker thread.
     */
    public static Downloader get() {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new Downloader();
            }
        }
        return sInstance;
    }

    Downloader() {
        // setup http client
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        httpClient
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {

                    @Override
                    public long getKeepAliveDuration(HttpResponse response,
                            HttpContext context) {

                        long keepAlive = super.getKeepAliveDuration(response,
                                context);

                        // The base strategy returns -1 when the response gives no keep-alive
                        // timeout, and then idle connections are kept for 5000 ms.
                        if (keepAlive == -1) {
                            // the server gave no keep-alive, use our default
                            keepAlive = DEFAULT_KEEP_ALIVE;
                        }
                        return keepAlive;
                    }

                });
        mHttpClient = httpClient;

        mQueue = new MultiQueue<QueueItem>();
        // A limit of -1 turns off the size check in MultiQueue.addLast, because that check needs
        // maxQueue >= 0, so adds to these lists are never rejected.
        mVisibleQueueId = mQueue.addQueue(-1);
        mCacheQueueId = mQueue.addQueue(-1);

        mWorkerThread = new Thread(this, "Downloader");

        mWorkerThread.start();
    }

    /**
     * Keeps at most one pending entry per object: with visible list [A, B, C], asking again for A
     * updates A's URL, id, timestamp and handler and leaves [B, C, A].
     */
    public void downloadVisibleItem(Object object, String baseUrl,
            String resId, long timestamp, CacheHandler cacheHandler) {
        QueueItem queueItem = null;
        final MultiQueue<QueueItem> queue = mQueue;

        synchronized (queue) {
            final ListIterator<QueueItem> iter = queue
                    .listIterator(mVisibleQueueId);

            // check if this item is already in the list.
            while (iter.hasNext()) {
                final QueueItem item = iter.next();

                // Matches by reference (==), not by equals, so two equal but distinct objects get
                // separate entries.
                if (item.object == object) {
                    // this item is already in our queue, move to last
                    queueItem = item;
                    queueItem.url = baseUrl;
                    queueItem.cacheId = resId;
                    queueItem.timestamp = timestamp;
                    queueItem.cacheHandler = cacheHandler;

                    iter.remove();
                    break;
                }
            }

            if (queueItem == null) {
                queueItem = new QueueItem(baseUrl, resId, timestamp,
                        cacheHandler, object);
            }

            queue.addLast(mVisibleQueueId, queueItem);
            // Wakes the worker if it is blocked in queue.wait().
            queue.notify();
        }
    }

    /**
     * No duplicate check here, so the same resource can be queued more than once; the worker's
     * isCached call skips it once an earlier copy has been cached.
     */
    public void downloadCacheItem(String baseUrl, String resId,
            long timestamp, CacheHandler cacheHandler, Object object) {
        final MultiQueue<QueueItem> queue = mQueue;
        synchronized (queue) {
            queue.addLast(mCacheQueueId, new QueueItem(baseUrl, resId,
                    timestamp, cacheHandler, object));
            queue.notify();
        }
    }

    /**
     * The interrupt makes a worker blocked in wait() throw InterruptedException, which the run
     * loop catches before it waits again.
     */
    public void cancel() {
        synchronized (mQueue) {
            mQueue.clear();
        }
        mWorkerThread.interrupt();
    }

    /**
     * Leaves visible items queued and does not interrupt the worker.
     */
    public void cancelCacheItems() {
        synchronized (mQueue) {
            mQueue.clear(mCacheQueueId);
        }
    }

    @Override
    public void run() {
        QueueItem queueItem;
        final MultiQueue<QueueItem> queue = mQueue;

        // The loop never ends, so the worker thread runs for the life of the process.
        while (true) {
            try {
                synchronized (queue) {
                    queueItem = null;
                    while (true) {
                        // find a new item
                        queueItem = queue.pollFirst();
                        if (queueItem == null) {
                            // wait() gives up the monitor, so producers can add items while the
                            // worker sleeps.
                            queue.wait();
                        } else {
                            break;
                        }
                    }
                }

                // we have a new item
                final CacheHandler cacheHandler = queueItem.cacheHandler;
                InputStream downloaded = null;
                try {
                    if (!cacheHandler.isCached(queueItem.object,
                            queueItem.cacheId, queueItem.timestamp)) {
                        // download only if the item isn't cached yet
                        downloaded = download(queueItem.url);

                        // The stream is closed in the finally block right after this returns, so
                        // the handler must read all it needs during the call.
                        cacheHandler.onDownloadReady(queueItem.object,
                                    downloaded, queueItem.cacheId,
                                    queueItem.timestamp);
                    }

                    // An item that was already cached leaves downloaded null and goes on to the
                    // next item; the finally block still runs and has nothing to close.
                    if (downloaded == null)
                        continue;

                } catch (IOException | RuntimeException e) {
                    // Also receives the HttpResponseException that download throws for a non-200
                    // status, a URL that is no URI and a handler's own failure, so the worker goes
                    // on with the next item.
                    cacheHandler.onDownloadError(queueItem.object, e);
                } finally {
                    if (downloaded != null) {
                        try {
                            downloaded.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

            } catch (InterruptedException e) {
                // interrupted by cancel(), keep waiting for new items
            }

        }
    }

    /**
     * Returns the response body wrapped in a BufferedInputStream; the caller owns it and must
     * close it.
     */
    private InputStream download(String baseUrl) throws IOException {
        HttpGet request = new HttpGet(baseUrl);

        // make the request
        HttpResponse response = mHttpClient.execute(request);

        StatusLine status = response.getStatusLine();
        int statusCode = status.getStatusCode();

        // For example, a 404 aborts the request and throws HttpResponseException(404, reason),
        // which run() passes to onDownloadError.
        if (statusCode != HttpStatus.SC_OK) {
            request.abort();
            throw new HttpResponseException(statusCode,
                    status.getReasonPhrase());
        }

        InputStream inputStream = response.getEntity().getContent();
        BufferedInputStream buffered = new BufferedInputStream(inputStream);
        return buffered;
    }

    /**
     * All three callbacks run on the worker thread, not the caller's thread.
     */
    public interface CacheHandler {
        public boolean isCached(Object o, String resId, long timestamp);

        public void onDownloadReady(Object o, InputStream downloaded,
                String cacheId, long timestamp);

        public void onDownloadError(Object o, Exception e);
    }

    /**
     * Fields are mutable so that downloadVisibleItem can update a queued entry in place before
     * moving it to the end.
     */
    private class QueueItem {
        String url;
        String cacheId;
        long timestamp;
        CacheHandler cacheHandler;
        Object object;

        public QueueItem(String url, String cacheId, long timestamp,
                CacheHandler cacheHandler, Object object) {
            super();
            this.url = url;
            this.cacheId = cacheId;
            this.timestamp = timestamp;
            this.cacheHandler = cacheHandler;
            this.object = object;
        }
    }
}
