/*
 * Shows the device's local images as a grid of checkable thumbnails and hands the checked ones to
 * PhotoUploader for one album. onCreate sets up the thumbnail worker and the grid adapter, then
 * starts LocalImagesGetter. That getter's result arrives in didFetchLocalImages, which stores the
 * list, makes a selection array of the same size and refreshes the grid. Both the worker's adapter
 * and PhotoGridAdapter read mLocalImages, so the grid has no cells until that callback runs.
 * Checkbox clicks write to the shared selection array, and uploadSelectedPhotos reads it to
 * collect the checked images in list order.
 */
package com.seltalio.facebookalbums.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.utils.PhotoUploader;
import com.seltalio.facebookalbums.utilsbitmap.ImageCache;
import com.seltalio.facebookalbums.utilsbitmap.ImageFetcherLocalThumb;
import com.seltalio.facebookalbums.utilsbitmap.ImageResizer;
import com.seltalio.facebookalbums.utilsbitmap.ImageWorker;
import com.seltalio.facebookalbums.utilsbitmap.LocalImage;
import com.seltalio.facebookalbums.utilsbitmap.LocalImagesGetter;
import com.seltalio.facebookalbums.utilsbitmap.Utils;

import java.util.ArrayList;

public class UploadPhotosFragment extends Fragment implements
		LocalImagesGetter.LocalImageFetchListener {
	private static final String IMAGE_CACHE_DIR = "local_thumbs";

	private GridView mGridView;
	private ProgressBar activityIndicator;
	private PhotoGridAdapter mAdapter;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageResizer mImageWorker;

	private PhotoUploader mPhotoUploader;
	private ArrayList<LocalImage> mLocalImages;
	/**
	 * One flag per entry of mLocalImages, indexed by grid position. It stays null until
	 * didFetchLocalImages runs, and each fetch replaces it with an all-false array.
	 */
	private boolean[] thumbnailsSelection;

	private String albumId;

	/**
	 * Gives the image worker the LocalImage id at a position, or null before the list arrives.
	 * getSize returns 0 in that case, so no cell asks for a position.
	 */
	ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {

		@Override
		public Object getItem(int num) {
			Integer localImgId = null;
			if (mLocalImages != null) {
				LocalImage localImage = mLocalImages.get(num);
				localImgId = localImage.getId();
			}
			return localImgId;
		}

		@Override
		public int getSize() {
			return (mLocalImages != null) ? mLocalImages.size() : 0;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				IMAGE_CACHE_DIR);
		// The multiply runs before the divide, so integer division loses little: a memory class of
		// 48 gives 1048576 * 48 / 3 = 16777216 bytes.
		cacheParams.memCacheSize = 1024 * 1024
				* Utils.getMemoryClass(getActivity()) / 3; // Set memory cache
															// to 1/3 of app
															// memory

		mImageWorker = new ImageFetcherLocalThumb(getActivity(), mImageThumbSize);
		mImageWorker.setLoadingImage(R.drawable.empty_photo);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(),
				cacheParams));
		// The worker resolves positions through this adapter, and PhotoGridAdapter reads its count
		// and items back through the worker, so the worker and the grid work from one list.
		mImageWorker.setAdapter(imageThumbWorkerUrlsAdapter);

		mAdapter = new PhotoGridAdapter(getActivity());

		// The result comes back through didFetchLocalImages, which uses activityIndicator, so that
		// callback expects onCreateView to have run first.
		LocalImagesGetter getter = new LocalImagesGetter(getActivity());
		getter.setListener(this);
		getter.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_uploadphotos,
				container, false);
		activityIndicator = (ProgressBar) view.findViewById(R.id.progressBar1);

		mGridView = (GridView) view.findViewById(R.id.photos_grid);
		// This runs after every layout pass, so the column height follows the grid's current
		// width.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The division is between ints, so it already truncates. For example, a
						// width of 720 with size 100 and spacing 2 gives 720 / 102 = 7 columns,
						// and then 720 / 7 - 2 = 100 for the item height.
						final int numColumns = (int) Math.floor(mGridView
								.getWidth()
								/ (mImageThumbSize + mImageThumbSpacing));
						// A grid with zero width, or one narrower than a single thumbnail plus its
						// spacing, gives 0 columns. This check skips that case and so avoids a
						// division by zero.
						if (numColumns > 0) {
							final int columnWidth = (mGridView.getWidth() / numColumns)
									- mImageThumbSpacing;
							// setItemHeight returns early for an unchanged value, so repeated
							// layout passes do not refresh the grid each time.
							mAdapter.setItemHeight(columnWidth);
						}
					}
				});
		mGridView.setAdapter(mAdapter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Forwarded unchanged to PhotoUploader as the target album.
		albumId = getActivity().getIntent().getExtras().getString("uid");
	}

	/**
	 * Binds each position to a cell holding a thumbnail and a checkbox overlay. The data comes
	 * from mImageWorker's adapter and the checked state from thumbnailsSelection.
	 */
	public class PhotoGridAdapter extends BaseAdapter {
		/**
		 * This is 0 until the first layout gives a column width. Until then, cells use the
		 * full-size MATCH_PARENT params.
		 */
		private int mItemHeight = 0;
		private LayoutInflater mInflater;
		/**
		 * Every cell's image and checkbox share this object. setItemHeight replaces it rather than
		 * changing it, so getView can spot stale cells by comparing heights.
		 */
		private RelativeLayout.LayoutParams mImageViewLayoutParams;

		public PhotoGridAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
			mImageViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			return mImageWorker.getAdapter().getSize();
		}

		@Override
		public Object getItem(int position) {
			return mImageWorker.getAdapter().getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which hasStableIds reports as stable.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			ViewHolder holder;
			// A fresh cell is inflated only when there is no recycled view. Recycled views keep
			// their holder and click listener in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.grid_item_photo_upload, null);
				holder = new ViewHolder();

				holder.thumbImageView = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.itemCheckBox);

				holder.thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.thumbImageView
						.setLayoutParams(mImageViewLayoutParams);
				holder.checkbox
						.setLayoutParams(mImageViewLayoutParams);

				// Each cell's checkbox gets one listener. It reads the position from the view id,
				// which getView resets on every bind, so a recycled box toggles the flag of the
				// item it now shows.
				holder.checkbox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						int id = cb.getId();
						// The box and the flag are both set from the stored flag, so the array
						// stays the source of truth for the checked state.
						if (thumbnailsSelection[id]) {
							cb.setChecked(false);
							thumbnailsSelection[id] = false;
						} else {
							cb.setChecked(true);
							thumbnailsSelection[id] = true;
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.checkbox.setId(position);
			// The array has one entry per position, because didFetchLocalImages sizes it from the
			// same list that getCount reads.
			holder.checkbox.setChecked(thumbnailsSelection[position]);

			// Check the height matches our calculated column width
			if (holder.thumbImageView.getLayoutParams().height != mItemHeight) {
				holder.thumbImageView
						.setLayoutParams(mImageViewLayoutParams);
			}
			if (holder.checkbox.getLayoutParams().height != mItemHeight) {
				holder.checkbox
						.setLayoutParams(mImageViewLayoutParams);
			}

			// Finally load the image asynchronously into the ImageView, this
			// also takes care of
			// setting a placeholder image while the background thread runs
			mImageWorker.loadImage(position, holder.thumbImageView);
			return convertView;
		}

		/**
		 * Sets the item height. Useful for when we know the column width so the
		 * height can be set to match.
		 * 
		 * @param height
		 */
		public void setItemHeight(int height) {
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			// A new params object lets getView's height checks catch cells still holding the old
			// one.
			mImageViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, mItemHeight);
			// The worker then loads thumbnails at the new height.
			mImageWorker.setImageSize(height);
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds a cell's views in its tag so that recycled cells skip findViewById.
	 */
	static class ViewHolder {
		ImageView thumbImageView;
		CheckBox checkbox;
	}

	/**
	 * Upload all selected images. Starts PhotoUploader.
	 */
	public void uploadSelectedPhotos() {
		// This covers the time before the fetch finishes, and a fetch that returned null.
		if (mLocalImages == null || thumbnailsSelection == null) {
			Toast.makeText(getActivity(), "No photos to upload.",
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only one batch runs at a time. A finished uploader is simply replaced below.
		if (mPhotoUploader != null && mPhotoUploader.isUploading) {
			Toast.makeText(getActivity(), "Upload in progress...",
					Toast.LENGTH_LONG).show();
			return;
		}

		int length = thumbnailsSelection.length;
		ArrayList<LocalImage> imgToUpload = new ArrayList<LocalImage>();
		// Flags map to list indices. For example, [true, false, true] queues images 0 and 2, in
		// that order.
		for (int i = 0; i < length; i++) {
			if (thumbnailsSelection[i]) {
				imgToUpload.add(mLocalImages.get(i));
			}
		}

		if (imgToUpload.size() > 0) {
			mPhotoUploader = new PhotoUploader(getActivity(), this.albumId,
					imgToUpload);
			mPhotoUploader.startUpload();
		} else {
			Toast.makeText(getActivity(), "Select at-least one image to upload.",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void didFetchLocalImages(ArrayList<LocalImage> localImages) {
		// The indicator is hidden even when the fetch returned null.
		activityIndicator.setVisibility(View.GONE);

		if (localImages == null) {
			return;
		}

		// The new list starts with nothing selected.
		thumbnailsSelection = new boolean[localImages.size()];
		mLocalImages = localImages;
		mAdapter.notifyDataSetChanged();
	}
}
