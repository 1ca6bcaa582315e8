/*
 * Defines the MediaStore external-images query: the image id and file path columns, sorted newest
 * id first. It also turns the cursor's current row into a LocalImage.
 */
package com.seltalio.facebookalbums.utilsbitmap;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

public class LocalImageQuery {
	
	/**
	 * {@link MediaStore.Images.Media} query parameters.
	 */
	public static final Uri URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	public static final String[] PROJECTION = { ImageColumns._ID,
			ImageColumns.DATA };

	/**
	 * These indices follow the order of PROJECTION and must change with it.
	 */
	public static final int COLUMN_INDEX_ID = 0;
	public static final int COLUMN_INDEX_DATA = 1;

	public static final String ORDER_BY = ImageColumns._ID + " DESC";
	
	/**
	 * Returns null only for a null cursor. A read error is caught, which leaves a partly filled
	 * entry.
	 */
	public static LocalImage generateEntryFromCursor(Cursor cursor) {
		LocalImage entry = null;
		if (cursor != null) {
			entry = new LocalImage();
			try {
				int _id = cursor.getInt(COLUMN_INDEX_ID);
				entry.setId(_id);
				entry.setPath(cursor.getString(COLUMN_INDEX_DATA));
				// For id 42 this gives EXTERNAL_CONTENT_URI with "/42" appended.
				Uri uri = Uri.withAppendedPath(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						String.valueOf(_id));
				
				entry.setUri(uri);
			} catch (Exception ex) {
			}
		}
		return entry;
	}
}
