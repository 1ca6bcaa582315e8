/*
 * Binds adapter items to ImageViews in the background. loadImage looks the item up in the memory
 * cache by its string form and shows a hit at once. On a miss it tags a BitmapWorkerTask onto the
 * view, shows the loading bitmap and runs processBitmap off the main thread. The view's tag links
 * the view to its current task: cancelWork and each new load replace it, and onPostExecute shows
 * its bitmap only if it is still the tag. Finished bitmaps are cached on the worker thread under
 * the same key used for the lookup.
 */
package com.seltalio.facebookalbums.utilsbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads the bitmaps of an adapter's items into ImageViews in the background. The view shows the
 * loading image until its bitmap arrives; a view that is handed another item, or whose work is
 * cancelled, drops the result of its earlier load. Subclasses say how an item becomes a bitmap.
 */
public abstract class ImageWorker {

    private static final int FADE_IN_TIME = 200;

    protected Context mContext;
    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    /**
     * When true, a loaded bitmap fades in from transparent over FADE_IN_TIME milliseconds.
     */
    private boolean mFadeInBitmap = true;
    private ImageWorkerAdapter mImageWorkerAdapter;

    protected ImageWorker(Context context) {
        mContext = context;
    }

    /** Shows the bitmap of the adapter's item num in imageView, from the cache or loaded. */
    public void loadImage(int num, ImageView imageView) {
        Object data = mImageWorkerAdapter.getItem(num);
        // The key is String.valueOf(data), the same key doInBackground stores under. With no
        // cache, every load goes to processBitmap.
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(String.valueOf(data)) : null;
        // Cancelled even on a cache hit, so an older load for a recycled view cannot later replace
        // the bitmap shown now.
        cancelWork(imageView);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            // The tag marks this task as the view's current one, and onPostExecute compares
            // against it.
            imageView.setTag(task);
            imageView.setImageBitmap(mLoadingBitmap);
            task.execute(data);
        }
    }

    /** Stops the load running for imageView, if any. */
    public static void cancelWork(ImageView imageView) {
        if (imageView != null && imageView.getTag() instanceof BitmapWorkerTask) {
            ((BitmapWorkerTask) imageView.getTag()).cancel(true);
            // The tag is cleared so the view no longer points at the dropped task.
            imageView.setTag(null);
        }
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public void setImageCache(ImageCache cacheCallback) {
        mImageCache = cacheCallback;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void setAdapter(ImageWorkerAdapter adapter) {
        mImageWorkerAdapter = adapter;
    }

    public ImageWorkerAdapter getAdapter() {
        return mImageWorkerAdapter;
    }

    /** The bitmap for an adapter item, made on a background thread; null if there is none. */
    protected abstract Bitmap processBitmap(Object data);

    private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private final ImageView imageView;

        BitmapWorkerTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = processBitmap(params[0]);
            // Cached even if the view has since moved to another item, so the next loadImage for
            // this item is a cache hit.
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(String.valueOf(params[0]), bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A result is dropped in three cases: the task was cancelled, processBitmap gave null
            // and the loading image stays, or the view now holds another task or none.
            if (isCancelled() || bitmap == null || imageView.getTag() != this) {
                return;
            }
            imageView.setTag(null);
            Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            if (mFadeInBitmap) {
                // The transparent first layer makes the bitmap fade in over FADE_IN_TIME (200 ms)
                // rather than appear at once.
                TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT), drawable });
                imageView.setImageDrawable(transition);
                transition.startTransition(FADE_IN_TIME);
            } else {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    /** The items whose bitmaps are loaded, by position. */
    public interface ImageWorkerAdapter {
        Object getItem(int num);

        int getSize();
    }
}
