/*
 * Handles pinch zoom, one-finger panning and tap detection for an image drawn through a matrix.
 * Every change goes through mMatrix, and mZoom tracks the scale relative to the fitted image.
 * fitImage resets both whenever the image or the view size changes. onTouchEvent passes every
 * event to the scale detector first, then tracks the first finger to pan and to tell a tap from a
 * drag.
 */
package com.seltalio.facebookalbums.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView that fits its image, zooms it with a pinch from 1x up to the maximum zoom and pans
 * it with one finger while zoomed. A tap that neither moved nor pinched goes to the click listener.
 */
public class TouchImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final int mTouchSlop;
    private float mMaxZoom = 3f;
    private float mZoom = 1f;
    private float mLastX, mLastY, mDownX, mDownY;
    private boolean mIsTap;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view draw with the matrix given to setImageMatrix rather than a fixed
        // scale type.
        setScaleType(ScaleType.MATRIX);
        // Movement within this distance, in pixels scaled for the display, still counts as a tap.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new zoom is clamped to between 1 and mMaxZoom, and the factor applied is the
                // clamped zoom divided by the old one. For example, at 2.8x with a maximum of 3
                // and a pinch factor of 1.2, the zoom becomes 3 and the matrix scales by 3 / 2.8,
                // about 1.07.
                float zoom = Math.max(1f, Math.min(mZoom * detector.getScaleFactor(), mMaxZoom));
                float factor = zoom / mZoom;
                mZoom = zoom;
                // Scaling about the focus keeps the point between the fingers still on screen.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Back to 1x: the whole image centred in the view. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The super constructor may set a drawable before this class's fields exist.
        if (mMatrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        mZoom = 1f;
        // CENTER keeps the aspect ratio and fits the whole image, centred. For example, a 1000x500
        // image in a 500x500 view scales by 0.5 to 500x250 and sits 125 px from the top.
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed first so that a pinch updates mZoom and the matrix before the pan step checks
        // isInProgress.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsTap = true;
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means the gesture is no longer a tap.
                mIsTap = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mIsTap = false;
                }
                // Pans only when zoomed above 1x, with one finger, and outside a pinch.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && mZoom > 1f) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                // Updated on every move, even without panning, so a pan that starts after a pinch
                // does not jump by the distance moved during the pinch.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (mIsTap) {
                    // performClick runs the click listener set on this view.
                    performClick();
                }
                break;
            default:
                break;
        }
        // Consumes every event so that the view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
}
