package com.seltalio.facebookalbums.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.activities.PhotoGridActivity;
import com.seltalio.facebookalbums.models.MyGraphAlbum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains a list of all albums that belongs to a specified user (or
 * the user that is logged in)
 * 
 */
public class AlbumListFragment extends Fragment implements OnItemClickListener {
	/**
	 * Null until the first successful fetch. The adapter and showAlbum both read it, so it must be
	 * set before the adapter is attached.
	 */
	private GraphObjectList<MyGraphAlbum> albums; // All albums
	private ListView mAlbumListView; // listview of albums
	private ProgressBar activityIndicator; // Indicator that user should wait

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_albumlist, container, false);
		activityIndicator = (ProgressBar) v.findViewById(R.id.progressBar1);

		mAlbumListView = (ListView) v.findViewById(R.id.album_listview);
		mAlbumListView.setOnItemClickListener(this); // When album is clicked
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The launching intent must carry a "uid" extra. If the intent has no extras at all, this
		// line throws.
		String uid = getActivity().getIntent().getExtras().getString("uid");

		fetchAlbums(uid);
	}

	/**
	 * This method fetches all the albums, belonging to a specified user, by using the Facebook GraphAPI.
	 * (onCompleted == callback when done)
	 * 
	 * @param uid
	 * 
	 */
	public void fetchAlbums(String uid) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// Without an open active session no request is sent, and the progress bar stays
			// visible.
			Request request = Request.newGraphPathRequest(session, uid
					+ "/albums", callback); // GraphAPI request
			Bundle params = new Bundle();
			// Asks the Graph API for up to 1000 albums in a single request.
			params.putString("limit", "1000");
			request.setParameters(params);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}
	
	/**
	 * This method is called when all albums have been fetched.
	 */
	Callback callback = new Callback() {
		@Override
		public void onCompleted(Response response) {
			GraphObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				JSONObject obj = graphObject.getInnerJSONObject();

				try {
					// The list is built only from the response's "data" array. If that key is
					// missing, the list and spinner are left untouched.
					JSONArray arr = obj.getJSONArray("data");
					albums = GraphObject.Factory.createList(arr,
							MyGraphAlbum.class); // converts JSONarray into GraphObjectList

					activityIndicator.setVisibility(View.GONE); // dissapearing circle
														// that indicates that
														// data is uploading

					mAlbumListView.setAdapter(new AlbumListAdapter());
					// In two-pane mode the list keeps one row checked, and the first album is
					// opened right away. The size check matters because get(0) would fail on an
					// empty list.
					if (isDualPane()) {
						mAlbumListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						if (albums.size() > 0) {
							showAlbum(0); // Fragment for PhotoGrid
						}
					}
				} catch (JSONException e) {
					;
				}
			}

			// This is checked separately from the data. A failed request still shows its message
			// even though nothing above ran.
			FacebookRequestError error = response.getError();
			if (error != null) {
				Toast.makeText(getActivity().getApplicationContext(),
						error.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * When an album is clicked
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showAlbum(position);
	}

	/**
	 * When an album is clicked
	 * starts new Activity (if one-pane) or fragment (if two-pane).
	 * 
	 * @param position
	 */
	private void showAlbum(int position) {
		MyGraphAlbum album = albums.get(position);
		onSelectAlbum(album.getId(), album.getName());
	}

	/**
	 * When an album is clicked
	 * starts new Activity (if one-pane) or fragment (if two-pane).
	 * 
	 * @param album_id
	 * @param album_name
	 */
	public void onSelectAlbum(String album_id, String album_name) {
		FlurryAgent.logEvent("Album selected");
		// The album id is stored on the activity's intent before any replacement, so it is already
		// in place when a new grid fragment is committed.
		if (isDualPane()) {
			// only update the intent. no need to recreate the fragment
			getActivity().getIntent().putExtra("album_id", album_id);

			PhotoGridFragment gridFragment = (PhotoGridFragment) getFragmentManager()
					.findFragmentById(R.id.details_frame);

			// equalsIgnoreCase is false for a null album id, so a grid without an id is always
			// replaced. Selecting the album already shown keeps the existing fragment.
			if (gridFragment == null || !album_id.equalsIgnoreCase(gridFragment.getAlbumId())) {
				// If the fragment hasnt been created OR user clicked on another
				// album we need to create a new (updated) Fragment.
				gridFragment = new PhotoGridFragment();

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.replace(R.id.details_frame, gridFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		} else {
			Intent i = new Intent(getActivity(), PhotoGridActivity.class);
			// All current extras are copied first, then album_id is added on top, replacing any
			// earlier value.
			i.putExtras(getActivity().getIntent().getExtras()); // uid and name
			i.putExtra("album_id", album_id);
			i.putExtra("name", album_name); // the grid's title and download folder
			startActivity(i);
		}
	}

	/**
	 * Checks if device is phone (one-pane) or tablet (two-pane).
	 * 
	 */
	public boolean isDualPane() {
		// Two-pane means the activity layout has a visible details frame. This needs the fragment
		// to be attached, since getActivity() is dereferenced.
		View detailsFrame = getActivity().findViewById(R.id.details_frame);
		return detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * This class takes care of the layout inside the listview-item
	 */
	public class AlbumListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public AlbumListAdapter() {
			mInflater = LayoutInflater.from(getActivity());
		}

		public int getCount() {
			return (albums != null) ? albums.size() : 0;
		}

		/**
		 * Clicks are resolved by position against albums, so the item and id values are never
		 * used.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are recycled. The holder caches the child lookups on the view's tag, so
			// findViewById runs only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_album, null);
				holder = new ViewHolder();

				holder.cover_photo = (ProfilePictureView) convertView
						.findViewById(R.id.cover_photo);
				holder.album_name = (TextView) convertView
						.findViewById(R.id.album_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MyGraphAlbum album = albums.get(position);
			holder.album_name.setText(album.getName());

			return convertView;
		}
	}

	/**
	 * Contains items in the listview-item
	 */
	class ViewHolder {
		ProfilePictureView cover_photo;
		TextView album_name;
	}
}
