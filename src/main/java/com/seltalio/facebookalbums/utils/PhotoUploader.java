package com.seltalio.facebookalbums.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.seltalio.facebookalbums.utilsbitmap.LocalImage;
import com.seltalio.facebookalbums.utilsfb.BaseRequestListener;
import com.seltalio.facebookalbums.utilsfb.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Upload photos in background using a queue
 * 
 */
public class PhotoUploader {

	private Activity mActivity;
	private String mAlbumId;
	private ProgressDialog progressDialog;
	private ArrayList<LocalImage> mImages;
	private int uploadCount = 0;
	private int totalCount = 0;
	private Stack<Uri> queue;
	/**
	 * Set for the length of a run so a second startUpload is ignored. It is cleared when
	 * uploadNext finds the queue empty, or when no session is open to send with.
	 */
	public boolean isUploading = false;

	public PhotoUploader(Activity activity, String selectedId,
			ArrayList<LocalImage> selectedImages) {
		mActivity = activity;
		mAlbumId = selectedId;
		mImages = selectedImages;

	}

	public void startUpload() {
		if (isUploading || mImages == null || mImages.size() <= 0)
			return;

		isUploading = true;
		
		Uri photoUri;
		LocalImage localImage;
		uploadCount = 0;
		totalCount = mImages.size();
		queue = new Stack<Uri>();

		for (int i = 0; i < totalCount; i++) {
			localImage = mImages.get(i);
			photoUri = Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					String.valueOf(localImage.getId()));

			// Photos are pushed onto a stack, so they upload in reverse order of selection.
			queue.push(photoUri);
		}
		showProgress();
		upload();
		
		
		// Logs the number of photos selected, recorded when the run starts.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Upload count", String.valueOf(totalCount));

		FlurryAgent.logEvent("Uploaded photos", params);
	}

	private void upload() {
		Bitmap resizedImage;
		
		// upload is only reached with a non-empty queue: startUpload pushes at least one item, and
		// uploadNext checks first. Popping an empty Stack throws.
		Uri photoUri = queue.pop();
		if (photoUri != null) {

			Bundle params = new Bundle();

			try {
				byte[] data = Utility.scaleImage(
						mActivity.getApplicationContext(), photoUri);
				params.putByteArray("photo", data);
			} catch (IOException e) {
				e.printStackTrace();
				// This photo is skipped; the run goes on with the next one.
				uploadNext();
				return;
			}

			params.putString("caption", "");

			if (mAlbumId == null) {
				mAlbumId = "me";
			}

			Session session = Session.getActiveSession();
			// Without an open session no request is sent.
			if (session != null && session.isOpened()) {
					
					resizedImage=null;
					 
					try {
						resizedImage = Utility.scaleImageBitmap(
								mActivity.getApplicationContext(), photoUri);
					} catch (IOException e) {
						e.printStackTrace();
					}

					
				// The next upload starts only from this callback, so one request is in flight at a
				// time. The callback runs whatever the response outcome.
				// Posted with the parameters built above, so the photo goes to mAlbumId.
				Request uploadRequest = new Request(session, mAlbumId + "/photos",
						params, HttpMethod.POST, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								uploadNext();
							}
						});

				uploadRequest.executeAsync();
			} else {
				// No request can be sent, so the run ends here.
				queue.clear();
				progressDialog.dismiss();
				isUploading = false;
			}
		}

		
		
	}

	private void uploadNext() {
		if (!queue.empty()) {
			// Counts finished requests before popping the next. With three photos the bar reaches
			// 2 of 3 before the final callback closes the dialog.
			uploadCount += 1;
			progressDialog.setProgress(uploadCount);

			upload();
		} else {
			progressDialog.dismiss();
			Toast.makeText(mActivity, "Upload complete", Toast.LENGTH_SHORT)
					.show();
			
			isUploading = false;
			
		}

	}

	/**
	 * Requests already in flight still complete. Their callback then finds the queue empty and
	 * goes through uploadNext's finishing branch.
	 */
	private void stopUpload() {
		queue.clear();
		progressDialog.dismiss();
		
		FlurryAgent.logEvent("Upload cancelled");
	}

	public class PhotoUploadListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					uploadNext();
				}
			});
		}

		public void onFacebookError(FacebookError e) {
			Toast.makeText(mActivity.getApplicationContext(),
					"Facebook Error: " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			uploadNext();
		}
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setTitle("Uploading...");
		progressDialog.setIcon(android.R.drawable.ic_menu_save);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(totalCount);
		// Back cannot dismiss the dialog, so the Stop Upload button is the only way to end the run
		// early.
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				"Stop Upload", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopUpload();
					}
				});
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.show();
			}
		});
	}

}
