package com.seltalio.facebookalbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;

import com.facebook.Request;
import com.facebook.Session;
import com.seltalio.facebookalbums.activities.UploadPhotosActivity;
import com.seltalio.facebookalbums.services.UploadService;
import com.seltalio.facebookalbums.utilsbitmap.LocalImage;
import com.seltalio.facebookalbums.utilsbitmap.LocalImagesGetter;
import com.seltalio.facebookalbums.utilsfb.Utility;

import mediastub.MediaStoreStub;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadTest extends AppTest {

    private UploadPhotosActivity activity;
    private MediaStoreStub media;

    /** Signs in, puts red, green and blue images in the MediaStore and opens Upload for album 2001. */
    private UploadPhotosActivity open() throws Exception {
        signIn();
        media = MediaStoreStub.install();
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

    private static LocalImage image(int id) {
        LocalImage image = new LocalImage();
        image.setId(id);
        return image;
    }

    @Test
    public void anUnreadablePhotoIsSkippedAndNoOpenSessionEndsTheRun() throws Exception {
        open();
        GridView grid = loadedGrid();
        box(grid, 0).performClick();                      // blue
        box(grid, 2).performClick();                      // red, uploaded first
        Cursor paths = media.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_data"}, null, null, null);
        paths.moveToFirst();
        new File(paths.getString(0)).delete();            // red is gone from the device
        clickMenu(activity, "Upload");
        waitFor(() -> ShadowToast.showedToast("Upload complete"));
        assertEquals(4, albumPhotos().length());

        Session.getActiveSession().close();
        clickMenu(activity, "Upload");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        clickMenu(activity, "Upload");
        assertFalse(ShadowToast.showedToast("Upload in progress..."));
    }

    @Test
    public void uploadServiceSkipsAnUnreadablePhotoAndTakesEveryBatch() throws Exception {
        open();
        UploadService service = Robolectric.setupService(UploadService.class);
        ArrayList<LocalImage> first = new ArrayList<>(List.of(image(1), image(9)));  // 9 is not on the device
        service.onStartCommand(new Intent().putExtra("uid", "2001").putParcelableArrayListExtra(UploadService.EXTRA_LOCAL_IMAGES, first), 0, 1);
        ArrayList<LocalImage> second = new ArrayList<>(List.of(image(2)));
        service.onStartCommand(new Intent().putExtra("uid", "2001").putParcelableArrayListExtra(UploadService.EXTRA_LOCAL_IMAGES, second), 0, 2);
        waitFor(() -> {
            try {
                return albumPhotos().length() == 5;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aSecondImageFetchLeavesTheDeliveredListAlone() throws Exception {
        PausedExecutorService held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
        media = MediaStoreStub.install();
        media.addImage(Color.RED);
        List<ArrayList<LocalImage>> delivered = new ArrayList<>();
        LocalImagesGetter getter = new LocalImagesGetter(RuntimeEnvironment.getApplication());
        getter.setListener(delivered::add);
        getter.execute();
        held.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        media.addImage(Color.GREEN);
        getter.execute();
        held.runAll();                                    // its result has not reached the UI yet
        assertEquals(1, delivered.get(0).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, delivered.get(1).size());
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
