/*
 * Checks HomeActivity and the screens it opens against the data the GraphStub serves, with every
 * test starting from signIn(). The tests cover the title and action-bar picture, the albums and
 * friends pages, friend search, the menu actions, error toasts and dialogs, and the two-pane
 * layout. The helpers rows() and iconColour() wait for content that arrives asynchronously before
 * reading it. The expected names, ids, counts and pixel colours are the values the GraphStub
 * serves for the signed-in user (uid 1001) and the user's friends (1002, 1003).
 */
package com.seltalio.facebookalbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.seltalio.facebookalbums.activities.HomeActivity;
import com.seltalio.facebookalbums.activities.PhotoGridActivity;
import com.seltalio.facebookalbums.fragments.PhotoGridFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeTest extends AppTest {

    /** The texts of the list's rows, once it has any. */
    static List<String> rows(ListView list, int textId) {
        // The adapter may be unset or empty until the Graph response arrives, so both are polled.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is bound fresh through getView with no convertView, so the texts come from
            // the adapter rather than from what the ListView has laid out.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The colour of the action bar icon, once a picture is set on it. */
    static int iconColour(HomeActivity home) {
        // android.R.id.home is the action bar's icon view in the decor.
        ImageView icon = (ImageView) home.getWindow().getDecorView().findViewById(android.R.id.home);
        // Polls until the icon holds a BitmapDrawable. Any other drawable, or none, means the
        // picture is not there yet.
        BitmapDrawable picture = waitFor(() -> icon.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) icon.getDrawable() : null);
        return picture.getBitmap().getPixel(1, 1);
    }

    @Test
    public void ownProfileShowsNamePictureAndBothPages() throws Exception {
        HomeActivity home = signIn();
        assertEquals("Ada Lovelace", home.getTitle().toString());
        // Pixel colour of the signed-in user's picture. The friend's home below expects a
        // different value, so the two pictures are told apart.
        assertEquals(0xFF3366CC, iconColour(home));
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // The own home has two pages, while a friend's home has one.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Albums", pager.getAdapter().getPageTitle(0));
        assertEquals("Friends", pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE, home.findViewById(R.id.indicator).getVisibility());

        // Recreated from its intent after the process was killed: the signed-in user is not known.
        FBAlbumsApp.user = null;
        assertEquals("Ada Lovelace", Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().get().getTitle().toString());
        // Copies the home intent's extras and adds album_id, giving a grid intent that carries the
        // user's extras.
        Intent album = new Intent(home.getIntent()).putExtra("album_id", "2001").setClass(home, PhotoGridActivity.class);
        assertEquals("Ada Lovelace", Robolectric.buildActivity(PhotoGridActivity.class, album).setup().get().getTitle().toString());
    }

    @Test
    public void albumsListOpensTheTappedAlbum() throws Exception {
        HomeActivity home = signIn();
        ListView albums = (ListView) home.findViewById(R.id.album_listview);
        assertEquals(List.of("Holidays", "Family"), rows(albums, R.id.album_name));
        // The progress bar beside the list is gone once the albums have loaded.
        assertEquals(View.GONE, ((View) albums.getParent()).findViewById(R.id.progressBar1).getVisibility());

        // Position 1 is the second row, Family, whose id is 2002.
        shadowOf(albums).performItemClick(1);
        Intent grid = nextStarted(home, PhotoGridActivity.class);
        assertEquals("2002", grid.getStringExtra("album_id"));
        // The grid intent carries the album owner's uid, name and picture along with album_id.
        assertEquals("1001", grid.getStringExtra("uid"));
        assertEquals("Family", grid.getStringExtra("name"));
        assertEquals("http://graph.facebook.com/1001/picture", grid.getStringExtra("picture"));
    }

    @Test
    public void listsShowTheGraphErrorInAToast() throws Exception {
        HomeActivity home = signIn();
        // uid 1001 is the signed-in user. The newly started GraphStub below refuses the token, so
        // both lists on this screen fail.
        Intent unknown = new Intent(home, HomeActivity.class).putExtra("uid", "1001").putExtra("name", "x");
        // Without this, the first home's own requests could fail against the new GraphStub and add
        // toasts of their own.
        waitForBackgroundWork();  // the signed-in screen's own lists must not fail too
        graph.stop();
        graph = graphstub.GraphStub.start();  // a new stand-in has never issued the token
        Robolectric.buildActivity(HomeActivity.class, unknown).setup();
        // Both lists toast their error; the SDK closes the session at the first, failing the other.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // The toast text is the Graph error message, shown as received.
        assertTrue(ShadowToast.showedToast("Invalid OAuth access token."));
    }

    @Test
    public void friendsShowPicturesAndOpenTheirAlbumsOnly() throws Exception {
        HomeActivity home = signIn();
        ListView friends = (ListView) home.findViewById(R.id.friends_list);
        assertEquals(List.of("Charles Babbage", "Grace Hopper"), rows(friends, R.id.name));
        // Waits until a freshly bound first row gets a non-null picture drawable.
        waitFor(() -> ((ImageView) friends.getAdapter().getView(0, null, friends).findViewById(R.id.profile_pic)).getDrawable());

        shadowOf(friends).performItemClick(1);
        // A friend's home is another HomeActivity, opened with that friend's uid.
        Intent friend = nextStarted(home, HomeActivity.class);
        assertEquals("1003", friend.getStringExtra("uid"));
        HomeActivity friendsHome = Robolectric.buildActivity(HomeActivity.class, friend).setup().get();
        assertEquals("Grace Hopper", friendsHome.getTitle().toString());
        assertEquals(0xFF339999, iconColour(friendsHome));
        // A friend's home shows a single page.
        assertEquals(1, ((ViewPager) friendsHome.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void searchFieldCompletesFriendsNames() throws Exception {
        HomeActivity home = signIn();
        AutoCompleteTextView search = (AutoCompleteTextView) home.findViewById(R.id.searchField);
        // The field's visibility changes asynchronously, so it is polled.
        waitFor(() -> search.getVisibility() == View.VISIBLE);
        assertTrue(search.isEnabled());

        search.setText("Ch");
        // Typing Ch should leave one of the two friends. Filtering finishes asynchronously, hence
        // the wait.
        waitFor(() -> search.getAdapter().getCount() == 1);
        assertEquals("Charles Babbage", search.getAdapter().getItem(0));
        // The listener is called with null views, so it can rely only on the position.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("1002", nextStarted(home, HomeActivity.class).getStringExtra("uid"));
    }

    @Test
    public void taggedOpensThePhotosTheUserIsTaggedIn() throws Exception {
        HomeActivity home = signIn();
        clickMenu(home, "Tagged");
        Intent tagged = nextStarted(home, PhotoGridActivity.class);
        // For Tagged, the album_id extra holds the user's id, 1001, rather than an album id.
        assertEquals("1001", tagged.getStringExtra("album_id"));
        PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class, tagged).setup().get();
        GridView photos = find(grid.getWindow().getDecorView(), GridView.class);
        // The user is tagged in two photos, loaded asynchronously into the grid.
        waitFor(() -> photos.getAdapter().getCount() == 2);
    }

    @Test
    public void privacyPolicyShowsTheLink() throws Exception {
        HomeActivity home = signIn();
        clickMenu(home, "Privacy policy");
        // Runs the menu action's posted work so the dialog is showing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is the TextView that holds the policy text.
        TextView message = (TextView) shadowOf(dialog).getView();
        assertTrue(message.getText().toString().contains("http://privacy-policy.example/?page_id=73"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void homeWithoutExtrasFetchesTheSignedInUser() throws Exception {
        HomeActivity signedIn = signIn();
        // Built with no extras, so HomeActivity has to fetch the signed-in user itself.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        clickMenu(home.get(), "Tagged");  // the user is still on its way: nothing to open yet
        // Once the user is fetched, the activity starts a HomeActivity carrying the user's extras.
        Intent relaunch = nextStarted(home.get(), HomeActivity.class);
        assertEquals("Ada Lovelace", relaunch.getStringExtra("name"));
        // newIntent hands that intent to the same instance, whose title must then show the user.
        home.newIntent(relaunch);
        assertEquals("Ada Lovelace", home.get().getTitle().toString());
    }

    @Test
    public void anInvalidTokenAsksToLogInAgainAndClosesTheSession() {
        Session session = new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId(FBAlbumsConstants.APP_ID).build();
        // The token was never issued by the GraphStub, so the session is open locally but every
        // request is refused.
        session.open(AccessToken.createFromExistingAccessToken("not-issued", new Date(System.currentTimeMillis() + 3600000),
                new Date(), AccessTokenSource.WEB_VIEW, null), null);
        // Made active before the activity exists, so the activity's first request already uses it.
        Session.setActiveSession(session);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The dialog appears only after the refused response, so it is polled for.
        AlertDialog dialog = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_authentication_reopen),
                shadowOf(dialog).getMessage().toString());
        // The positive button closes the session, which the idle lets complete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(session.isClosed());
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneShowsTheAlbumsGridBesideTheList() throws Exception {
        HomeActivity home = signIn();
        assertNotNull(home.findViewById(R.id.details_frame));
        ListView albums = (ListView) home.findViewById(R.id.album_listview);
        // The first album's grid appears with no tap. The fragment is added after the albums
        // arrive, so it is polled for.
        PhotoGridFragment first = waitFor(() -> (PhotoGridFragment) home.getSupportFragmentManager().findFragmentById(R.id.details_frame));
        assertEquals("2001", first.getAlbumId());

        shadowOf(albums).performItemClick(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment second = home.getSupportFragmentManager().findFragmentById(R.id.details_frame);
        // Tapping another album puts a new fragment in the frame.
        assertNotSame(first, second);
        assertEquals("2002", ((PhotoGridFragment) second).getAlbumId());

        // Tapping the album that is already shown leaves the existing fragment in place.
        shadowOf(albums).performItemClick(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(second, home.getSupportFragmentManager().findFragmentById(R.id.details_frame));
    }
}
