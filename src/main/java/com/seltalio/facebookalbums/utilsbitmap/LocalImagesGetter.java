package com.seltalio.facebookalbums.utilsbitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class LocalImagesGetter {
	private Context mContext;
	private ArrayList<LocalImage> mLocalImages;
	private LocalImageFetchListener listener;

	public interface LocalImageFetchListener {
		// on finished fetching
		void didFetchLocalImages(ArrayList<LocalImage> mImages);

	}

	public LocalImagesGetter(Context ctx) {
		mContext = ctx;
		mLocalImages = new ArrayList<LocalImage>();
	}

	/**
	 * An AsyncTask runs only once, so each call starts a fresh task.
	 */
	public void execute() {
		new GetLocalImagesTask().execute();
	}
	
	public LocalImageFetchListener getListener() {
		return listener;
	}

	public void setListener(LocalImageFetchListener listener) {
		this.listener = listener;
	}


	private class GetLocalImagesTask extends
			AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {

			// This runs on a worker thread, so the query and list filling stay off the UI thread.
			ContentResolver cr = mContext.getContentResolver();

			Cursor imagecursor;
			try {
				imagecursor = cr.query(LocalImageQuery.URI,
						LocalImageQuery.PROJECTION, null, null,
						LocalImageQuery.ORDER_BY);
				if (imagecursor != null) {
					// A new list is made only once a cursor comes back, so a null result or query
					// failure keeps the previous list. The list already delivered is left as it is.
					mLocalImages = new ArrayList<LocalImage>();
					while (imagecursor.moveToNext()) {
						LocalImage localImage = LocalImageQuery
								.generateEntryFromCursor(imagecursor);
						mLocalImages.add(localImage);
					}
					imagecursor.close();
				}
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			for (LocalImage localImage : mLocalImages) {
				Log.i("LocalImage id", localImage.getPath());
			}
			// This runs on the UI thread. The listener gets this run's list; the next execute fills a
			// new one.
			if(listener!=null)
				listener.didFetchLocalImages(mLocalImages);
		}

	}

}
