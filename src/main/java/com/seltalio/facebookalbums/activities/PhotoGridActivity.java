/*
 * Shows one album's photos in a grid fragment declared in the layout, with the album and owner
 * taken from the intent extras. The extras set two flags: isMyProfile when the uid matches the
 * signed-in user, and isMyTaggedPhotos when the album id is that user's own id, as
 * HomeActivity.onClickTagged sends it. The flags shape the menu: own albums get Download, and own
 * albums other than tagged photos also get Upload. Download hands the album id and name to the
 * fragment, and Upload opens UploadPhotosActivity.
 */
package com.seltalio.facebookalbums.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.seltalio.facebookalbums.FBAlbumsApp;
import com.seltalio.facebookalbums.FBAlbumsConstants;
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.fragments.PhotoGridFragment;
import com.seltalio.facebookalbums.utils.ActionBarIconDownloaderTask;

import java.util.HashMap;

public class PhotoGridActivity extends SherlockFragmentActivity {

    private static final int DOWNLOAD_ID = 111;
    private static final int UPLOAD_ID = 222;
    private PhotoGridFragment photoGridFragment;
    private boolean isMyProfile;
    /**
     * True when albumId equals the signed-in user's id, the marker HomeActivity uses for tagged
     * photos; the Upload item is left out then.
     */
    private boolean isMyTaggedPhotos;
    private String name;

    private String albumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photogrid);
        FBAlbumsApp.startFlurrySession(this);

        photoGridFragment = (PhotoGridFragment) getSupportFragmentManager().findFragmentById(R.id.albumGridFragment);
        
        Bundle bundle = getIntent().getExtras();
        // Without extras every field stays null and both flags stay false, so the menu is empty.
        if (bundle != null) {
            String uid = bundle.getString(FBAlbumsConstants.EXTRA_UID);
            albumId = bundle.getString(FBAlbumsConstants.EXTRA_ALBUM_ID);
            name = bundle.getString(FBAlbumsConstants.EXTRA_NAME);
            String pictureUrl = bundle.getString(FBAlbumsConstants.EXTRA_PICTURE);
            // Without FBAlbumsApp.user (the process was restarted) nothing counts as your own.
            if (uid != null && FBAlbumsApp.user != null && uid.equalsIgnoreCase(FBAlbumsApp.user.getId())) {
                isMyProfile = true;
            } else {
                isMyProfile = false;
            }
            // A null albumId makes equalsIgnoreCase return false; a null user skips the test
            // entirely.
            if (FBAlbumsApp.user != null && FBAlbumsApp.user.getId().equalsIgnoreCase(albumId)) {
                isMyTaggedPhotos = true;
            }
            else {
                isMyTaggedPhotos = false;
            }
            setTitle(name);
            ActionBarIconDownloaderTask.download(pictureUrl, getSupportActionBar());
        }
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

    public void onClickDownload(View view) {
        HashMap<String, String> flurryParams = new HashMap<String, String>();
        if (isMyProfile) {
            // Flurry parameters are strings, so the flag is logged as "true" or "false".
            flurryParams.put("Own album", "true");
        } else {
            flurryParams.put("Own album", "false");
        }
        FlurryAgent.logEvent("Album download pressed", flurryParams);
        // albumId and name are the values read in onCreate.
        photoGridFragment.downloadPhotos(albumId, name);
    }

    
    public void onClickUpload(View view) {
        FlurryAgent.logEvent("Upload pressed");
        Intent intent = new Intent(this, UploadPhotosActivity.class);
        // The album id is sent under the EXTRA_UID key, not EXTRA_ALBUM_ID.
        intent.putExtra(FBAlbumsConstants.EXTRA_UID, albumId);
        startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isMyProfile) {
            MenuItem download = menu.add(0, DOWNLOAD_ID, 0, "Download");
            download.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            if (!isMyTaggedPhotos) {
                MenuItem upload = menu.add(0, UPLOAD_ID, 0, "Upload");
                upload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // Any item other than Up with a non-zero id counts as handled, including ids that match
        // neither branch.
        if (item.getItemId() != android.R.id.home && item.getItemId() != 0) {
            if (item.getItemId() == DOWNLOAD_ID) {
                onClickDownload(null);
            } else if (item.getItemId() == UPLOAD_ID) {
                onClickUpload(null);
            }
            returnValue = true;
        }
        return returnValue;
    }
}
