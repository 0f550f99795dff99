package com.calmevia.FireDrill.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and MIME types for the albums table, exposed through GemstoneContentProvider.
 * Column names here must match the names written directly into AlbumSync's insert statement.
 */
public class Album {
    public static final class Albums implements BaseColumns {

        public static final Uri CONTENT_URI = Uri
                .parse("content://com.calmevia.FireDrill.provider.GemstoneContentProvider/albums");

        public static final String ENTRY_CONTENT_TYPE = "vnd.android.cursor.item/vnd.litl.album";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.litl.albums";

        /** Type of the items: TEXT */
        public static final String TITLE = "title";

        /** Type of the items: INTEGER */
        public static final String DATE_CREATED = "ctime";

        /** Type of the items: TEXT */
        public static final String SOURCE_TYPE = "source_type";

        /** Type of the items: TEXT */
        public static final String SOURCE_NAME = "source_name";

        /** Type of the items: TEXT */
        public static final String THUMBNAIL_URL = "thumbnail_url";

        /** Type of the items: INTEGER Unit: pixels */
        public static final String THUMBNAIL_WIDTH = "thumbnail_width";

        /** Type of the items: INTEGER Unit: pixels */
        public static final String THUMBNAIL_HEIGHT = "thumbnail_height";

        /** Type of the items: TEXT */
        public static final String GEMSTONE_ID = "gemstone_id";

        /** Type of the items: TEXT */
        public static final String ETAG = "etag";

        /** Type of the items: INTEGER 0 == false, anything else == true */
        public static final String DIRTY = "dirty";

        /**
         * Type of the items: INTEGER. The sync pass that last wrote the row. Rows with a
         * generation below the current pass are deleted after a sync.
         */
        public static final String GENERATION = "generation";

        /**
         * Type of the items: TEXT. Indexed in the albums table.
         */
        public static final String SOURCE_ID = "source_id";

        private Albums() {
        }
    }
}
