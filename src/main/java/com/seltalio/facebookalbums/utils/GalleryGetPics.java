/*
 * Loads MediaStore micro thumbnails by image id for a list adapter and keeps them in an in-memory
 * cache. At most fifteen loads run at once, and the rest wait on a stack. getImage returns the
 * cached bitmap, or null while a load is pending, and starts or queues a load the first time an id
 * is asked for. Each finished load caches its bitmap and makes the adapter redraw, so getImage is
 * called again and hits the cache; it then starts the next queued id.
 */
package com.seltalio.facebookalbums.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.BaseAdapter;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Responsible for loading thumbnails in background. This is used for the
 * android local Gallery
 * 
 */

public class GalleryGetPics {
	Hashtable<String, Bitmap> thumbnails;
	/**
	 * Marks ids already requested, so the repeated getImage calls during redraws start no
	 * duplicate loads. reset clears it, but cached thumbnails stay.
	 */
	Hashtable<String, String> positionRequested;
	Context mContext;

	int runningCount = 0;
	static final int MAX_ALLOWED_TASKS = 15;
	Stack<ItemPair> queue;

	BaseAdapter listener;

	public GalleryGetPics(Context context) {
		mContext = context;
		thumbnails = new Hashtable<String, Bitmap>();
		positionRequested = new Hashtable<String, String>();
		queue = new Stack<ItemPair>();
	}

	public void setListener(BaseAdapter l) {
		listener = l;
		reset();
	}

	public void reset() {
		positionRequested.clear();
		runningCount = 0;
		queue.clear();
	}

	public Bitmap getImage(String uid) {

		Bitmap image = thumbnails.get(uid);
		if (image == null) {
			if (!positionRequested.containsKey(uid)) {
				positionRequested.put(uid, "");
				if (runningCount >= MAX_ALLOWED_TASKS)
					queue.push(new ItemPair(uid));
				else {
					runningCount++;

					new GetProfilePicAsyncTask().execute(uid);
				}
			}
		}
		return image;
	}

	public void getNextImage() {
		String id_str;
		ItemPair item;
		if (!queue.isEmpty()) {
			item = queue.pop();
			id_str = item.uid;
			runningCount++;
			new GetProfilePicAsyncTask().execute(id_str);
		}

	}

	private class GetProfilePicAsyncTask extends
			AsyncTask<Object, Void, Bitmap> {
		String uid;

		@Override
		protected Bitmap doInBackground(Object... params) {
			uid = (String) params[0];

			// uid is the MediaStore image id as decimal text, parsed with Integer.valueOf.
			return MediaStore.Images.Thumbnails.getThumbnail(mContext
					.getApplicationContext().getContentResolver(),
					Integer.valueOf(uid), MediaStore.Images.Thumbnails.MICRO_KIND, null);

		}

		@Override
		protected void onPostExecute(Bitmap image) {
			runningCount--;

			// When no thumbnail comes back, nothing is cached, and the id stays marked as
			// requested, so it is not tried again until reset.
			if (image != null) {
				thumbnails.put(uid, image);
				listener.notifyDataSetChanged();
			}
			getNextImage();

		}
	}

	class ItemPair {
		String uid;

		public ItemPair(String uid) {
			this.uid = uid;
		}
	}
}
