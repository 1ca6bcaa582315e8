package com.seltalio.facebookalbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;

import com.facebook.Request;
import com.facebook.Session;
import com.seltalio.facebookalbums.activities.UploadPhotosActivity;
import com.seltalio.facebookalbums.utilsfb.Utility;

import mediastub.MediaStoreStub;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppTest {

    private UploadPhotosActivity activity;

    /** Signs in, puts red, green and blue images in the MediaStore and opens Upload for album 2001. */
    private UploadPhotosActivity open() throws Exception {
        signIn();
        MediaStoreStub media = MediaStoreStub.install();
        media.addImage(Color.RED);
        media.addImage(Color.GREEN);
        media.addImage(Color.BLUE);
        activity = Robolectric.buildActivity(UploadPhotosActivity.class, new Intent().putExtra("uid", "2001")).setup().get();
        return activity;
    }

    private GridView loadedGrid() {
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        return grid;
    }

    private static CheckBox box(GridView grid, int position) {
        return find(grid.getAdapter().getView(position, null, grid), CheckBox.class);
    }

    private static JSONArray albumPhotos() throws Exception {
        return Request.newGraphPathRequest(Session.getActiveSession(), "2001/photos", null).executeAndWait()
                .getGraphObject().getInnerJSONObject().getJSONArray("data");
    }

    @Test
    public void checkedPhotosArePostedOnceToTheAlbum() throws Exception {
        open();
        GridView grid = loadedGrid();
        assertEquals(3, grid.getAdapter().getItem(0));  // newest first
        assertEquals(1, grid.getAdapter().getItem(2));
        box(grid, 0).performClick();                      // blue
        box(grid, 2).performClick();                      // red
        CheckBox green = box(grid, 1);
        green.performClick();
        green.performClick();
        assertFalse(green.isChecked());
        assertFalse(box(grid, 1).isChecked());

        clickMenu(activity, "Upload");
        ProgressDialog progress = (ProgressDialog) waitFor(() -> ShadowDialog.getLatestDialog());
        assertEquals(2, progress.getMax());
        waitFor(() -> ShadowToast.showedToast("Upload complete"));
        JSONArray photos = albumPhotos();
        assertEquals(5, photos.length());
        // The selection is uploaded from a stack: the last checked first.
        Bitmap first = Utility.getBitmap(photos.getJSONObject(3).getString("source"));
        Bitmap second = Utility.getBitmap(photos.getJSONObject(4).getString("source"));
        assertTrue(Color.red(first.getPixel(5, 5)) > 200 && Color.blue(first.getPixel(5, 5)) < 50);
        assertTrue(Color.blue(second.getPixel(5, 5)) > 200 && Color.red(second.getPixel(5, 5)) < 50);
    }

    @Test
    public void stopEndsTheUploadAfterThePhotoInFlight() throws Exception {
        open();
        GridView grid = loadedGrid();
        for (int i = 0; i < 3; i++) {
            box(grid, i).performClick();
        }
        clickMenu(activity, "Upload");
        // Stopped before the main looper runs again, so before the first upload's callback.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        waitFor(() -> ShadowToast.showedToast("Upload complete"));
        assertEquals(4, albumPhotos().length());
    }

    @Test
    public void uploadSaysWhyNothingIsSent() throws Exception {
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        open();
        clickMenu(activity, "Upload");
        assertEquals("No photos to upload.", ShadowToast.getTextOfLatestToast());

        held.runAll();
        GridView grid = loadedGrid();
        clickMenu(activity, "Upload");
        assertEquals("Select at-least one image to upload.", ShadowToast.getTextOfLatestToast());

        box(grid, 0).performClick();
        clickMenu(activity, "Upload");
        clickMenu(activity, "Upload");
        assertEquals("Upload in progress...", ShadowToast.getTextOfLatestToast());
    }
}
