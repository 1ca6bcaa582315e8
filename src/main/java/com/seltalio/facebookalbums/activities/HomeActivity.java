/*
 * Shows a Facebook profile as a titled pager with an Albums page and, for the signed-in user only,
 * a Friends page. Started without extras, it asks the Graph API for the current user, stores the
 * result in FBAlbumsApp.user and relaunches itself single-top with uid, name and picture extras,
 * which arrive through onNewIntent and drive updateUI. Started with extras, it renders that
 * profile at once. The options menu offers tagged photos, the privacy policy and logout, and Graph
 * errors become a dialog whose button action depends on the error category.
 */
package com.seltalio.facebookalbums.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.seltalio.facebookalbums.FBAlbumsApp;
import com.seltalio.facebookalbums.FBAlbumsConstants;
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.fragments.AlbumListFragment;
import com.seltalio.facebookalbums.fragments.FriendsListFragment;
import com.seltalio.facebookalbums.fragments.MyDialogFragment;
import com.seltalio.facebookalbums.utils.ActionBarIconDownloaderTask;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitlePageIndicator.IndicatorStyle;
import com.viewpagerindicator.TitleProvider;

import org.json.JSONException;

public class HomeActivity extends SherlockFragmentActivity {

    /**
     * Menu item ids, shared by onCreateOptionsMenu and onOptionsItemSelected; they must differ
     * from each other, from android.R.id.home and from 0, which the selection handler ignores.
     */
    private static final int MENU_LOGOUT = 111;
    private static final int MENU_PRIVACY = 333;
    private static final int MENU_TAGGED = 222;
    /**
     * Set by updateUI before the pager adapter is built; ProfileFragmentAdapter.getCount reads it
     * to choose between one and two pages.
     */
    private boolean isMyProfile;
    /**
     * Opened through an ACTION_VIEW intent from the error dialog when the category is
     * AUTHENTICATION_RETRY.
     */
    private static final Uri M_FACEBOOK_URL = Uri.parse("http://m.facebook.com");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Paired with stopFlurrySession in onStop; onRestart opens the session again, so each
        // visible period of the activity is one Flurry session.
        FBAlbumsApp.startFlurrySession(this);

        // No extras means the first launch after login: the profile is fetched first and the UI is
        // built when the relaunch intent arrives. Otherwise the extras already name the profile to
        // show.
        if (getIntent().getExtras() == null) {
            getMyDetails();
        } else {
            updateUI();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so updateUI and onClickTagged read the new profile
        // extras instead of those the activity was created with.
        setIntent(intent);
        updateUI();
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

    /* Menu methods */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order argument puts Logout (1) after Privacy policy and Tagged (0); only Tagged is
        // forced onto the action bar.
        menu.add(0, MENU_LOGOUT, 1, "Logout");
        menu.add(0, MENU_PRIVACY, 0, "Privacy policy");
        MenuItem tagged = menu.add(0, MENU_TAGGED, 0, "Tagged");
        tagged.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // Any item except the Up button and id 0 is reported as handled, even one that matches
        // none of the ids below; the Up button returns false so the framework can handle it.
        if (item.getItemId() != android.R.id.home && item.getItemId() != 0) {
            returnValue = true;
            if (item.getItemId() == MENU_LOGOUT) {
                logout();
            } else if (item.getItemId() == MENU_TAGGED) {
                onClickTagged(null);
            } else if (item.getItemId() == MENU_PRIVACY) {
                showPrivacyPolicy();
            }
        }
        return returnValue;
    }

