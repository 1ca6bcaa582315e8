package com.seltalio.facebookalbums.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.actionbarsherlock.app.ActionBar;
import com.seltalio.facebookalbums.utilsfb.Utility;

import java.lang.ref.WeakReference;

/**
 * This helper class downloads an icon from a URL and sets it on the action
 * bar.
 */
public class ActionBarIconDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Held weakly so a slow download does not keep the action bar alive; if it has been collected
	 * by the time the download finishes, the result is dropped.
	 */
	private final WeakReference<ActionBar> actionBarReference;
	

	/**
	 * Create an instance of a ActionBarIconDownloaderTask, and invoke its
	 * execute method to start.
	 */
	public static void download(String url, ActionBar actionBar) {
		new ActionBarIconDownloaderTask(actionBar).execute(url);
	}

	public ActionBarIconDownloaderTask(ActionBar actionBar) {
		actionBarReference = new WeakReference<ActionBar>(actionBar);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// Only the first URL passed to execute is used.
		return Utility.getBitmap(urls[0]);
	}

	@Override
	protected void onPostExecute(Bitmap image) {
		if (isCancelled()) {
			image = null;
		}

		if (actionBarReference != null) {
			ActionBar actionBar = actionBarReference.get();
			if (actionBar != null) {
				actionBar.setIcon(new BitmapDrawable(image));
			}
		}
	}
}
