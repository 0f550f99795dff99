package com.calmevia.FireDrill.provider;

import android.provider.BaseColumns;

public class AlbumItem {
    /**
     * Join rows linking albums to photos. The pair (ALBUM_ID, PHOTO_ID) is the primary key, and
     * triggers remove rows when either side is deleted.
     */
    public static final class AlbumItems implements BaseColumns {
        private AlbumItems() {
        }

        /**
         * Type of the items: INTEGER Reference to the Albums.ID field
         */
        public static final String ALBUM_ID = "album_id";

        /**
         * Type of the items: INTEGER Reference to the Photos.ID field
         */
        public static final String PHOTO_ID = "photo_id";
    }
}
