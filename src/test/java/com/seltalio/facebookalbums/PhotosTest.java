/*
 * Tests the album grid, the full-screen photo viewer and the album download, all reached by
 * signing in and tapping one of the user's own albums. shown() and grid() wait for images and
 * lists to arrive asynchronously before reading them. touch() builds multi-pointer MotionEvents
 * and scale() reads the horizontal scale of an ImageView's matrix, and together they check pinch
 * zoom in the viewer. Expected ids, counts and colours are those of the photos the GraphStub
 * serves for the Holidays album (3001 to 3003).
 */
package com.seltalio.facebookalbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.seltalio.facebookalbums.activities.HomeActivity;
import com.seltalio.facebookalbums.activities.ImageDetailsActivity;
import com.seltalio.facebookalbums.activities.PhotoGridActivity;
import com.seltalio.facebookalbums.views.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class PhotosTest extends AppTest {

    /** Signs in and opens the own album at that position of the albums list. */
    static PhotoGridActivity openAlbum(int position) throws Exception {
        HomeActivity home = signIn();
        ListView albums = (ListView) home.findViewById(R.id.album_listview);
        // The albums load asynchronously, and an item click needs rows to exist.
        waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() > 0);
        shadowOf(albums).performItemClick(position);
        // The grid is built from the intent the tap started, as the platform would do.
        return Robolectric.buildActivity(PhotoGridActivity.class, nextStarted(home, PhotoGridActivity.class)).setup().get();
    }

    /** The bitmap that the view shows once its load is done (faded in, or straight from the cache). */
    static Bitmap shown(ImageView view) {
        return waitFor(() -> {
            Drawable drawable = view.getDrawable();
            // Layer 1 of a TransitionDrawable is the layer it ends on, so that is the loaded
            // bitmap.
            if (drawable instanceof TransitionDrawable) {
                drawable = ((TransitionDrawable) drawable).getDrawable(1);
            }
            // A bitmap counts only while the view's tag is null. With a tag set, the poll keeps
            // waiting.
            return view.getTag() == null && drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        });
    }

    static GridView grid(PhotoGridActivity activity, int photos) {
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        // The grid adapter fills after its request completes, so the count is polled.
        waitFor(() -> grid.getAdapter().getCount() == photos);
        return grid;
    }

    @Test
    public void albumGridShowsThePhotosThumbnails() throws Exception {
        GridView grid = grid(openAlbum(0), 3);
        // The grid's item view is itself the ImageView, bound fresh through getView.
        Bitmap thumb = shown((ImageView) grid.getAdapter().getView(0, null, grid));
        assertEquals(0xFFCC3333, thumb.getPixel(0, 0));
        assertEquals(100, thumb.getWidth());
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds one x,y pair per pointer. Four floats make two pointers with ids 0 and 1, and
        // an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The later arguments are meta state 0, button
        // state 0, x and y precision 1, device id 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // MSCALE_X is the horizontal scale of the image matrix.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void viewerShowsTheTappedPhotoSwipesZoomsAndDims() throws Exception {
        PhotoGridActivity album = openAlbum(0);
        GridView grid = grid(album, 3);
        shadowOf(grid).performItemClick(1);
        Intent details = nextStarted(album, ImageDetailsActivity.class);
        // The viewer gets the source URLs of every photo in the album, in grid order.
        assertEquals(List.of("https://graph.facebook.com/3001/source", "https://graph.facebook.com/3002/source",
                "https://graph.facebook.com/3003/source"), details.getStringArrayListExtra(ImageDetailsActivity.EXTRA_IMAGE_URLS));

        ImageDetailsActivity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, details).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // The viewer opens on the tapped position, 1.
        assertEquals(1, pager.getCurrentItem());
        // false means no smooth scroll, so the page changes at once.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        TouchImageView shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager also keeps neighbouring pages as children. The shown page is the child
            // whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shown = (TouchImageView) pager.getChildAt(i).findViewById(R.id.imageView);
            }
        }
        assertEquals(0xFFDDAA22, shown(shown).getPixel(0, 0));

        float fitted = scale(shown);
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // The second pointer goes down 40 px from the first, with pointer index 1 shifted into the
        // action's index bits.
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 140, 200));
        // The second finger moves from x=160 to x=1200 in 40 px steps, 20 ms apart. The span grows
        // from 40 to 1100 px, over 27 times, yet the ratio checked below is 4, so the zoom stops
        // at four times the fitted scale.
        for (int x = 160; x <= 1200; x += 40) {
            SystemClock.sleep(20);
            shown.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, x, 200));
        }
        assertEquals(4f, scale(shown) / fitted, 0.01f);

        assertFalse((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        // A down and up at the same point counts as a tap, which sets LOW_PROFILE on the pager.
        // performClick then clears it again.
        shown.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
        assertTrue((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);
        shown.performClick();
        assertFalse((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);
    }

    @Test
    public void downloadSavesEachPhotoUnderTheAlbumsName() throws Exception {
        PhotoGridActivity album = openAlbum(0);
        grid(album, 3);
        clickMenu(album, "Download");
        ProgressDialog progress = (ProgressDialog) waitFor(() -> ShadowDialog.getLatestDialog());
        waitFor(() -> ShadowToast.showedToast("Download complete"));
        // The progress maximum is one step per photo, here 3.
        assertEquals(3, progress.getMax());
        assertFalse(progress.isShowing());
        // Each photo is saved as its id plus .png in a folder named after the album, under
        // external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "Album Facebook/Holidays");
        for (String id : new String[] {"3001", "3002", "3003"}) {
            assertTrue(id, new File(folder, id + ".png").length() > 0);
        }
    }

    @Test
    public void stopEndsTheDownload() throws Exception {
        PhotoGridActivity album = openAlbum(0);
        grid(album, 3);
        clickMenu(album, "Download");
        // Taken before the main looper runs again, so while the downloads are under way.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The negative button stops the download and dismisses the dialog.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void friendsAlbumOffersNoDownloadOrUpload() throws Exception {
        HomeActivity home = signIn();
        // uid 1002 is a friend's, and 2003 is one of that friend's albums.
        Intent intent = new Intent(home, PhotoGridActivity.class).putExtra("uid", "1002").putExtra("album_id", "2003");
        Menu menu = menu(Robolectric.buildActivity(PhotoGridActivity.class, intent).setup().get());
        // For an album that is not the user's own, the activity adds no menu items at all.
        assertEquals(0, menu.size());
    }
}
