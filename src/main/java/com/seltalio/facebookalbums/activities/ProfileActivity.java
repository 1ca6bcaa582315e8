/*
 * Shows a person's profile as swipeable pages under a title indicator: an album list, plus a
 * friends list when the person is the signed-in user. onCreate reads uid, name and picture from
 * the intent and sets isItMe by comparing uid with Utility.userUID, so that value must be set
 * before this screen starts. isItMe decides both the page count and the "me" flag passed to
 * AlbumActivity. The menu offers Tagged, Privacy policy and Logout, and a finished logout returns
 * to LaunchActivity. Analytics sessions follow start, restart and stop.
 */
package com.seltalio.facebookalbums.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.AsyncFacebookRunner;
import com.flurry.android.FlurryAgent;
import com.seltalio.facebookalbums.FBAlbumsApp;
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.fragments.AlbumListFragment;
import com.seltalio.facebookalbums.fragments.MyDialogFragment;
import com.seltalio.facebookalbums.fragments.FriendsListFragment;
import com.seltalio.facebookalbums.utils.ActionBarIconDownloaderTask;
import com.seltalio.facebookalbums.utilsfb.BaseRequestListener;
import com.seltalio.facebookalbums.utilsfb.SessionEvents;
import com.seltalio.facebookalbums.utilsfb.Utility;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

public class ProfileActivity extends SherlockFragmentActivity {

    /**
     * Created with the activity, so runnables posted by the logout listener run on the thread that
     * created this screen.
     */
    private Handler mHandler = new Handler();

    private FriendsListFragment friendsFragment;
    private AlbumListFragment albumListFragment;

    private String uid, name, picture;
    private boolean isItMe;

    /**
     * Ids only need to differ from each other, from 0 and from android.R.id.home.
     */
    private static final int LOGOUT_ID = 111;
    private static final int TAGGED_ID = 222;
    private static final int PRIVACY_ID = 333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        FBAlbumsApp.startFlurrySession(this);

        Bundle extras = getIntent().getExtras();
        uid = extras.getString("uid");
        name = extras.getString("name");
        picture = extras.getString("picture");

        // A case-insensitive match means this is the signed-in user's own profile.
        if (Utility.userUID.equalsIgnoreCase(uid)) isItMe = true;
        else isItMe = false;

        setTitle(name);
        ActionBarIconDownloaderTask.download(picture, getSupportActionBar());

        // Both fragments are created once here and handed out by the adapter. friendsFragment
        // stays null when isItMe is false, and getCount then limits the pager to a single page, so
        // position 1 is never requested.
        albumListFragment = new AlbumListFragment();
        if (isItMe) friendsFragment = new FriendsListFragment();

        ProfileFragmentAdapter adapter = new ProfileFragmentAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setBackgroundColor(Color.BLACK);
        indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        FBAlbumsApp.startFlurrySession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FBAlbumsApp.stopFlurrySession(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Logout has order 1 and the others 0, so it sorts after Privacy policy and Tagged; only
        // Tagged is forced into the action bar.
        menu.add(0 /* groupId */, LOGOUT_ID, 1 /* order */, "Logout");
        menu.add(0 /* groupId */, PRIVACY_ID, 0 /* order */, "Privacy policy");
        MenuItem tagged = menu.add(0 /* groupId */, TAGGED_ID, 0 /* order */, "Tagged");
        tagged.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home and id 0 return false so the framework handles them; other ids count as handled.
        if (item.getItemId() == android.R.id.home || item.getItemId() == 0) result = false;
        else if (item.getItemId() == LOGOUT_ID) logout();
        else if (item.getItemId() == TAGGED_ID) this.onClickTagged(null);
        else if (item.getItemId() == PRIVACY_ID) showPrivacyPolicy();
        return result;
    }

    private void logout() {
        FlurryAgent.logEvent("Logged out");
        Toast.makeText(this, "Logging out...", Toast.LENGTH_SHORT).show();
        // Listeners hear onLogoutBegin before the request starts; onLogoutFinish follows in
        // LogoutRequestListener.
        SessionEvents.onLogoutBegin();
        // The new runner wraps the shared client created in LaunchActivity, so the logout acts on
        // that session.
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(Utility.mFacebook);
        asyncRunner.logout(this, new LogoutRequestListener());
    }

    private class LogoutRequestListener extends BaseRequestListener {
        public void onComplete(String response, final Object state) {
            // The finish notification, the new LaunchActivity and finish() all run through
            // mHandler; finish() closes this profile screen.
            mHandler.post(new Runnable() {
                public void run() {
                    SessionEvents.onLogoutFinish();
                    Intent intent = new Intent(ProfileActivity.this, LaunchActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    private void showPrivacyPolicy() {
        DialogFragment newFragment = MyDialogFragment.newInstance(MyDialogFragment.DIALOG_PRIVACY_POLICY);
            newFragment.show(getSupportFragmentManager(), "privacy_dialog");
    }

    public void onClickTagged(View v) {
        FlurryAgent.logEvent("Tagged photos selected");

        // Forwards all four extras that AlbumActivity reads, including isItMe as "me", which
        // decides which menu actions it shows.
        Intent intent = new Intent(this, AlbumActivity.class);

        intent.putExtra("uid", uid);
        intent.putExtra("name", name);
        intent.putExtra("picture", picture);
        intent.putExtra("me", isItMe);

        startActivity(intent);
    }

    class ProfileFragmentAdapter extends FragmentPagerAdapter implements TitleProvider {

        public ProfileFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the album list and position 1 the friends list; any other position
            // returns null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = albumListFragment;
                    break;
                case 1:
                    fragment = friendsFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // An own profile gives 2 pages (Albums, Friends), and anyone else's profile gives 1.
            return isItMe ? 2 : 1;
        }

        public void setCount(int count) {
            // Only counts from 1 to 10 trigger notifyDataSetChanged, and the argument is not
            // stored, so getCount alone still decides the page count.
            if (count > 0 && count <= 10) {
                notifyDataSetChanged();
            }
        }

        @Override
        public String getTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "Albums";
                    break;
                case 1:
                    title = "Friends";
                    break;
            }
            // Positions outside 0 and 1 get "..." instead of a null title.
            if (title == null) title = "...";
            return title;
        }

    }

}
