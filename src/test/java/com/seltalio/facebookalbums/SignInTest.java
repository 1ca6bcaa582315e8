/*
 * Tests the launch screen and the sign-in and sign-out paths. These cover the login button and its
 * progress bar, the animated flakes, a completed, a cancelled and a remembered login, and logout
 * from both HomeActivity and ProfileActivity. The button and the progress bar are always checked
 * as a pair: one VISIBLE and the other INVISIBLE.
 */
package com.seltalio.facebookalbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.seltalio.facebookalbums.activities.HomeActivity;
import com.seltalio.facebookalbums.activities.LaunchActivity;
import com.seltalio.facebookalbums.activities.ProfileActivity;
import com.seltalio.facebookalbums.views.FlakeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class SignInTest extends AppTest {

    private static void assertLoginButtonShown(LaunchActivity launch, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.INVISIBLE, launch.findViewById(R.id.login).getVisibility());
        assertEquals(shown ? View.INVISIBLE : View.VISIBLE, launch.findViewById(R.id.progressBar1).getVisibility());
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void startShowsFallingFlakesAndTheLoginButton() {
        LaunchActivity launch = start();
        assertLoginButtonShown(launch, true);
        assertEquals("Log in with Facebook", ((Button) launch.findViewById(R.id.login)).getText().toString());

        FlakeView flakes = find(launch.findViewById(R.id.container), FlakeView.class);
        Bitmap before = draw(flakes);
        // Advances Robolectric's clock by 500 ms. The next drawing differs only if the flakes move
        // with time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertFalse(before.sameAs(draw(flakes)));
    }

    @Test
    public void signInOpensTheUsersHome() throws Exception {
        HomeActivity home = signIn();
        assertEquals("Ada Lovelace", home.getTitle().toString());
        assertEquals("1001", FBAlbumsApp.user.getId());
        assertTrue(Session.getActiveSession().isOpened());
    }

    @Test
    public void cancelledLoginShowsTheButtonAgain() {
        LaunchActivity launch = start();
        Login login = openLogin(launch);
        login.dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancel, the login activity's result is handed back to the launch screen.
        login.returnResult(launch);
        // The launch screen shows the button again asynchronously after the result.
        waitFor(() -> launch.findViewById(R.id.login).getVisibility() == View.VISIBLE);
        assertLoginButtonShown(launch, true);
    }

    @Test
    public void savedSessionGoesStraightOn() throws Exception {
        // The first sign-in leaves a saved session for the second start.
        signIn();
        LaunchActivity launch = start();
        // With a saved session the button stays hidden and the progress bar shows while the launch
        // screen moves on.
        assertLoginButtonShown(launch, false);
        Intent home = nextStarted(launch, HomeActivity.class);
        assertEquals("Ada Lovelace", home.getStringExtra(FBAlbumsConstants.EXTRA_NAME));
    }

    @Test
    public void logoutFromHomeEndsTheSession() throws Exception {
        HomeActivity home = signIn();
        clickMenu(home, "Logout");
        // Logout starts LaunchActivity and finishes the home screen.
        nextStarted(home, LaunchActivity.class);
        assertTrue(home.isFinishing());
        // A fresh start showing the button means no session survived the logout.
        assertLoginButtonShown(start(), true);
    }

    @Test
    public void logoutFromProfileEndsTheSession() throws Exception {
        HomeActivity home = signIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, home.getIntent()).setup().get();
        clickMenu(profile, "Logout");
        nextStarted(profile, LaunchActivity.class);
        assertTrue(Session.getActiveSession().isClosed());
        assertLoginButtonShown(start(), true);
    }
}
