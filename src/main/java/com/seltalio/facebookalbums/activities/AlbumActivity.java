/*
 * Shows one person's photo grid with a title and action-bar icon, and offers download and, in some
 * cases, upload. onCreate reads the extras uid, name, picture and me from the launching intent
 * into fields, and the menu and click handlers use those fields later. Downloads go to the grid
 * fragment from the layout, and uploads open UploadPhotosActivity with the same uid. Each start or
 * restart opens an analytics session, and each stop closes it.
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
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.fragments.PhotoGridFragment;
import com.seltalio.facebookalbums.utils.ActionBarIconDownloaderTask;
import com.seltalio.facebookalbums.utilsfb.Utility;

import java.util.HashMap;

public class AlbumActivity extends SherlockFragmentActivity {

    /**
     * Menu item ids only need to differ from each other, from 0 and from android.R.id.home, which
     * onOptionsItemSelected treats as unhandled.
     */
    private static final int DOWNLOAD_ID = 111;
    private static final int UPLOAD_ID = 222;

    private PhotoGridFragment albumGridFragment;

    private String uid, name;
    private boolean isItMe, isTagged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity);
        FBAlbumsApp.startFlurrySession(this);

        // The fragment is declared in the layout, so it can be found only after setContentView has
        // run.
        albumGridFragment = (PhotoGridFragment) getSupportFragmentManager().findFragmentById(R.id.albumGridFragment);

        Bundle extras = getIntent().getExtras();
        uid = extras.getString("uid");
        name = extras.getString("name");
        String pictureURL = extras.getString("picture");
        isItMe = extras.getBoolean("me");

        // isTagged is true only when the shown uid matches the signed-in user's id, ignoring case;
        // onCreateOptionsMenu hides Upload in that case.
        if (Utility.userUID.equalsIgnoreCase(uid)) isTagged = true;
        else isTagged = false;

        setTitle(name);
        ActionBarIconDownloaderTask.download(pictureURL, getSupportActionBar());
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

    public void onClickDownload(View v) {
        HashMap<String, String> flurryParams = new HashMap<String, String>();
        // Flurry parameter values are strings, so the flag is sent as "true" or "false".
        if (isItMe) flurryParams.put("Own album", "true");
        else flurryParams.put("Own album", "false");
        FlurryAgent.logEvent("Album download pressed", flurryParams);

        albumGridFragment.downloadPhotos(uid, name);
    }

    public void onClickUpload(View v) {
        FlurryAgent.logEvent("Upload pressed");
        Intent intent = new Intent(this, UploadPhotosActivity.class);
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is added unless the intent's "me" flag was set. Download then always shows, and
        // Upload shows only when isTagged is false; for example, me=true with a uid equal to the
        // user's id gives Download alone.
        if (isItMe) {
            MenuItem download = menu.add(0 /* groupId */, DOWNLOAD_ID, 0 /* order */, "Download");
            download.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (!isTagged) {
                MenuItem upload = menu.add(0 /* groupId */, UPLOAD_ID, 0 /* order */, "Upload");
                upload.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Returning false for home or id 0 leaves them to the framework; every other id is
        // reported as handled, even one not matched below.
        if (item.getItemId() == android.R.id.home || item.getItemId() == 0) result = false;
        else if (item.getItemId() == DOWNLOAD_ID) this.onClickDownload(null);
        else if (item.getItemId() == UPLOAD_ID ) this.onClickUpload(null);
        return result;
    }

}
