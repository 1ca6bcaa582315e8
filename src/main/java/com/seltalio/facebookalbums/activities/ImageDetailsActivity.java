package com.seltalio.facebookalbums.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.seltalio.facebookalbums.R;
import com.seltalio.facebookalbums.fragments.ImageDetailsFragment;
import com.seltalio.facebookalbums.utilsbitmap.ImageCache;
import com.seltalio.facebookalbums.utilsbitmap.ImageFetcher;
import com.seltalio.facebookalbums.utilsbitmap.ImageResizer;
import com.seltalio.facebookalbums.utilsbitmap.ImageWorker;

import java.util.ArrayList;

/**
 * Full-screen pager over a list of image URLs. A click toggles low-profile system UI.
 */
public class ImageDetailsActivity extends SherlockFragmentActivity implements View.OnClickListener {

    public static final String EXTRA_IMAGE_URLS = "extra_image_urls";
    public static final String EXTRA_IMAGE = "extra_image";
    private static final String IMAGE_CACHE_DIR = "images";
    private ViewPager mPager;
    private ImagePagerAdapter mAdapter;
    private ArrayList<String> mImageUrls;
    private ImageResizer mImageWorker;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Hide the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The title request above must stay before setContentView. Requesting a window feature
        // after content is added throws.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imagedetails);

        // Fetch screen height and width, to use as our max size when loading images as this
        // activity runs full screen
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int height = displayMetrics.heightPixels;
        final int width = displayMetrics.widthPixels;
        // The longer screen side is the max load size, so one value covers both orientations. For
        // example, 480x800 gives 800.
        final int longest = (height > width ? height : width);

        // Must be read before the pager is sized from the URL adapter. A missing list gives a size
        // of 0.
        mImageUrls = getIntent().getExtras().getStringArrayList(EXTRA_IMAGE_URLS);

        // ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageWorker = new ImageFetcher(this, longest);
        // The field initializer runs at construction, so this adapter is non-null here.
        mImageWorker.setAdapter(imageWorkerUrlsAdapter);
        mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
        mImageWorker.setImageFadeIn(false);

        // Set up ViewPager and backing adapter
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));

        // Set up activity to go full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the current item based on the extra passed in to this activity
        final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
        // -1 means no start position was passed, so the pager stays at 0.
        if (extraCurrentItem != -1) {
            mPager.setCurrentItem(extraCurrentItem);
        }

    }

    /**
     * The main adapter that backs the ViewPager. A subclass of FragmentStatePagerAdapter as there
     * could be a large number of items in the ViewPager and we don't want to retain them all in
     * memory at once but create/destroy them on the fly.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed when the adapter is built. Later changes to the URL list do not change the page
         * count.
         */
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailsFragment.newInstance(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Stop any pending image load for a page that is leaving before its fragment is
            // dropped.
            ImageDetailsFragment fragment = (ImageDetailsFragment) object;
            fragment.cancelWork();
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Maps a page position to its URL. getItem assumes the list is non-null and num is in range.
     */
    ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            return mImageUrls.get(num);
        }

        @Override
        public int getSize() {
            return (mImageUrls != null) ? mImageUrls.size() : 0;
        }
    };

    public ImageWorker getImageWorker() {
        return mImageWorker;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Each click flips between dimmed and normal system bars.
        int vis = mPager.getSystemUiVisibility();
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
}
