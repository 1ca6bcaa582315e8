/*
 * Posts a batch of local images to a Facebook album, one request at a time, on the IntentService
 * worker thread. onHandleIntent reads the album id and the LocalImage list from the intent extras.
 * startUpload turns each image id into a MediaStore content URI and pushes it onto a stack. upload
 * pops one URI, scales the image and posts it to the album's photos edge. Each request's callback
 * calls uploadNext, which goes on until the stack is empty; a closed session drops the remaining
 * URIs.
 */
package com.seltalio.facebookalbums.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.RemoteViews;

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

public class UploadService extends IntentService {

	/**
	 * This is the key for the ParcelableArrayList of LocalImage read in onHandleIntent.
	 */
	public static final String EXTRA_LOCAL_IMAGES = "local_images";
	private static final int NOTIFICATION_DEFAULT = 1;

	private ArrayList<LocalImage> mImages;
	private Notification mNotification;
	private RemoteViews mRemoteViews;
	private String mAlbumId;

	/**
	 * URIs still waiting to be sent. Because this is a Stack, the last image in the list is
	 * uploaded first.
	 */
	private Stack<Uri> queue;

	/**
	 * Stops startUpload from beginning a second batch. It is cleared when the stack empties or
	 * when no open session is found.
	 */
	public boolean isUploading = false;

	public UploadService() {
		super("UploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The "uid" extra holds the album id. A missing value becomes "me" in upload.
		mAlbumId = intent.getExtras().getString("uid");
		mImages = intent.getExtras().getParcelableArrayList(
				UploadService.EXTRA_LOCAL_IMAGES);
		startUpload();
	}

	public void startUpload() {
		if (this.isUploading || mImages == null || mImages.size() <= 0) {
			return;
		}

		isUploading = true;
		uploadCount = 0;
		totalCount = mImages.size();

		queue = new Stack<Uri>();

		for (int i = 0; i < this.totalCount; i++) {
			LocalImage localImage = mImages.get(i);
			// For example, image id 42 becomes the images/media/42 URI under the external content
			// root.
			Uri photoUri = Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					String.valueOf(localImage.getId()));
			queue.push(photoUri);
		}

		// Begin uploading
		upload();

		// Logged once the whole batch has been sent.
		HashMap<String, String> params = new HashMap<String, String>();
		// This counts the images queued, not the ones that reached the server.
		params.put("Upload count", String.valueOf(totalCount));
		FlurryAgent.logEvent("Uploaded photos", params);
	}

	private void upload() {
		Uri photoUri = queue.pop();

		if (photoUri == null) {
			return;
		}

		Bundle params = new Bundle();
		try {
			// The bytes from Utility.scaleImage are sent as the "photo" parameter.
			params.putByteArray("photo", Utility.scaleImage(
					getApplicationContext(), photoUri));
		} catch (IOException e) {
			e.printStackTrace();
			// This photo is skipped; the batch goes on with the next one.
			uploadNext();
			return;
		}
		params.putString("caption", "");

		// Without an album id, the photo goes to the signed-in user's "me/photos" edge.
		if (mAlbumId == null)
			mAlbumId = "me";

		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// For example, album "123" posts to "123/photos". The callback then moves on to the
			// next photo.
			Request request = new Request(session, mAlbumId + "/photos",
					params, HttpMethod.POST, callback);

			// Sent on this worker thread and waited for, so the batch is done before the next
			// intent is handled.
			request.executeAndWait();
		} else {
			// No request can be sent, so the batch ends here.
			queue.clear();
			isUploading = false;
		}
	}

	/**
	 * This is reached after each finished request, whether it succeeded or failed, and after a
	 * photo that could not be read. uploadCount is raised only when another URI follows.
	 */
	private void uploadNext() {
		if (!queue.empty()) {
			uploadCount++;
			upload();
		} else {
			isUploading = false;
		}
	}

	/**
	 * Moves to the next photo whatever the response holds.
	 */
	Request.Callback callback = new Request.Callback() {

		@Override
		public void onCompleted(Response response) {

			uploadNext();

			response.getError();
		}
	};

	/**
	 * Both the success and the Facebook-error callbacks move the batch on to the next photo.
	 */
	public class PhotoUploadListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {
			uploadNext();
		}

		public void onFacebookError(FacebookError error) {
			uploadNext();
		}
	}

	/**
	 * startUpload resets these for each batch; totalCount is the number of URIs queued.
	 */
	private int uploadCount = 0;
	private int totalCount = 0;
}
