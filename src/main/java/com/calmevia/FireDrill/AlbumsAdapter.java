/*
 * Adapts paged album rows from the content provider into grid cells that show a title, a source
 * icon and a cover thumbnail. The constructor acquires a provider client to borrow its shared
 * image cache and its album-cover cache, creating the cover cache when absent, and then releases
 * the client. It then starts loading rows newest first. A plain ImageLoader fetches source icons,
 * and an AlbumsLoader fetches covers. Both loaders are cleared whenever the cursor is swapped or
 * reset, and close shuts them down. Views carry a ViewHolder tag, and resetView blanks a view when
 * it is recycled.
 */
package com.calmevia.FireDrill;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.calmevia.FireDrill.provider.Album;
import com.calmevia.FireDrill.provider.AlbumCoverCache;
import com.calmevia.FireDrill.provider.GemstoneContentProvider;
import com.calmevia.FireDrill.provider.ImageCache;

public class AlbumsAdapter extends ChunkyAdapter {
    /**
     * bindView and getGemstoneAlbumId read these columns by index: 1 gemstone id, 2 title, 3
     * source type, 4 thumbnail URL, 5 and 6 thumbnail width and height.
     */
    private static final String PROJECTION[] = { "_id",
        "gemstone_id", "title",
        "source_type", "thumbnail_url",
        "thumbnail_width", "thumbnail_height" };

    private static final int LIMIT = 100;

    /**
     * Available source icon sizes in pixels, in ascending order; the selection loop in the
     * constructor depends on that order.
     */
    private static final int ICON_SIZES[] = { 20, 40, 80 };

    private final Context mContext;

    private final LayoutInflater mInflater;
    private AlbumCoverCache mThumbnailCache;

    private ImageLoader mImageLoader;
    private ImageLoader mThumbnailLoader;

    private int mSourceIconSize;

    private static class ViewHolder {
        PhotoView image;
        PhotoView sourceImage;

        TextView title;

        ViewHolder(View v) {
            image = (PhotoView) v.findViewById(R.id.image);
            sourceImage = (PhotoView) v.findViewById(R.id.source);
            title = (TextView) v.findViewById(R.id.title);
        }
    }

    /**
     * Cover loader that differs from ImageLoader only in stopping a view's animation by clearing
     * it.
     */
    private static class AlbumsLoader extends ImageLoader {

        public AlbumsLoader(ImageCache cache) {
            super(cache);
        }

        @Override
        protected void stopAnimation(PhotoView view) {
            view.clearAnimation();
        }
    }


    public AlbumsAdapter(Context context, LoaderManager loaderManager, int maxWidth, int maxHeight) {
        // Sorts by ctime descending, so the newest albums come first, and hands LIMIT to the base
        // adapter.
        super(context, loaderManager, PROJECTION, null, null, "ctime DESC", LIMIT);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ContentProviderClient albumProvider =
            mContext.getContentResolver().acquireContentProviderClient("com.calmevia.FireDrill.provider.GemstoneContentProvider");

        // The cast needs the provider running in this process, since getLocalContentProvider
        // returns null otherwise.
        GemstoneContentProvider contentProvider = (GemstoneContentProvider) albumProvider.getLocalContentProvider();
        ImageCache cache = contentProvider.getImageCache();

        mThumbnailCache = contentProvider.getAlbumCache();
        // maxWidth and maxHeight are used only when the provider has no album cache yet; an
        // existing cache keeps its own limits.
        if (mThumbnailCache == null) {
            mThumbnailCache = contentProvider.createAlbumCache(maxWidth, maxHeight);
        }

        // Both caches are already held, so the client is released before any loading starts.
        albumProvider.release();

        mImageLoader = new ImageLoader(cache);
        mThumbnailLoader = new AlbumsLoader(mThumbnailCache);

        load();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.album_source_icon_size);
        iconSize *= metrics.density;

        // Pick the largest available icon size not exceeding the wanted size
        mSourceIconSize = ICON_SIZES[0];
        // Keeps the last size not above iconSize, e.g. for iconSize 60 it takes 20, then 40, then
        // breaks at 80, giving 40; below 20 the default of 20 remains.
        for (int size : ICON_SIZES) {
            if (size > iconSize) {
                break;
            }

            mSourceIconSize = size;
        }

    }

    public AlbumCoverCache getThumbnailCache() {
        return mThumbnailCache;
    }

    public void setCacheStats(CacheStats stats) {
        mThumbnailLoader.setCacheStats(stats);
    }


    public void close() {
        if (mImageLoader != null) {
            mImageLoader.close();
            mImageLoader = null;
        }

        if (mThumbnailLoader != null) {
            mThumbnailLoader.close();
            mThumbnailLoader = null;
        }
    }

    public String getGemstoneAlbumId(int position) {
        Cursor c = (Cursor)getItem(position);
        // Column 1 is gemstone_id; returns null when there is no cursor at that position.
        return c != null ? c.getString(1) : null;
    }

    @Override
    protected View newView(Context context, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.album_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        v.setTag(viewHolder);

        // Size the item to the grid's cell dimensions.

        if (parent instanceof PhotosGridView) {
            PhotosGridView gridView = (PhotosGridView) parent;
            int rowHeight = gridView.getItemHeight();

            // Until the grid knows its row height, the item keeps the size from its layout XML.
            if (rowHeight > 0) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = gridView.getItemWidth();
                params.height = rowHeight;
                v.setLayoutParams(params);
            }
        }

        return v;
    }

    @Override
    public void resetView(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // Blanks the image, icon and title so a recycled cell shows nothing stale before it is
        // bound again.
        holder.image.setImageBitmap(null);
        holder.sourceImage.setImageBitmap(null);
        holder.title.setText("");
    }


    @Override
    protected void bindView(View v, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) v.getTag();

        String title = cursor.getString(2);
        holder.title.setText(title);

        String sourceType = cursor.getString(3);
        // Builds a name such as type_40.png for source type "type" with a 40-pixel icon. The reset
        // call below still passes 20 by 20 as the dimensions.
        String sourceFilename = String.format("%s_%d.png", sourceType, mSourceIconSize);
        String sourceUrl = Constants.ICON_URL_PREFIX + sourceFilename;
        holder.sourceImage.reset(sourceType, sourceFilename, 0L, sourceUrl, 20, 20);
        mImageLoader.load(holder.sourceImage);

        String thumbUrl = cursor.getString(4);
        // Rows without a thumbnail URL get no cover request; only a warning is logged.
        if (thumbUrl != null) {
            holder.image.reset(sourceType, cursor.getString(1), 0L, thumbUrl, cursor.getInt(5), cursor.getInt(6));
            mThumbnailLoader.load(holder.image);
        } else {
            Log.w("AlbumAdapter", "url is null");
        }
    }

    @Override
    protected Uri getUri() {
        return Album.Albums.CONTENT_URI;
    }

    @Override
    protected Uri getUri(int offset, int limit) {
        Uri.Builder builder = Album.Albums.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("offset", Integer.toString(offset));
        builder.appendQueryParameter("limit", Integer.toString(limit));
        return builder.build();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Drops pending image work before the base adapter takes the new cursor. The null checks
        // cover loads that finish after close has run.
        if (mImageLoader != null) {
            mImageLoader.clear();
        }

        if (mThumbnailLoader != null) {
            mThumbnailLoader.clear();
        }

        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        super.onLoaderReset(loader);
        if (mImageLoader != null) {
            mImageLoader.clear();
        }

        if (mThumbnailLoader != null) {
            mThumbnailLoader.clear();
        }
    }
}
