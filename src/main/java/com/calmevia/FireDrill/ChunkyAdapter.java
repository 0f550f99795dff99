package com.calmevia.FireDrill;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.WeakHashMap;

/**
 * A grid adapter over the content provider. The row count comes from a COUNT(*) query on getUri(),
 * and the rows come in chunks of limit rows, each from getUri(offset, limit) through its own
 * loader, loaded when a position in it is first asked for. Loader ids: the chunk index, and -1 for
 * the count.
 */
public abstract class ChunkyAdapter extends BaseAdapter implements
    LoaderManager.LoaderCallbacks<Cursor> {

  private static final int COUNT_LOADER_ID = -1;

  protected final LoaderManager mLoaderManager;
  protected final String mSelection;
  protected final String[] mSelectionArgs;
  protected final String mSortOrder;

  private final Context mContext;
  private final String[] mProjection;
  private final int mLimit;

  private final SparseArray<Cursor> mChunks = new SparseArray<Cursor>();
  private final SparseBooleanArray mRequestedChunks = new SparseBooleanArray();
  /** Views made by newView since the last resetViews; others are not reused. */
  private final WeakHashMap<View, Boolean> mViews = new WeakHashMap<View, Boolean>();
  private int mCount;
  private boolean mLoadingBlocked;

  public ChunkyAdapter(Context context, LoaderManager loaderManager, String[] projection,
      String selection, String[] selectionArgs, String sortOrder, int limit) {
    mContext = context;
    mLoaderManager = loaderManager;
    mProjection = projection;
    mSelection = selection;
    mSelectionArgs = selectionArgs;
    mSortOrder = sortOrder;
    mLimit = limit;
  }

  /** The rows to show, without offset or limit. */
  protected abstract Uri getUri();

  /** The rows from offset, at most limit of them. */
  protected abstract Uri getUri(int offset, int limit);

  protected abstract View newView(Context context, ViewGroup parent);

  protected abstract void bindView(View view, Context context, Cursor cursor);

  /** Clears a view that shows no row. */
  public abstract void resetView(View view);

  /**
   * Starts loading the count and the first chunk. Subclasses call it once getUri works.
   */
  protected void load() {
    mLoaderManager.initLoader(COUNT_LOADER_ID, null, this);
    loadChunk(0);
  }

  /**
   * While blocked, asking for a row that is not loaded yet starts no load.
   */
  public void setLoadingBlocked(boolean blocked) {
    mLoadingBlocked = blocked;
  }

  /**
   * Resets every view made so far and stops reusing them, so that the grid asks for new ones,
   * for example after its item size changed.
   */
  public void resetViews() {
    if (!mViews.isEmpty()) {
      for (View view : mViews.keySet()) {
        resetView(view);
      }
      mViews.clear();
      notifyDataSetChanged();
    }
  }

  @Override
  public int getCount() {
    return mCount;
  }

  /**
   * The chunk's cursor moved to the row at position, or null while that chunk is loading.
   */
  @Override
  public Object getItem(int position) {
    final Cursor cursor = getLoadedRow(position);
    if (cursor == null && position >= 0 && position < mCount) {
      loadChunk(position / mLimit);
    }
    return cursor;
  }

  /**
   * The row's _id when the projection has one (AlbumsFragment opens that album), else the position;
   * -1 while the row's chunk is not loaded, since that row has no id yet. Asking for an id loads
   * nothing: after a change the grid asks rows it does not show for ids, to find its selection.
   */
  @Override
  public long getItemId(int position) {
    final Cursor cursor = getLoadedRow(position);
    if (cursor == null) {
      return -1;
    }
    final int column = cursor.getColumnIndex("_id");
    return column >= 0 ? cursor.getLong(column) : position;
  }

  /** The chunk's cursor moved to the row at position, or null; starts no load. */
  private Cursor getLoadedRow(int position) {
    final int chunk = position / mLimit;
    final Cursor cursor = position >= 0 && position < mCount ? mChunks.get(chunk) : null;
    return cursor != null && cursor.moveToPosition(position - chunk * mLimit) ? cursor : null;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null || !mViews.containsKey(view)) {
      view = newView(mContext, parent);
      mViews.put(view, Boolean.TRUE);
    }

    final Cursor cursor = (Cursor) getItem(position);
    if (cursor != null) {
      bindView(view, mContext, cursor);
    } else {
      resetView(view);
    }

    return view;
  }

  private void loadChunk(int chunk) {
    if (!mLoadingBlocked && !mRequestedChunks.get(chunk)) {
      mRequestedChunks.put(chunk, true);
      mLoaderManager.initLoader(chunk, null, this);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    if (id == COUNT_LOADER_ID) {
      return new CursorLoader(mContext, getUri(), new String[] { "COUNT(*)" }, mSelection,
          mSelectionArgs, null);
    }

    return new CursorLoader(mContext, getUri(id * mLimit, mLimit), mProjection, mSelection,
        mSelectionArgs, mSortOrder);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    final int id = loader.getId();
    if (id == COUNT_LOADER_ID) {
      mCount = (data != null && data.moveToFirst()) ? data.getInt(0) : 0;
    } else if (data != null) {
      mChunks.put(id, data);
    } else {
      mChunks.remove(id);
    }

    notifyDataSetChanged();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // The loader is closing its cursor, so it must not be read any more.
    final int id = loader.getId();
    if (id == COUNT_LOADER_ID) {
      mCount = 0;
    } else {
      mChunks.remove(id);
      mRequestedChunks.delete(id);
    }

    notifyDataSetInvalidated();
  }
}
