/*
 * Downloads a batch of pictures listed in a JSON array and saves them as PNG files in a per-album
 * folder on external storage, with at most five downloads running at once. startDownload starts
 * tasks until runningCount reaches the limit and pushes the rest onto a stack. Each finished task
 * lowers runningCount, raises downloadCount and calls getNextImage, which pops the most recently
 * pushed item. Once the stack is empty and downloadCount equals totalCount, it closes the progress
 * dialog, broadcasts a media-mounted intent so the files are rescanned, and shows a toast.
 * stopDownload clears the stack, but tasks already running still finish.
 */
package com.seltalio.facebookalbums.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.seltalio.facebookalbums.utilsfb.Utility;

import java.io.File;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download and save profile pics in the background
 * 
 */

public class FriendsDownloadPics {

	private static final String TAG = "FriendsDownloadPics";
	Activity activity;
	int downloadCount = 0;
	int totalCount = 0;
	int runningCount = 0;
	static final int MAX_ALLOWED_TASKS = 5;
	Stack<ItemPair> queue = new Stack<ItemPair>();
	String albumName;
	ProgressDialog progressDialog;
	private File mStorageDirectory;

	public FriendsDownloadPics(Activity activity, String albumName) {
		this.activity = activity;
		this.albumName = albumName;
		String storageDirectoryName = "Album Facebook";
		File storageDirectory = new File(
				Environment.getExternalStorageDirectory(),
				storageDirectoryName);
		// The album name is passed through toFileName, so it stays a single folder under "Album
		// Facebook".
		File albumPath = new File(storageDirectory, toFileName(albumName));
		// add directory creation
		createDirectory(albumPath);
		mStorageDirectory = albumPath;
	}

	/**
	 * Reset list and background downloads
	 */
	public void reset() {
		runningCount = 0;
		queue.clear();
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle("Downloading...");
		progressDialog.setIcon(android.R.drawable.ic_menu_save);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(totalCount);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				"Stop Downlaod", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopDownload();
					}
				});
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.show();
			}
		});
	}

	private void dismissProgress() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});
	}

	public void stopDownload() {
		dismissProgress();
		reset();

		// scan external storage to refresh the files
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
				.parse("file://" + Environment.getExternalStorageDirectory())));
	}

	/**
	 * name and pic are the JSON keys read from each entry, giving the file name and the URL. An
	 * entry that is not an object, or lacks either key, is logged and skipped and not counted.
	 * With 7 valid entries, 5 tasks start, 2 are pushed onto the stack, and totalCount is 7.
	 */
	public void startDownload(JSONArray profiles, String name, String pic) {

		// Drops anything still queued from an earlier call before this batch is scheduled, and
		// counts this batch alone.
		reset();
		downloadCount = 0;
		totalCount = 0;
		if (profiles == null)
			return;

		JSONObject friend = null;
		String url;
		String id_str;

		for (int i = 0; i < profiles.length(); i++) {
			try {
				friend = profiles.getJSONObject(i);
				url = friend.getString(pic);
				id_str = friend.getString(name);

				if (runningCount >= MAX_ALLOWED_TASKS)
					queue.push(new ItemPair(id_str, url));
				else {
					runningCount++;
					new GetProfilePicAsyncTask().execute(id_str, url);
				}

				totalCount += 1;

			} catch (Exception je) {
				Log.i("Error", je.getLocalizedMessage());
			}
		}
		// The dialog's maximum is totalCount, so nothing is shown for an empty or fully invalid
		// batch.
		if (totalCount > 0)
			showProgress();
	}

	public void getNextImage() {
		String id_str;
		String url;
		ItemPair item;
		if (!queue.isEmpty()) {
			item = queue.pop();
			id_str = item.uid;
			url = item.url;
			runningCount++;
			new GetProfilePicAsyncTask().execute(id_str, url);
		} else if (downloadCount == totalCount) {
			dismissProgress();

			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
					.parse("file://" + Environment.getExternalStorageDirectory())));

			Toast.makeText(activity, "Download complete", Toast.LENGTH_SHORT)
					.show();

		}

	}

	private class GetProfilePicAsyncTask extends
			AsyncTask<Object, Void, Bitmap> {
		String uid;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			uid = (String) params[0];
			String url = (String) params[1];

			return Utility.getAndSaveBitmap(url, getFile(uid));
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			// onPostExecute runs on the UI thread, so these counters are only changed there. A
			// download counts as done even when the returned bitmap is null.
			runningCount--;
			downloadCount++;
			getNextImage();

			progressDialog.setProgress(downloadCount);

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

	// This assumes that the passed in argument is the file's name
	public File getFile(String hash) {
		// The path is the album folder plus the sanitized id plus ".png", so an id of "12/3" is
		// saved as "12_3.png".
		return new File(mStorageDirectory.toString() + File.separator
				+ toFileName(hash) + ".png");
	}

	// Keeps a name as a single entry inside its parent directory
	private static String toFileName(String name) {
		// Both the platform separator and '/' become '_', so "a/b" maps to "a_b". "." and ".."
		// become "_" and "__".
		String fileName = name.replace(File.separatorChar, '_').replace('/',
				'_');
		if (fileName.equals(".") || fileName.equals("..")) {
			fileName = fileName.replace('.', '_');
		}
		return fileName;
	}

	/**
	 * Makes one mkdirs attempt, then logs the state of the path and of its two parent levels.
	 */
	private static final void createDirectory(File path) {
		if (!path.exists()) {
			Log.d(TAG, "Trying to create storageDirectory: " + path.mkdirs());
			Log.d(TAG, "Exists: " + path + " " + path.exists());
			Log.d(TAG, "State: " + Environment.getExternalStorageState());
			Log.d(TAG, "Isdir: " + path + " " + path.isDirectory());
			Log.d(TAG, "Readable: " + path + " " + path.canRead());
			Log.d(TAG, "Writable: " + path + " " + path.canWrite());
			File tmp = path.getParentFile();
			Log.d(TAG, "Exists: " + tmp + " " + tmp.exists());
			Log.d(TAG, "Isdir: " + tmp + " " + tmp.isDirectory());
			Log.d(TAG, "Readable: " + tmp + " " + tmp.canRead());
			Log.d(TAG, "Writable: " + tmp + " " + tmp.canWrite());
			tmp = tmp.getParentFile();
			Log.d(TAG, "Exists: " + tmp + " " + tmp.exists());
			Log.d(TAG, "Isdir: " + tmp + " " + tmp.isDirectory());
			Log.d(TAG, "Readable: " + tmp + " " + tmp.canRead());
			Log.d(TAG, "Writable: " + tmp + " " + tmp.canWrite());
		}

		if (!path.isDirectory()) {
			return;
		}
	}

}
