/*
 * Constants naming the photo columns, their MIME types and the content URIs under the
 * GemstoneContentProvider authority, so queries and the provider share one set of names. Photos
 * also inherits _ID and _COUNT from BaseColumns.
 */
package com.calmevia.FireDrill.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class Photo {
    public static final class Photos implements BaseColumns {
        /**
         * This utility class cannot be instantiated
         */
        private Photos() {
        }

        public static final String SOURCE_NAME = "source_name";
        public static final String SOURCE_ID = "source_id";
        public static final String GEMSTONE_ID = "gemstone_id";
        public static final String DATE_CREATED = "ctime";
        public static final String TIMELINE_SKIP = "timeline_skip";
        /**
         * Package-private, unlike the other columns, so only code in this package can name it.
         */
        static final String GENERATION = "generation";
        public static final String TITLE = "title";
        public static final String THUMBNAIL_URL = "thumbnail_url";
        public static final String THUMBNAIL_WIDTH = "thumbnail_width";
        public static final String THUMBNAIL_HEIGHT = "thumbnail_height";
        public static final String DESKTOP_SIZE_URL = "desktop_size_url";
        public static final String DESKTOP_SIZE_WIDTH = "desktop_size_width";
        public static final String DESKTOP_SIZE_HEIGHT = "desktop_size_height";
        public static final String URL = "url";

        /**
         * Directory type for a list of photos, while ENTRY_CONTENT_TYPE is for a single photo.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.litl.photos";
        public static final String ENTRY_CONTENT_TYPE = "vnd.android.cursor.item/vnd.litl.photo";

        private static final Uri sAllPhotosUri = Uri.parse(
                "content://" + "com.calmevia.FireDrill.provider.GemstoneContentProvider" + "/photos/");

        /**
         * Appends the album id as the last path segment, so 42 gives ".../photos/42". The
         * all-photos URI is the same prefix ending in a slash.
         */
        public static Uri getContentUri(long albumId) {
            return Uri.parse("content://com.calmevia.FireDrill.provider.GemstoneContentProvider/photos/" + albumId);
        }

        public static Uri getAllPhotosContentUri() {
            return sAllPhotosUri;
        }
    }
}
