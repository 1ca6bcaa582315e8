/*
 * Loads friends' profile pictures on demand for a list adapter, a limited number at a time.
 * getImage returns the stored bitmap, or starts one download per uid, keeping at most
 * MAX_ALLOWED_TASKS running and pushing the rest on a stack. Each finished task stores its bitmap,
 * refreshes the listener and starts the next stacked request. getImage and onPostExecute share
 * runningCount, the stack and both maps.
 */
package com.seltalio.facebookalbums.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.seltalio.facebookalbums.utilsfb.Utility;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Downloads friends' profile pictures in the background, at most MAX_ALLOWED_TASKS at a time, and
 * tells the adapter when one arrives.
 */
public class FriendsGetPics {
	/** Downloaded pictures by uid. */
	Hashtable<String, Bitmap> friendsImages = new Hashtable<String, Bitmap>();
	/** Used as a set of the uids already requested. Values are unused. */
	Hashtable<String, String> positionRequested = new Hashtable<String, String>();
	/**
	 * Downloads started and not yet finished, compared with MAX_ALLOWED_TASKS.
	 */
	int runningCount = 0;
	static final int MAX_ALLOWED_TASKS = 15;
	/**
	 * A stack, so when a slot frees, the most recently requested uid starts first.
	 */
	Stack<ItemPair> queue = new Stack<ItemPair>();

	BaseAdapter listener;

	public void setListener(BaseAdapter l) {
		listener = l;
		// A new listener starts from no requests, so every uid without a bitmap is requested
		// again; bitmaps already in friendsImages are kept.
		reset();
	}

	public void reset() {
		positionRequested.clear();
		runningCount = 0;
		queue.clear();
	}

	/**
	 * Returns the downloaded picture or null. A null result starts or queues its download once.
	 */
	public Bitmap getImage(String uid, String url) {
		Bitmap image = friendsImages.get(uid);
		// A uid whose download gave no bitmap stays in positionRequested, so it is not requested
		// again until reset.
		if (image == null && !positionRequested.containsKey(uid)) {
			positionRequested.put(uid, "");
			if (runningCount >= MAX_ALLOWED_TASKS) {
				queue.push(new ItemPair(uid, url));
			} else {
				runningCount++;
				new GetProfilePicAsyncTask().execute(uid, url);
			}
		}
		return image;
	}

	/** Starts a queued download in the place of one that finished. */
	public void getNextImage() {
		if (!queue.isEmpty()) {
			ItemPair item = queue.pop();
			runningCount++;
			new GetProfilePicAsyncTask().execute(item.uid, item.url);
		}
	}

	private class GetProfilePicAsyncTask extends AsyncTask<String, Void, Bitmap> {
		String uid;

		@Override
		protected Bitmap doInBackground(String... params) {
			uid = params[0];
			return Utility.getBitmap(params[1]);
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			// Decremented whether or not a bitmap came back, so a failed download still frees its
			// slot for getNextImage.
			runningCount--;
			if (image != null) {
				friendsImages.put(uid, image);
				listener.notifyDataSetChanged();
			}
			getNextImage();
		}
	}

	class ItemPair {
		String uid;
		String url;

		public ItemPair(String uid, String url) {
			this.uid = uid;
			this.url = url;
		}
	}
}
