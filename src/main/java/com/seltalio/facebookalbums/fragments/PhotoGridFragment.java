/*
 * Shows one album's photos as a grid of thumbnails and opens the full-size set when one is tapped.
 * onCreate reads the album id, sets up the thumbnail fetcher and starts an asynchronous Graph
 * request for the album's photos. The request's callback fills two parallel URL lists: thumbnails
 * from "picture" and full-size images from "source". It then refreshes the grid adapter if the
 * view already exists. The grid adapter reads its count and items through the fetcher's
 * ImageWorkerAdapter, which reads thumbUrls, so both adapters always see the same list.
 */
package com.seltalio.facebookalbums.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.seltalio.facebookalbums.FBAlbumsConstants;
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.activities.ImageDetailsActivity;
import com.seltalio.facebookalbums.utils.FriendsDownloadPics;
import com.seltalio.facebookalbums.utilsbitmap.ImageCache;
import com.seltalio.facebookalbums.utilsbitmap.ImageFetcher;
import com.seltalio.facebookalbums.utilsbitmap.ImageWorker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Grid of the photos of the album named by the activity's album_id extra (the photos a user is
 * tagged in when it is a user id). A tapped photo opens in ImageDetailsActivity.
 */
public class PhotoGridFragment extends Fragment implements OnItemClickListener {
	/**
	 * Name of the memory cache. findOrCreateCache returns the same cache for the same name, so a
	 * grid made again finds the thumbnails it already loaded.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";

	private String albumId;
	/** The album's photos as the Graph API gave them; null until they arrive. */
	private JSONArray photos;
	/**
	 * thumbUrls and imageUrls are parallel: index i of each comes from the same photo, and
	 * onItemClick relies on this when it passes a grid position with imageUrls.
	 */
	private final ArrayList<String> thumbUrls = new ArrayList<String>();
	private final ArrayList<String> imageUrls = new ArrayList<String>();
	private ImageFetcher mImageFetcher;
	private BaseAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		albumId = getActivity().getIntent().getStringExtra(FBAlbumsConstants.EXTRA_ALBUM_ID);

		// Thumbnails are decoded sampled down towards the same square size that onCreateView gives
		// each grid cell.
		mImageFetcher = new ImageFetcher(getActivity(), getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size));
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setImageCache(ImageCache.findOrCreateCache(getActivity(), IMAGE_CACHE_DIR));
		// The fetcher's items are thumbnail URLs by position, and loadImage(position, view) asks
		// this adapter, so a grid position maps straight to thumbUrls.
		mImageFetcher.setAdapter(new ImageWorker.ImageWorkerAdapter() {
			@Override
			public Object getItem(int num) {
				return thumbUrls.get(num);
			}

			@Override
			public int getSize() {
				return thumbUrls.size();
			}
		});
		// Started in onCreate, before onCreateView, so the response may arrive before or after
		// mAdapter exists.
		fetchPhotos();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Final so the anonymous adapter can use it as each cell's width and height.
		final int thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		GridView grid = new GridView(getActivity());
		grid.setColumnWidth(thumbSize);
		// With AUTO_FIT and a column width of one thumbnail, the number of columns follows the
		// grid's width. STRETCH_COLUMN_WIDTH spreads the spare pixels across the columns.
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mImageFetcher.getAdapter().getSize();
			}

			public Object getItem(int position) {
				return mImageFetcher.getAdapter().getItem(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is null or an ImageView made below, since this adapter has a single
				// view type.
				ImageView imageView = (ImageView) convertView;
				if (imageView == null) {
					imageView = new ImageView(getActivity());
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
				}
				// Starts a load or uses the cached bitmap for this position; loadImage cancels a
				// recycled view's earlier load.
				mImageFetcher.loadImage(position, imageView);
				return imageView;
			}
		};
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
		return grid;
	}

	public String getAlbumId() {
		return albumId;
	}

	private void fetchPhotos() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// The request is sent only with an open session; otherwise nothing is requested and
			// the grid stays empty.
			Request request = Request.newGraphPathRequest(session, albumId + "/photos", callback);
			Bundle params = new Bundle();
			// Asks for up to 1000 photos in a single response.
			params.putString("limit", "1000");
			request.setParameters(params);
			request.executeAsync();
		}
	}

	private final Request.Callback callback = new Request.Callback() {
		@Override
		public void onCompleted(Response response) {
			GraphObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				try {
					// Each element of data needs both "picture" and "source". A missing key throws
					// JSONException, which ends the loop early, with the photos read so far left
					// in the lists.
					photos = graphObject.getInnerJSONObject().getJSONArray("data");
					for (int i = 0; i < photos.length(); i++) {
						thumbUrls.add(photos.getJSONObject(i).getString("picture"));
						imageUrls.add(photos.getJSONObject(i).getString("source"));
					}
					// mAdapter is null when the response comes before onCreateView; the grid made
					// later then reads the filled list through getCount.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					;
				}
			}
			// Checked apart from the graph object. The toast is shown only while the fragment is
			// attached, because it needs the activity as its Context.
			FacebookRequestError error = response.getError();
			if (error != null && getActivity() != null) {
				Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(getActivity(), ImageDetailsActivity.class);
		// The whole full-size list and the tapped position go to ImageDetailsActivity.
		i.putStringArrayListExtra(ImageDetailsActivity.EXTRA_IMAGE_URLS, imageUrls);
		i.putExtra(ImageDetailsActivity.EXTRA_IMAGE, position);
		startActivity(i);
	}

	/** Saves the album's photos as <photo id>.png in a folder named after the album. */
	public void downloadPhotos(String albumId, String name) {
		// Passes the raw photo array with the keys that hold each photo's id and full-size URL.
		// photos is still null if the response has not arrived or held no data.
		new FriendsDownloadPics(getActivity(), name).startDownload(photos, "id", "source");
	}
}
