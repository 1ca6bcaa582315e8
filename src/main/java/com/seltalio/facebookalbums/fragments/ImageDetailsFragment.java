package com.seltalio.facebookalbums.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.activities.ImageDetailsActivity;
import com.seltalio.facebookalbums.utilsbitmap.ImageWorker;
import com.seltalio.facebookalbums.utilsbitmap.Utils;
import com.seltalio.facebookalbums.views.TouchImageView;

/**
 * This fragment is only used to display an image in fullscreen (the viewpager).
 */
public class ImageDetailsFragment extends Fragment {
	private static final String IMAGE_DATA_EXTRA = "resId";
	/**
	 * This is -1 when the fragment was created without arguments, that is, not through
	 * newInstance.
	 */
	private int mImageNum;
	private TouchImageView mImageView;// Fullscreen image in viewPager

	private ImageWorker mImageWorker; // Loads the picture in Fullscreen format

	/**
	 * Arguments for the Fragment are set and returned
	 * 
	 * @param imageNum
	 * @return Fragment
	 */
	public static ImageDetailsFragment newInstance(int imageNum) {
		final ImageDetailsFragment f = new ImageDetailsFragment();
		final Bundle args = new Bundle();
		args.putInt(IMAGE_DATA_EXTRA, imageNum); // KEY VALUE in bundle
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get the image number from the arguments
		mImageNum = getArguments() != null ? getArguments().getInt(
				IMAGE_DATA_EXTRA) : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate and locate the main ImageView
		final View v = inflater.inflate(R.layout.fragment_imagedetails, container,
				false);
		mImageView = (TouchImageView) v.findViewById(R.id.imageView);
		// Pinch zoom is capped at four times the image size.
		mImageView.setMaxZoom(4f);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The image loads only when the host is ImageDetailsActivity, which supplies the shared
		// ImageWorker. Under any other host the view stays empty.
		if (ImageDetailsActivity.class.isInstance(getActivity())) {
			// Load the high-resolution image for this instance
			mImageWorker = ((ImageDetailsActivity) getActivity())
					.getImageWorker();
			mImageWorker.loadImage(mImageNum, mImageView);
		}

		// Pass clicks on the ImageView to the parent activity to handle
		if (OnClickListener.class.isInstance(getActivity())
				&& Utils.hasActionBar()) {
			mImageView.setOnClickListener((OnClickListener) getActivity());
		}
	}

	/**
	 * Call this only while the view exists. It clears mImageView, so a second call passes null to
	 * cancelWork.
	 */
	public void cancelWork() {
		ImageWorker.cancelWork(mImageView);
		mImageView.setImageDrawable(null);
		mImageView = null;
	}
}
