/*
 * Feeds photo thumbnails to a grid from the content provider and builds date-labelled sections for
 * a fast scroller. Rows are fetched with a fixed projection, bound into PhotoView items and handed
 * to an image loader backed by the provider's shared thumbnail cache. Whenever the data changes,
 * up to 64 evenly spaced section start positions are computed. Their dates are then filled in by
 * chained cursor loads: each reads a chunk of ctime values, and the next chunk starts where the
 * current one runs out.
 */
package com.calmevia.FireDrill;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.calmevia.FireDrill.provider.GemstoneContentProvider;
import com.calmevia.FireDrill.provider.ImageCache;
import com.calmevia.FireDrill.provider.Photo;
import com.calmevia.FireDrill.provider.ThumbnailCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

public class GalleryAdapter extends ChunkyAdapter implements
    GalleryFastScroller.SectionIndexer {

  private final Context mContext;
  private final LayoutInflater mInflater;

  private ImageLoader mImageLoader;

  private final long mAlbumId;
  private ThumbnailCache mCache;

  /**
   * Column order matters, because bindView reads these columns by index.
   */
  private static final String[] PROJECTION = { "gemstone_id",
      "ctime", "thumbnail_url",
      "thumbnail_width", "thumbnail_height",
      "source_name" };

  private static final int MAX_NUM_SECTIONS = 64;
  private Object[] mSections;
  private ListIterator<Section> mSectionIterator;

  private static final int LIMIT = 100;

  public GalleryAdapter(Context context, LoaderManager loaderManager,
      long albumId, int width, int height, String sortOrder) {
    super(context, loaderManager, PROJECTION, null, null, sortOrder, LIMIT);

    mContext = context;
    mAlbumId = albumId;

    mInflater = (LayoutInflater) mContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    ContentProviderClient provider = mContext
        .getContentResolver()
        .acquireContentProviderClient("com.calmevia.FireDrill.provider.GemstoneContentProvider");
    GemstoneContentProvider cp = (GemstoneContentProvider) provider
        .getLocalContentProvider();

    // Reuses the provider's thumbnail cache if one already exists; width and height only size a
    // newly created cache.
    mCache = cp.getThumbnailCache();
    if (mCache == null) {
      mCache = cp.createThumbnailCache(width, height);
    }

    provider.release();

    mImageLoader = new GalleryLoader(mCache);

    load();
  }

  public ThumbnailCache getThumbnailCache() {
    return mCache;
  }

  public void setCacheStats(CacheStats stats) {
    mImageLoader.setCacheStats(stats);
  }

  public void close() {
    // Setting the loader to null lets the load callbacks below skip clear() after close.
    if (mImageLoader != null) {
      mImageLoader.close();
      mImageLoader = null;
    }
  }

  private static class GalleryLoader extends ImageLoader {
    public GalleryLoader(ImageCache cache) {
      super(cache);
    }

    @Override
    protected void stopAnimation(PhotoView item) {
      item.clearAnimation();
    }
  }

  @Override
  public View newView(Context context, ViewGroup parent) {
    View v = mInflater.inflate(R.layout.gallery_item, parent, false);

    PhotoView item = (PhotoView) v.findViewById(R.id.image);
    v.setTag(item);

    // The cell is sized only when the grid reports a positive item height; otherwise the layout
    // file's parameters stay.
    if (parent instanceof PhotosGridView) {
      PhotosGridView grid = (PhotosGridView) parent;
      int itemWidth = grid.getItemWidth();
      int itemHeight = grid.getItemHeight();
      if (itemHeight > 0) {
        AbsListView.LayoutParams params;
        params = new AbsListView.LayoutParams(itemWidth, itemHeight);
        v.setLayoutParams(params);
      }
    }

    return v;
  }

  @Override
  public void resetView(View view) {
    // The tag set in newView holds the PhotoView, so no view lookup is needed here or in bindView.
    PhotoView item = (PhotoView) view.getTag();
    item.setImageBitmap(null);
  }

  @Override
  protected void bindView(View view, Context context, Cursor cursor) {
    final PhotoView item = (PhotoView) view.getTag();
    // Indexes follow PROJECTION: 5 is source_name, 0 gemstone_id, 1 ctime, 2 thumbnail_url, and 3
    // and 4 the thumbnail width and height.
    item.reset(cursor.getString(5), cursor.getString(0), cursor.getLong(1),
        cursor.getString(2), cursor.getInt(3), cursor.getInt(4));

    mImageLoader.load(item);
  }

  @Override
  protected Uri getUri() {
    // A negative album id selects all photos instead of a single album.
    if (mAlbumId >= 0) {
      return Photo.Photos.getContentUri(mAlbumId);
    }

    return Photo.Photos.getAllPhotosContentUri();
  }

  @Override
  protected Uri getUri(int offset, int limit) {
    final Uri uri = getUri();
    final Uri.Builder uriBuilder = uri.buildUpon();
    uriBuilder.appendQueryParameter("offset", Integer.toString(offset));
    uriBuilder.appendQueryParameter("limit", Integer.toString(limit));

    return uriBuilder.build();
  }

  private static class Section {

    private static SimpleDateFormat sDateFormat = new SimpleDateFormat(
        "MMMM dd, yyyy");

    public Section() {
    }

    public int position;
    public Date date;

    @Override
    public String toString() {
      if (date != null) {
        return sDateFormat.format(date);
      }

      return "";
    }

    @Override
    public boolean equals(Object object) {
      // Sections compare by their formatted date, so two sections on the same day are equal, and
      // so are two that have no date yet.
      return toString().equals(object.toString());
    }

    @Override
    public int hashCode() {
      return toString().hashCode();
    }
  }

  /**
   * Splits count rows into max near-equal parts by flooring both boundaries. For count 130 and max
   * 64, part 2 gives floor(390/64)=6 minus floor(260/64)=4, so 2 rows; all parts add up to count.
   */
  private int getSectionSize(int number, int max) {
    int count = getCount();
    return (int) (((double) (number + 1) * (double) count / max))
        - ((int) (((double) number * (double) count / max)));
  }

  private void updateSections() {
    // There are never more sections than rows, so each section starts at a distinct row. With zero
    // rows, no sections are made and no loads start.
    int maxSections = Math.min(getCount(), MAX_NUM_SECTIONS);

    ArrayList<Section> sections = new ArrayList<Section>(maxSections);

    int sectionPos = 0;
    for (int i = 0; i < maxSections; ++i) {
      Section section = new Section();
      section.position = sectionPos;
      sections.add(section);

      sectionPos += getSectionSize(i, maxSections);
    }

    mSections = sections.toArray();
    // The callbacks below share this iterator and walk it across chunk loads, filling in dates in
    // order.
    mSectionIterator = sections.listIterator();

    if (maxSections > 0) {
      loadSectionAtPosition(0);
    }
  }

  private final String ARG_OFFSET = "arg_offset";
  private final LoaderManager.LoaderCallbacks<Cursor> mLoadSectionsCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

    private int mCursorOffset = 0;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      mCursorOffset = args.getInt(ARG_OFFSET);

      // Each chunk reads only ctime, for up to 10000 rows from the given offset, using the
      // adapter's selection and sort.
      return new CursorLoader(mContext, getUri(mCursorOffset, 10000),
          new String[] { "ctime" }, mSelection, mSelectionArgs,
          mSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      if (cursor != null && cursor.moveToFirst()) {
        while (mSectionIterator.hasNext()) {
          Section section = mSectionIterator.next();

          // With offset 0 and 10000 rows returned, a section at 12000 misses here. A new load then
          // starts at 12000, and the iterator steps back so that section is read again from the
          // new cursor.
          if (cursor.moveToPosition(section.position - mCursorOffset)) {
            // ctime is treated as seconds and multiplied by 1000 because Date takes milliseconds.
            section.date = new Date(cursor.getLong(0) * 1000);
          } else {
            // Section lies beyond this chunk; load the next chunk from here
            loadSectionAtPosition(section.position);
            mSectionIterator.previous();
            break;
          }
        }
      }

      // The loader is destroyed after use so that a later update with the same start position
      // creates a fresh loader rather than reusing this finished one.
      mLoaderManager.destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
  };

  private void loadSectionAtPosition(int position) {
    final Bundle params = new Bundle();
    params.putInt(ARG_OFFSET, position);

    // The loader id depends on the start position, so each chunk gets its own loader.
    mLoaderManager.initLoader(position + 0x4242, params, mLoadSectionsCallbacks);
  }

  @Override
  public void notifyDataSetChanged() {
    // Sections are rebuilt before observers are notified, so the scroller sees indexes that match
    // the new count.
    updateSections();
    super.notifyDataSetChanged();
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if (mImageLoader != null) {
      mImageLoader.clear();
    }

    super.onLoadFinished(loader, cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    super.onLoaderReset(loader);

    if (mImageLoader != null) {
      mImageLoader.clear();
    }
  }

  @Override
  public Object[] getSections() {
    return mSections;
  }

  @Override
  public int getPositionForSection(int sectionIndex) {
    // A section index past the end maps to row 0.
    if (sectionIndex >= mSections.length) {
      return 0;
    }

    Section section = (Section) mSections[sectionIndex];
    return section.position;
  }

  @Override
  public int getSectionForPosition(int position) {
    // Returns the last section starting at or before position. With starts 0, 2 and 4, position 3
    // gives 1; with no sections the result is -1.
    for (int i = 0; i < mSections.length; ++i) {
      Section section = (Section) mSections[i];
      if (section.position > position) {
        return i - 1;
      }
    }

    return mSections.length - 1;
  }
}
