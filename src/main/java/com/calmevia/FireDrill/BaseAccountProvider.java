/*
 * Tracks an account's authentication state and its set of connected sources, and tells registered
 * listeners when either changes. Callers feed it through setState, loadSources and sourceUpdated.
 * Each change to the sources leads to onSourcesUpdated, which works out a summary: whether there
 * are any sources, whether an aggregator is still aggregating, and which source is the local
 * uploader. setSourcesState then notifies listeners, but only when that summary differs. A handler
 * thread started in the constructor replays the current state to each newly added listener. Only
 * the listener list is guarded by a lock; the other fields are read and written without one.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class BaseAccountProvider {
    public static final String TAG = "BaseAccountProvider";

    protected final Context mContext;
    protected final Handler mHandler;

    public enum State {
        Invalid,
        Unauthenticated,
        UnauthenticatedDisconnected,
        InvalidCredentials,
        AuthenticatedTemporary,
        Authenticated
    }

    /**
     * Starts as Invalid, so the first setState with any other value always notifies listeners.
     */
    protected State mState = State.Invalid;

    /**
     * The callable is never run; the value arrives only through set. set is overridden as public
     * so the enclosing provider can call it, since FutureTask declares it protected.
     */
    private class StateFuture extends FutureTask<State> {
        public StateFuture() {
            super(new Callable<State>() {
                public State call() {
                    return null;
                }
            });
        }
        @Override
        public void set(State s) {
            super.set(s);
        }
    }

    /**
     * Completed by the first state change only: once a FutureTask is done, later set calls are
     * ignored. getStateFuture therefore yields the first non-Invalid state and not the latest one.
     */
    protected StateFuture mStateFuture = new StateFuture();

    public enum SourcesState {
        Unknown,
        NoSource,
        HasSource
    };

    protected SourcesState mSourcesState = SourcesState.Unknown;

    protected boolean mIsAggregating = false;

    /**
     * Keyed by source id. LinkedHashMap keeps insertion order, so getSources and onSourcesUpdated
     * walk sources in the order they were added.
     */
    protected Map<String, ConnectedSource> mSources =
        new LinkedHashMap<String, ConnectedSource>();

    protected ConnectedSource mUploaderSource = null;

    protected final HandlerThread mHandlerThread =
        new HandlerThread("AccountManagement");

    public interface StateChangeListener {
        public void onStateChanged(BaseAccountProvider accountProvider);
        public void onSourcesStateChanged(BaseAccountProvider accountProvider);
        public void onSourcesChanged(BaseAccountProvider accountProvider);
        public void onAvailableSourcesChanged(BaseAccountProvider accountProvider);
    }
    protected final ArrayList<StateChangeListener> mListeners = 
        new ArrayList<StateChangeListener>();

    public BaseAccountProvider(Context context) {
        mContext = context;

        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());
    }    

    /**
     * Setting the current state again does nothing. Listeners run synchronously on the caller's
     * thread while the listener lock is held. The sources are cleared only after they are
     * notified, so during onStateChanged they still see the old sources.
     */
    protected void setState(State state) {
        if (state != mState) {
            Log.i(TAG, "Authentication state changed from " + mState +
                  " to " + state);

            mState = state;
            mStateFuture.set(mState);

            synchronized (mListeners) {
                for (final StateChangeListener listener : mListeners) {
                    listener.onStateChanged(this);
                }
            }

            /* Once we are unauthenticated or only temporarily
               authenticated, wipe out our connected sources
             */
            if (mState == State.Unauthenticated ||
                mState == State.AuthenticatedTemporary) {
                resetSources();
            }
        }
    }

    /**
     * Notifies only when at least one of the three values differs. The uploader is compared by
     * reference, not by contents.
     */
    protected void setSourcesState(SourcesState state, boolean isAggregating,
                                   ConnectedSource uploaderSource) {
        if (state != mSourcesState || mIsAggregating != isAggregating ||
            uploaderSource != mUploaderSource) {
            Log.i(TAG, "Sources state changed from " + mSourcesState + "/" + 
                  (mIsAggregating ? "Aggregating" : "NotAggregating") + 
                  " to " + state + "/" + 
                  (isAggregating ? "Aggregating" : "NotAggregating") + 
                  " uploaderSourceId: " +
                  (uploaderSource != null ? uploaderSource.id : "null"));

            mSourcesState = state;
            mIsAggregating = isAggregating;
            mUploaderSource = uploaderSource;
            synchronized (mListeners) {
                for (final StateChangeListener listener : mListeners) {
                    listener.onSourcesStateChanged(this);
                }
            }
        }
    }

    /**
     * When the map is already empty nothing happens, so the sources state is not reset to Unknown;
     * a NoSource state stays NoSource. onSourcesChanged is not fired here.
     */
    protected void resetSources() {
        if (!mSources.isEmpty()) {
            mSources.clear();
            setSourcesState(SourcesState.Unknown, false, null);
        }
    }

    /**
     * Example: two sources, one an aggregator with aggregated false and neither a local uploader,
     * give HasSource, aggregating true and a null uploader. If several sources report
     * isLocalUploader, the last one in map order wins.
     */
    protected void onSourcesUpdated() {
        SourcesState state = SourcesState.Unknown;

        if (mSources.size() == 0) {
            state = SourcesState.NoSource;
        } else {
            state = SourcesState.HasSource;
        }

        // Figure out if we're aggregating or not
        boolean isAggregating = false;
        ConnectedSource uploaderSource = null;
        for (ConnectedSource source : mSources.values()) {
            if (source.isAggregator &&
                !source.aggregated) {
                isAggregating = true;
            }
            
            if (source.isLocalUploader(mContext)) {
                uploaderSource = source;
            }
        }

        setSourcesState(state, isAggregating, uploaderSource);
    }


    /**
     * The same listener added twice is stored twice, so it is notified twice and gets two replays.
     */
    public void addStateChangeListener(final StateChangeListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }

        /* Need to make sure that the listener gets told about the current state
           that we're in; we don't know that the caller will add the listener
           on the callback thread, but we know that we will. So delay until our
           callback thread.
         */
        mHandler.post(new Runnable() { public void run() {
            // The contains check skips the replay for a listener that was removed before this
            // runnable ran on the handler thread.
            synchronized (mListeners) {
                /* Still there? */
                if (!mListeners.contains(listener)) {
                    return;
                }

                listener.onStateChanged(BaseAccountProvider.this);
                listener.onSourcesStateChanged(BaseAccountProvider.this);
                listener.onSourcesChanged(BaseAccountProvider.this);
                listener.onAvailableSourcesChanged(BaseAccountProvider.this);
            }
        }});
    }

    /**
     * indexOf uses equals and only the first match is removed, so a listener added twice stays
     * registered once.
     */
    public void removeStateChangeListener(StateChangeListener listener) {
        synchronized (mListeners) {
            int index = mListeners.indexOf(listener);
            if (index != -1) {
                mListeners.remove(index);
            }
        }
    }

    protected void loadSources(Map<String, ConnectedSource> newSources) {
        // Only ids are compared here. Same ids with changed contents leave listChanged false,
        // although updateFrom may still set changed.
        boolean listChanged = !mSources.keySet().equals(newSources.keySet());
        boolean changed = listChanged;

        Map<String, ConnectedSource> newList =
            new LinkedHashMap<String, ConnectedSource>();
        // The new map takes its order and its set of ids from newSources; any old id not present
        // there is dropped. Existing objects are kept and updated in place, so references obtained
        // earlier from getSource stay current.
        for (final ConnectedSource ns : newSources.values()) {
            ConnectedSource os = mSources.get(ns.id);
            if (os != null) {
                if (os.updateFrom(ns)) {
                    changed = true;
                }
                newList.put(ns.id, os);
            } else {
                newList.put(ns.id, ns);
                changed = true;
            }
        }
        mSources = newList;
        // An Unknown state forces a recompute even when nothing changed. For example, after
        // resetSources, loading an empty map gives equal empty key sets, and the state still moves
        // to NoSource.
        if (changed || mSourcesState == SourcesState.Unknown) {
            onSourcesUpdated();
        }

        if (listChanged) {
            synchronized (mListeners) {
                for (final StateChangeListener listener : mListeners) {
                    listener.onSourcesChanged(this);
                }
            }
        }
    }

    /**
     * Never removes a source. An unknown id is added and counts as both a content change and a
     * list change; a known id only counts when updateFrom reports a change.
     */
    public void sourceUpdated(ConnectedSource newSource) {
        boolean changed = false;
        boolean listChanged = false;

        ConnectedSource os = mSources.get(newSource.id);
        if (os != null) {
            changed = os.updateFrom(newSource);
        } else {
            mSources.put(newSource.id, newSource);
            changed = true;
            listChanged = true;
        }
        if (changed) {
            onSourcesUpdated();
        }

        if (listChanged) {
            synchronized (mListeners) {
                for (final StateChangeListener listener : mListeners) {
                    listener.onSourcesChanged(this);
                }
            }
        }
    }
    public State getState() {
        return mState;
    }

    public Future<State> getStateFuture() {
        return mStateFuture;
    }

    public SourcesState getSourcesState() {
        return mSourcesState;
    }

    public boolean getIsAggregating() {
        return mIsAggregating;
    }

    public ConnectedSource getUploaderSource() {
        return mUploaderSource;
    }


    /**
     * Returns a view backed by the current map. Because loadSources replaces the map, a view taken
     * earlier keeps showing the old set of sources.
     */
    public Collection<ConnectedSource> getSources() {
        return mSources.values();
    }

    public ConnectedSource getSource(final String id) {
        return mSources.get(id);
    }

}
