/*
 * Loads the MediaStore micro thumbnail of a local image, identified by its Integer id, which is
 * passed in as the generic data object. The Object override casts that data and hands it to the
 * private Integer overload.
 */
package com.seltalio.facebookalbums.utilsbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;

public class ImageFetcherLocalThumb extends ImageResizer {

	private static final String TAG = "ImageFetcherLocal";
	private static final int MICRO_KIND = Thumbnails.MICRO_KIND; // 96x96 pixels

	public ImageFetcherLocalThumb(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		init(context);
	}

	public ImageFetcherLocalThumb(Context context, int imageSize) {
		super(context, imageSize);
		init(context);

	}

	private void init(Context context) {

	}

	private Bitmap processBitmap(Integer data) {
		Log.d(TAG, "processBitmap - " + data);

		// The Integer id is unboxed and widened to the long id that getThumbnail takes, so a null
		// id throws. Null options means default decoding.
		return Thumbnails.getThumbnail(mContext.getApplicationContext().getContentResolver(), data, MICRO_KIND, null);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// Data must be an Integer, or the cast throws a ClassCastException.
		return processBitmap((Integer) data);
	}

}
