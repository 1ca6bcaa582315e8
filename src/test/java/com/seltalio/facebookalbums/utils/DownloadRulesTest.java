package com.seltalio.facebookalbums.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ArrayAdapter;

import com.seltalio.facebookalbums.AppTest;
import com.seltalio.facebookalbums.utilsbitmap.ImageResizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class DownloadRulesTest extends AppTest {

    private static final String PICTURE = "https://graph.facebook.com/3001/picture";

    @Test
    public void friendsPicturesDownloadFifteenAtATimeAndOnce() {
        FriendsGetPics pics = new FriendsGetPics();
        pics.setListener(new ArrayAdapter<String>(Robolectric.setupActivity(Activity.class), 0));
        for (int i = 0; i < 20; i++) {
            assertNull(pics.getImage("u" + i, PICTURE));
        }
        pics.getImage("u0", PICTURE);
        assertEquals(15, pics.runningCount);
        assertEquals(5, pics.queue.size());
        waitFor(() -> pics.friendsImages.size() == 20);
        assertEquals(0, pics.runningCount);
        assertNotNull(pics.getImage("u19", PICTURE));
    }

    @Test
    public void albumDownloadsRunFiveAtATime() throws Exception {
        JSONArray photos = new JSONArray();
        for (int i = 0; i < 7; i++) {
            photos.put(new JSONObject().put("id", "p" + i).put("source", PICTURE));
        }
        FriendsDownloadPics download = new FriendsDownloadPics(Robolectric.setupActivity(Activity.class), "Cap");
        download.startDownload(photos, "id", "source");
        assertEquals(5, download.runningCount);
        assertEquals(2, download.queue.size());
        waitFor(() -> download.downloadCount == 7);
        assertEquals(7, new File(Environment.getExternalStorageDirectory(), "Album Facebook/Cap").list().length);

        // Stopped with photos still queued, the next batch on the same download still completes.
        download.startDownload(photos, "id", "source");
        download.stopDownload();
        waitForBackgroundWork();
        ShadowToast.reset();
        download.startDownload(photos, "id", "source");
        waitFor(() -> ShadowToast.showedToast("Download complete"));
    }

    @Test
    public void galleryThumbnailsThatFailStillStartTheQueuedOnes() {
        GalleryGetPics pics = new GalleryGetPics(RuntimeEnvironment.getApplication());
        pics.setListener(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0));
        for (int i = 1; i <= 17; i++) {
            assertNull(pics.getImage(String.valueOf(i)));  // no such images on the device
        }
        assertEquals(2, pics.queue.size());
        waitFor(() -> pics.queue.isEmpty() && pics.runningCount == 0);
    }

    @Test
    public void downloadFileNamesStayInTheAlbumFolder() {
        FriendsDownloadPics download = new FriendsDownloadPics(Robolectric.setupActivity(Activity.class), "Trips/2013");
        File folder = new File(Environment.getExternalStorageDirectory(), "Album Facebook/Trips_2013");
        assertEquals(new File(folder, "12_34.png"), download.getFile("12/34"));
        assertEquals(new File(folder, "__.png"), download.getFile(".."));
    }

    @Test
    public void imagesAreSampledDownToNoLessThanTheRequestedSize() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap sampled = ImageResizer.decodeSampledBitmap(png.toByteArray(), 100, 100);
        assertEquals(240, sampled.getWidth());
        assertEquals(180, sampled.getHeight());
        assertEquals(480, ImageResizer.decodeSampledBitmap(png.toByteArray(), 300, 300).getWidth());
    }
}
