package com.seltalio.facebookalbums.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.activities.HomeActivity;
import com.seltalio.facebookalbums.utils.FriendsGetPics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsListFragment extends Fragment implements OnItemClickListener {
	/**
	 * Null until the fetch completes. getCount reports 0 until then, so the adapter can be
	 * attached empty.
	 */
	private GraphObjectList<GraphUser> friends;
	private FriendsGetPics friendsGetPics;
	private FriendListAdapter mAdapter;
	private AutoCompleteTextView searchField;
	private ArrayList<String> autocompleteList;
	private ProgressBar activityIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_friendslist, container,false);
		activityIndicator = (ProgressBar) v.findViewById(R.id.progressBar1);

		ListView listview = (ListView) v.findViewById(R.id.friends_list);
		listview.setOnItemClickListener(this);

		friendsGetPics = new FriendsGetPics();
		mAdapter = new FriendListAdapter();
		// The adapter is handed to friendsGetPics as its listener.
		friendsGetPics.setListener(mAdapter);

		listview.setAdapter(mAdapter);

		searchField = (AutoCompleteTextView) v.findViewById(R.id.searchField);
		// The search field stays hidden, disabled and non-editable until setupSearchField runs
		// with loaded friends.
		searchField.setEnabled(false);
		searchField.setInputType(InputType.TYPE_NULL);
		searchField.setVisibility(View.GONE);

		TextView messageTextView = (TextView) v.findViewById(R.id.messageTextView);
		messageTextView.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String uid = getActivity().getIntent().getExtras().getString("uid");

		fetchFriends(uid);
	}

	/**
	 * This method fetches all the friends, belonging to a specified user, by using the Facebook GraphAPI.
	 * (onCompleted == callback when done)
	 * 
	 * @param uid
	 */
	public void fetchFriends(String uid) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Request request = Request.newGraphPathRequest(session, uid + "/friends", callback); // GraphAPI request
			Bundle params = new Bundle();
			// Asks the Graph API for up to 2000 friends in a single request.
			params.putString("limit", "2000");
			request.setParameters(params);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}

	/**
	 * This method is called when all friends have been fetched.
	 */
	Callback callback = new Callback() {
		@Override
		public void onCompleted(Response response) {
			GraphObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				JSONObject obj = graphObject.getInnerJSONObject();

				try {
					JSONArray arr = obj.getJSONArray("data");
					friends = GraphObject.Factory.createList(arr, GraphUser.class);

					activityIndicator.setVisibility(View.GONE); // dissapearing circle
														 // that indicates that
														// data is uploading
					mAdapter.notifyDataSetChanged();
					setupSearchField();
				} catch (JSONException e) {
					;
				}
			}

			// This is checked independently of the data, so a failed request still shows its
			// message. With no graph object the spinner stays visible.
			FacebookRequestError error = response.getError();
			if (error != null) {
				Toast.makeText(getActivity().getApplicationContext(),
						error.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * This method prepares all the search functions
	 * <p>
	 * All complete words are added to an array.
	 * When something is entered in the Searchfield, the program checks if anything in the array matches.
	 * If so, its shown in a listview.
	 */
	private void setupSearchField() {
		if (friends != null) {
			searchField.setVisibility(View.VISIBLE);
			searchField.setEnabled(true);
			searchField.setInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);

			// autocompleteList keeps the same order as friends, so an index into one is an index
			// into the other.
			autocompleteList = new ArrayList<String>();
			for (int i = 0; i < friends.size(); i++) {
				GraphUser friend = friends.get(i);

				autocompleteList.add(friend.getName());
			}

			ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_dropdown_item_1line,
					autocompleteList);
			searchField.setAdapter(autoCompleteAdapter);
			searchField.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The dropdown is filtered, so its position differs from the list position.
					// The chosen name is mapped back through indexOf, which with duplicate names
					// picks the first friend that has that name.
					int indexOfFriend = autocompleteList.indexOf(searchField.getAdapter().getItem(position));
					onSelectFriend(indexOfFriend);
				}
			});
		}
	}

	/**
	 * When a friend is selected, this method is called.
	 * It looks up the friend and starts a new Activity.
	 * 
	 * @param position
	 */
	private void onSelectFriend(int position) {
		GraphUser friend = friends.get(position);
		onSelectFriend(friend.getId(), friend.getName(),
				"http://graph.facebook.com/" + friend.getId() + "/picture");
	}

	/**
	 * When a friend is selected, this method is called.
	 * It logs info and start a new Activity.
	 * 
	 * @param id
	 * @param first_name
	 * @param picture
	 */
	public void onSelectFriend(String id, String first_name, String picture) {
		FlurryAgent.logEvent("Friend selected");
		// The friend's id is passed as "uid", the same key these fragments read in
		// onActivityCreated.
		Intent i = new Intent(getActivity(), HomeActivity.class);
		i.putExtra("uid", id);
		i.putExtra("name", first_name);
		i.putExtra("picture", picture);
		startActivity(i);
	}

	/**
	 * This class takes care of the layout inside the listview-item
	 */
	public class FriendListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FriendListAdapter() {
			mInflater = LayoutInflater.from(getActivity());
		}

		public int getCount() {
			return (friends != null) ? friends.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_friend, null);
				holder = new ViewHolder();

				holder.profile_pic = (ImageView) convertView.findViewById(R.id.profile_pic);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GraphUser friend = friends.get(position);
			// The picture is requested by friend id, with the friend's Graph picture path as its
			// source.
			Bitmap bm = friendsGetPics.getImage(friend.getId(),
					"http://graph.facebook.com/" + friend.getId() + "/picture");

			holder.name.setText(friend.getName());
			holder.profile_pic.setImageBitmap(bm);

			return convertView;
		}
	}

	/**
	 * Contains items in the listview-item
	 */
	class ViewHolder {
		ImageView profile_pic;
		TextView name;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		onSelectFriend(position);
	}
}