    private void updateUI() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String uid = bundle.getString(FBAlbumsConstants.EXTRA_UID);
            String name = bundle.getString(FBAlbumsConstants.EXTRA_NAME);
            String pictureUrl = bundle.getString(FBAlbumsConstants.EXTRA_PICTURE);
            // Case-insensitive id match. Only your own profile gets the second, Friends, page.
            // With no user (the process was restarted) no profile counts as your own.
            if (uid != null && FBAlbumsApp.user != null && uid.equalsIgnoreCase(FBAlbumsApp.user.getId())) {
                isMyProfile = true;
            } else {
                isMyProfile = false;
            }
            setTitle(name);
            // pictureUrl is null when the user JSON had no picture field, because getMyDetails
            // then leaves that extra out.
            ActionBarIconDownloaderTask.download(pictureUrl, getSupportActionBar());
            // A new adapter is built on each call so getCount reflects the isMyProfile value
            // computed just above.
            ProfileFragmentAdapter adapter = new ProfileFragmentAdapter(getSupportFragmentManager());
            ViewPager pager = (ViewPager)findViewById(R.id.pager);
            // Without a pager in the layout only the title and icon are updated.
            if (pager != null) {
                pager.setAdapter(adapter);
                TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
                // The indicator reads its page titles from the pager's adapter, so the adapter has
                // to be set on the pager before this call.
                indicator.setViewPager(pager);
                indicator.setBackgroundColor(Color.BLACK);
                indicator.setFooterIndicatorStyle(IndicatorStyle.Underline);
            }
        }
    }

    private void getMyDetails() {
        // Nothing is requested unless a session is open; the activity then keeps an intent without
        // extras, and onClickTagged does nothing.
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // The result is ignored if the active session changed while the request was in
                    // flight, for example after a logout.
                    if (session == Session.getActiveSession()) {
                        if (user != null) {

                            FBAlbumsApp.user = user;
                            Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                            // With SINGLE_TOP and this activity on top, the intent is delivered to
                            // this same instance's onNewIntent instead of creating a second copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra(FBAlbumsConstants.EXTRA_UID, user.getId());
                            intent.putExtra(FBAlbumsConstants.EXTRA_NAME, user.getName());
                            try {
                                // If the user JSON has no "picture" field, the exception is
                                // swallowed and the intent is sent without a picture extra.
                                intent.putExtra(FBAlbumsConstants.EXTRA_PICTURE, user.getInnerJSONObject().getString("picture"));
                            } catch (JSONException e) {
                            }
                            startActivity(intent);
                        }
                    }
                    // Checked independently of the session test above, so the error dialog appears
                    // even when the result itself was discarded.
                    if (response.getError() != null) {
                        handleError(response.getError());
                    }
                }
            });
            request.executeAsync();
        }
    }

    /**
     * Picks the dialog text and the button action from the error category; where no listener is
     * set the button only closes the dialog. A null error gets the default text.
     */
    private void handleError(FacebookRequestError error) {
        DialogInterface.OnClickListener listener = null;
        String dialogBody = null;

        if (error == null) {
            dialogBody = getString(R.string.error_dialog_default_text);
        } else {
            switch (error.getCategory()) {
                case AUTHENTICATION_RETRY:
                    dialogBody = getString(R.string.error_authentication_retry,
                            error.shouldNotifyUser() ? "" : getString(error.getUserActionMessageId()));
                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, M_FACEBOOK_URL);
                            startActivity(intent);
                        }
                    };
                    break;

                case AUTHENTICATION_REOPEN_SESSION:
                    dialogBody = getString(R.string.error_authentication_reopen);
                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Session session = Session.getActiveSession();
                            // Closing and clearing the token means the next open of a session
                            // needs a fresh login; a session that is already closed is left alone.
                            if (session != null && !session.isClosed()) {
                                session.closeAndClearTokenInformation();
                            }
                        }
                    };
                    break;

                case PERMISSION:
                    dialogBody = getString(R.string.error_permission);
                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    };
                    break;

                case SERVER:
                // Server and throttling errors share one message that carries no details from the
                // response.
                case THROTTLING:
                    dialogBody = getString(R.string.error_server);
                    break;

                case BAD_REQUEST:
                    // Bad-request and unknown errors insert the Graph error message into the
                    // string's placeholder.
                    dialogBody = getString(R.string.error_bad_request, error.getErrorMessage());
                    break;

                default:
                    dialogBody = getString(R.string.error_unknown, error.getErrorMessage());
                    break;
            }
        }

        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.error_dialog_button_text, listener)
                .setTitle(R.string.error_dialog_title)
                .setMessage(dialogBody)
                .show();
    }

    /**
     * Logs the event, closes the session and clears its token, opens LaunchActivity, then finishes
     * this activity so Back does not return to the profile.
     */
    private void logout() {
        FlurryAgent.logEvent("Logged out");
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        Intent intent = new Intent(this, LaunchActivity.class);
        startActivity(intent);
        finish();
    }

    private void showPrivacyPolicy() {
        DialogFragment newFragment = MyDialogFragment.newInstance(MyDialogFragment.DIALOG_PRIVACY_POLICY);
        newFragment.show(getSupportFragmentManager(), "privacy_dialog");
    }

    /**
     * An inner class, so getCount can read the enclosing activity's isMyProfile.
     * FragmentPagerAdapter keeps the page fragments it creates, which suits at most two pages.
     */
    class ProfileFragmentAdapter extends FragmentPagerAdapter implements TitleProvider {

        public ProfileFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 yield null; getCount never exceeds 2, so they are not
            // asked for.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new AlbumListFragment();
                    break;
                case 1:
                    fragment = new FriendsListFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            int returnValue = 1;
            if (isMyProfile) {
                // For example, your own profile gives 2 pages (Albums, Friends) and a friend's
                // profile gives 1 (Albums).
                returnValue = 2;
            }
            return returnValue;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Mirrors getTitle below: ViewPager asks getPageTitle while the TitlePageIndicator
            // asks getTitle through TitleProvider, so both must change together.
            String title = "...";
            switch (position) {
                case 0:
                    title = "Albums";
                    break;
                case 1:
                    title = "Friends";
                    break;
                default:
                    break;
            }
            return title;
        }

        @Override
        public String getTitle(int position) {
            String title = "...";
            switch (position) {
                case 0:
                    title = "Albums";
                    break;
                case 1:
                    title = "Friends";
                    break;
                default:
                    break;
            }
            return title;
        }
    }

    /**
     * Passes the profile extras on and uses the uid as the album id. PhotoGridActivity treats
     * album id == own id as tagged photos. Does nothing while this intent has no extras.
     */
    public void onClickTagged(View view) {
        if (getIntent().getExtras() == null) {
            return;
        }
        FlurryAgent.logEvent("Tagged photos selected");
        Intent intent = new Intent(this, PhotoGridActivity.class);
        // All profile extras (uid, name, picture) travel on, so PhotoGridActivity can set its
        // title and action bar icon.
        intent.putExtras(getIntent().getExtras());
        intent.putExtra(FBAlbumsConstants.EXTRA_ALBUM_ID, getIntent().getExtras().getString(FBAlbumsConstants.EXTRA_UID));
        startActivity(intent);
    }
}
