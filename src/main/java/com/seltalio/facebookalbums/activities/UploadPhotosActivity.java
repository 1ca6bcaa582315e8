/*
 * Hosts the photo selection fragment declared in the layout and adds a single Upload action that
 * asks that fragment to upload the selected photos. The Flurry session is opened in onCreate and
 * onRestart and closed in onStop, so it spans each visible period of the activity.
 */
package com.seltalio.facebookalbums.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.seltalio.facebookalbums.FBAlbumsApp;
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.fragments.UploadPhotosFragment;

public class UploadPhotosActivity extends SherlockFragmentActivity {

    private static final int UPLOAD_ID = 333;
    /**
     * Found in onCreate after setContentView, because the fragment is declared in the layout;
     * onOptionsItemSelected calls it.
     */
    private UploadPhotosFragment mUploadPhotosFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadphotos);

        setTitle("Select Photos");
        mUploadPhotosFragment = (UploadPhotosFragment) getSupportFragmentManager()
                .findFragmentById(R.id.uploadPhotosFragment);
        FBAlbumsApp.startFlurrySession(this);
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

        MenuItem upload = menu.add(0, UPLOAD_ID, 0, "Upload");
        upload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // Every item except Up and id 0 is reported as handled, but only UPLOAD_ID does anything.
        if (item.getItemId() != android.R.id.home && item.getItemId() != 0) {
            returnValue = true;
            if (item.getItemId() == UPLOAD_ID) {
                mUploadPhotosFragment.uploadSelectedPhotos();
            }
        }
        return returnValue;
    }
}
