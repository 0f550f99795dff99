/*
 * Long-polls a publish/subscribe HTTP endpoint with one background thread per channel, and hands
 * each received message to a listener. subscribe builds a Channel, which fixes a base URI from the
 * client's subscribe key and SSL flag, and then starts it. run repeats a GET with the last
 * timetoken appended, reads the JSON array reply, takes the next timetoken from element 1 and
 * delivers the entries of element 0. unsubscribe sets a stop flag and, from a separate thread,
 * aborts the in-flight request and interrupts the loop, so a blocked or sleeping poll ends and the
 * connection manager is shut down.
 */
package com.calmevia.FireDrill.pubnub;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class Client {
    private static final String TAG = "PubnubClient";

    /**
     * Called on the channel's own polling thread, once per message, with the element taken from
     * the reply's message array, so it may be any JSON value.
     */
    public interface ChannelListener {
        void onMessage(Channel channel, Object message);
    }

    private static final String HOST = "pubsub.pubnub.com";
    /**
     * These are shared by every Channel this client creates and are fixed at construction.
     */
    private final String mSubscribeKey;
    private final boolean mUseSsl;

    public Client(String subscribeKey, boolean useSsl) {
        mSubscribeKey = subscribeKey;
        mUseSsl = useSsl;
    }

    /**
     * A null or empty name makes the Channel constructor throw IllegalArgumentException before any
     * thread starts. The listener is set before start, so the first reply already has a target.
     */
    public Channel subscribe(String channel, ChannelListener listener) {
        Log.i(TAG, "subscribe " + channel);

        Channel result = new Channel(channel);
        result.setChannelListener(listener);
        result.start();

        return result;
    }

    public class Channel extends Thread {
        private final String mChannelId;
        private Uri mBaseUri;
        private HttpClient mHttpClient;
        /**
         * Written by unsubscribe on the caller's thread and read by the polling thread, hence
         * volatile.
         */
        private volatile ChannelListener mListener;
        private volatile boolean mStopped = false;
        /**
         * Holds the GET that is executing, or null outside execute, so unsubscribe can abort a
         * blocked read.
         */
        private volatile HttpGet mRequest;

        Channel(String channel) {
            if (TextUtils.isEmpty(channel)) {
                throw new IllegalArgumentException("channel not provided");
            }
            mChannelId = channel;

            setName(String.format("Pubnub-%s", mChannelId));

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 3 * 1000); // connection timeout -> 3s
            HttpConnectionParams.setSoTimeout(params, 310 * 1000); // read timeout -> 310s
            params.setParameter(CoreProtocolPNames.USER_AGENT, "Android");
            mHttpClient = new DefaultHttpClient(params);

            Uri.Builder builder = new Uri.Builder();
            if (mUseSsl) {
                builder.scheme("https");
            }
            else {
                builder.scheme("http");
            }
            builder.authority(HOST);
            builder.path("subscribe");
            builder.appendPath(mSubscribeKey);
            builder.appendPath(mChannelId);
            builder.appendEncodedPath("0");
            mBaseUri = builder.build();
        }

        public void setChannelListener(ChannelListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            // Starts at "0" for the first poll. Later replies replace it, so each request carries
            // the timetoken of the last reply that had one.
            String timetoken = "0";
            while (!mStopped) {
                Uri.Builder builder = mBaseUri.buildUpon();
                builder.appendPath(timetoken);
                Uri requestUri = builder.build();
                String uri = requestUri.toString();
                final HttpGet get = new HttpGet(uri);
                mRequest = get;

                get.setHeader("V", "3.1");
                get.setHeader("Accept-Encoding", "gzip");

                HttpResponse response = null;
                try {
                    // Blocks for up to the 310 s read timeout. A timeout surfaces as an
                    // IOException and leads to an immediate retry with the same timetoken.
                    response = mHttpClient.execute(get);
                } catch (IOException e) {
                    // An aborted request here means unsubscribe cut the call, so the loop ends.
                    // Any other IO failure releases the connection by aborting and polls again
                    // with no delay.
                    if (get.isAborted()) {
                        break;
                    }
                    get.abort();
                    continue;
                } finally {
                    // Cleared whatever the outcome, so an unsubscribe that arrives while a reply
                    // is parsed finds null and relies on the stop flag and the interrupt instead.
                    mRequest = null;
                }

                // Catches an unsubscribe that landed just after execute returned; the response is
                // then dropped unread.
                if (get.isAborted() || mStopped) {
                    break;
                }

                StatusLine status = response.getStatusLine();
                int statusCode = status.getStatusCode();
                // A non-200 reply is logged and discarded. abort releases its connection, and the
                // same timetoken is retried at once.
                if (statusCode != HttpStatus.SC_OK) {
                    Log.w(TAG, "Unusccessful status code: " + statusCode + " " + status.getReasonPhrase());
                    get.abort();
                    continue;
                }

                JSONArray responseArray = null;
                try {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();

                    // The request offered gzip, so the body is unzipped only when the server's
                    // Content-Encoding says it used it.
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        content = new GZIPInputStream(content);
                    }

                    responseArray = new JSONArray(readStreamToString(content));
                }
                catch (IOException e) {
                    Log.e(TAG, "IO error");
                    e.printStackTrace();
                }
                catch (JSONException e) {
                    Log.e(TAG, "Invalid JSON");
                    e.printStackTrace();
                }
                if (responseArray != null) {
                    // Keep the previous timetoken if the response carries none
                    String newTimetoken = responseArray.optString(1);
                    if (!TextUtils.isEmpty(newTimetoken)) {
                        timetoken = newTimetoken;
                    }
                    // optJSONArray returns null when element 0 is missing or is not an array, and
                    // parseMessages then returns without calling the listener.
                    parseMessages(responseArray.optJSONArray(0));
                }
                else {
                    // A reply that could not be read or parsed keeps the timetoken and pauses 1 s
                    // before polling again. An interrupt from unsubscribe during the pause ends
                    // the loop.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Log.w(TAG, "Interrupted");
                        break;
                    }
                }
            }
            Log.i(TAG, "subscribe finished");
            // Reached on each break and when the stop flag ends the loop; it closes the
            // connections of this channel's own client.
            mHttpClient.getConnectionManager().shutdown();
        }

        /**
         * Callable from any thread, and returns at once. The listener is cleared first, so any
         * batch that has not yet read it is discarded.
         */
        public void unsubscribe() {
            mListener = null;
            mStopped = true;

            // Snapshot of the in-flight GET, possibly null. The abort and interrupt run on a
            // separate thread, so this method returns without waiting for them.
            final HttpGet request = mRequest;
            final Channel channel = this;
            Thread stopper = new Thread() {
                @Override
                public void run() {
                    if (request != null) {
                        request.abort();
                    }

                    if (channel != null) {
                        channel.interrupt();
                    }
                }
            };
            stopper.setName("AbortPubnub");
            stopper.start();
        }

        /**
         * Reads the listener once, so a concurrent unsubscribe cannot null it mid-loop. An element
         * that cannot be fetched is logged and skipped, and the rest are still delivered.
         */
        private void parseMessages(JSONArray messages) {
            if (messages == null) {
                return;
            }

            ChannelListener listener = mListener;
            if (listener == null) {
                return;
            }

            for (int i = 0; i < messages.length(); i++) {
                try {
                    listener.onMessage(this, messages.get(i));
                }
                catch (JSONException ex) {
                    Log.w(TAG, "Could not get message " + i);
                }
            }
        }

        /**
         * Reads 1024 chars at a time until end of stream, using the platform default charset. It
         * closes the given stream even when reading fails.
         */
        private String readStreamToString(InputStream stream) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                int length;
                while ((length = reader.read(buffer)) >= 0) {
                    writer.write(buffer, 0, length);
                }
            }
            finally {
                stream.close();
            }
            return writer.toString();
        }
    }

}
