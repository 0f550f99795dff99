/*
 * Collects album and photo view entries in memory and turns them into a JSON count summary that is
 * posted to the server. Transmission runs as a runner task. On success it deletes the file and
 * clears memory. On failure it appends the in-memory entries to a log file, so the next attempt
 * merges file and memory again. Analytics adds entries only from runner tasks, so the
 * unsynchronized list is touched by one thread at a time. setRunner must be called first, or
 * transmit does nothing.
 */
package com.calmevia.FireDrill.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.calmevia.FireDrill.Constants;
import com.calmevia.FireDrill.GemstoneAccountProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GemstoneAnalytics {
	/**
	 * Entries not yet written to the file. saveLog drains it, and resetLog clears it.
	 */
	private final LinkedList<LogEntry> mLog;
	private final File mLogFile;
	private final Context mContext;
	private static final String TAG = "FireDrillGemstoneAnalytics";
	/**
	 * Type codes written to the file and matched when it is read back.
	 */
	private static final int LOG_ENTRY_ALBUM = 1;
	private static final int LOG_ENTRY_PHOTO = 2;
	private RunnerQueue mRunner;
	
	private static class LogEntry {
		public LogEntry(int type, String id, long duration) {
			this.type = type;
			this.id = id;
			this.duration = duration;
		}
		
		/**
		 * Builds one file line: type 2, id abc and 3400 ms give 2 "abc" 3400. The quotes let
		 * StreamTokenizer read the id as a single token.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(type);
			sb.append(" \"");
			sb.append(id);
			sb.append("\"");
			sb.append(" ");
			sb.append(duration);
			return sb.toString();
		}

		public final int type;
		public final String id;
		public final long duration;
	}
	
	public GemstoneAnalytics(Context context) {
		mContext = context;
		mLogFile = new File(
				mContext.getFilesDir(),
				"gemstone-analytics.log");
		mLog = new LinkedList<LogEntry>();
	}
	
	/**
	 * Album entries carry a duration of 0, which addEvent ignores.
	 */
	public void addAlbumView(String id) {
		mLog.add(new LogEntry(LOG_ENTRY_ALBUM, id, 0));
	}

	public void addPhotoView(String id, long duration) {
		mLog.add(new LogEntry(LOG_ENTRY_PHOTO, id, duration));
	}
	
	private void saveLog() {
		BufferedWriter writer = null;
		
		if (mLog.size() == 0) {
			return;
		}		
		try {
			// Opened in append mode, so earlier unsent entries stay in the file.
			writer = new BufferedWriter(new FileWriter(mLogFile, true));
			LogEntry log;
			while((log = mLog.pollFirst()) != null) {
				writer.write(log.toString());
				writer.write(IOUtils.LINE_SEPARATOR);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {			
			IOUtils.closeQuietly(writer);
		}		
	}
	
	/**
	 * Used only after a successful send, whose data came from both the file and memory.
	 */
	private void resetLog() {
		mLog.clear();
		mLogFile.delete();
	}
	
	/**
	 * Merges file entries, then memory entries, into {"albums":{id:{c}},"photos":{id:{c,d}}}.
	 * Returns null when neither key exists, so an empty file and an empty list send nothing.
	 */
	private JSONObject read() {
		JSONObject data = new JSONObject();
		if (mLogFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(mLogFile));
				// Each line holds: <type> "<id>" <duration>
				StreamTokenizer stream = new StreamTokenizer(reader);
				// Each entry is read as three tokens in toString's order. Numbers arrive as
				// doubles in nval, and the quoted id arrives in sval.
				while (stream.nextToken() != StreamTokenizer.TT_EOF) {
					int type = (int) stream.nval;
					stream.nextToken();
					String id = stream.sval;
					stream.nextToken();
					long duration = (long) stream.nval;
					addEvent(data, type, id, duration);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {			
				IOUtils.closeQuietly(reader);
			}
		}

		// Memory entries are read but not removed; resetLog or saveLog handles them afterwards.
		for (LogEntry log : mLog) {
			addEvent(data, log.type, log.id, log.duration);
		}
		
		if (!(data.has("albums") || data.has("photos"))) {
			data = null;
		}
		return data;
	}

	/**
	 * Unknown type codes add nothing. Two photo entries for id p with 1200 and 800 ms give
	 * p:{"c":2,"d":2000}.
	 */
	private void addEvent(JSONObject data, int type, String id, long duration) {
		try {
			JSONObject node;
			if (type == LOG_ENTRY_ALBUM) {
				node = addNode(data, id, "albums");
			} else if (type == LOG_ENTRY_PHOTO) {
				node = addNode(data, id, "photos");
				double photoDuration = node.optDouble("d", 0);
				node.put("d", (long) (photoDuration + duration));
			}
			
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the type map and the id node when they are missing, and sets the view count c to 1,
	 * or to the old count plus 1. Returns the node so the caller can add the duration.
	 */
	private JSONObject addNode(JSONObject data, String id, String type) throws JSONException {
		JSONObject list = data.optJSONObject(type);
		if (list == null) {
			list = new JSONObject();
			data.put(type, list);
		}
		JSONObject node = list.optJSONObject(id);
		long count = 1;
		if (node != null) {
			count = node.getLong("c") + 1;
		} else {
			node = new JSONObject();
			list.put(id, node);
		}
		node.put("c", count);
		return node;
	}

	private class TransmitAnalyticsRunnable implements Runnable {
		private boolean connectivityOk() {
			boolean connected = false;
			ConnectivityManager connManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) {
				NetworkInfo networkInfo = connManager
						.getActiveNetworkInfo();
				if (networkInfo != null) {
					connected = networkInfo.isConnected();
				}
			}
			return connected;
		}

		@Override
		public void  run() {
			// A failed send keeps the entries by appending memory to the file.
			if (sendData()) {
				resetLog();
			} else {
				saveLog();
			}
		}
		
		/**
		 * Returns false without sending when there is no network, the account is not authenticated
		 * or there is nothing to send. Otherwise it posts the JSON as form field "data" and
		 * returns true only on HTTP 200.
		 */
		private boolean sendData() {
			boolean success = false;
			if (!connectivityOk()) {
				return success;
			}
			
			final GemstoneAccountProvider accounts = GemstoneAccountProvider.getAppInstance(mContext);
			if (!accounts.isAuthenticated()) {
				return success;
			}
			String uri = Constants.BASE_URL + "api/0/users/me/analytics/";
			JSONObject data = read();
			if (data == null) {
				Log.i(TAG, "No data to transmit");
				return success;
			}
			String json = data.toString();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("data", json));
			HttpPost request = new HttpPost(uri);
			try {
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				request.abort();
				return success;
			}

			try {
				final HttpResponse response = accounts.runAuthenticatedRequest(request);
				final StatusLine status = response.getStatusLine();
				final int statusCode = status.getStatusCode();
				// The answer's body is not read; aborting hands the connection back to the pool.
				request.abort();
				if (statusCode == HttpStatus.SC_OK) {
					Log.i(TAG, "POST operation successful");
					success = true;
				} else {
					Log.e(TAG, uri + " - " + statusCode + " - " + status.getReasonPhrase());
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} catch (AuthenticationException e) {
				e.printStackTrace();
				request.abort();
			} catch (InterruptedException e) {
				e.printStackTrace();
				request.abort();
			}
			
			
			return success;
		}
	}

	/**
	 * Does nothing until setRunner has supplied a runner.
	 */
	public void transmit() {
		if (mRunner != null) {
			mRunner.schedule(new TransmitAnalyticsRunnable());
		}
	}

	public void setRunner(final RunnerQueue runner) {
		mRunner = runner;
	}

}
