/*
 * Runs scheduled tasks one at a time, in submission order, on a single worker thread fed by an
 * unbounded queue. Each task is wrapped so a RuntimeException is logged instead of leaving the
 * worker. A rejected submission is logged rather than thrown.
 */
package com.calmevia.FireDrill.analytics;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RunnerQueue {

	private LinkedBlockingQueue<Runnable> mQueue;
	private ThreadPoolExecutor mExecutor;
	
	public RunnerQueue() {
		mQueue = new LinkedBlockingQueue<Runnable>();
		// One core and one maximum thread give strict ordering. The queue has no bound, so execute
		// queues tasks and never blocks.
		mExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, mQueue);
	}
	
	public void schedule(Runnable runnable) {
		try {
			mExecutor.execute(new SafeRunnable(runnable));
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
	
	private class SafeRunnable implements Runnable {
		private Runnable delegate;

		public SafeRunnable(Runnable delegate) {
			this.delegate = delegate;
		}

		@Override
		public void run() {
			try {
				delegate.run();
			} catch (RuntimeException ex) {
				Log.e(TAG, ex.toString());
			}
		}
	}

	private static final String TAG = "FireDrill.RunnerQueue";

}
