/*
 * Animates dots falling down the view by redrawing every frame. onSizeChanged scatters the flakes
 * over the new size and gives each a speed and a radius. onDraw moves each flake by its speed
 * times the time since the previous frame. Flakes that fall below the bottom go back to just above
 * the top at a new x. onDraw then draws every flake and schedules the next frame.
 */
package com.seltalio.facebookalbums.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/**
 * Flakes, drawn as white dots, that fall down the view at their own speeds and start again at the
 * top once they leave it.
 */
public class FlakeView extends View {

    private static final int NUM_FLAKES = 40;

    private final float[] mX = new float[NUM_FLAKES];
    private final float[] mY = new float[NUM_FLAKES];
    /** Pixels a second. */
    private final float[] mSpeed = new float[NUM_FLAKES];
    private final float[] mRadius = new float[NUM_FLAKES];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random mRandom = new Random();
    private long mPrevTime;

    public FlakeView(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < NUM_FLAKES; i++) {
            mX[i] = mRandom.nextFloat() * w;
            mY[i] = mRandom.nextFloat() * h;
            // Speed scales with the height, between h/8 and 3h/8 pixels a second. For h = 800 that
            // is 100 to 300 px/s, so a flake takes roughly 2.7 to 8 seconds to cross the view.
            mSpeed[i] = h / 8f + mRandom.nextFloat() * h / 4f;
            // Radius between 2 and 8 pixels.
            mRadius[i] = 2 + mRandom.nextFloat() * 6;
        }
        // Reset here so the first frame after a resize does not move the flakes by the time that
        // passed before it.
        mPrevTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Movement follows elapsed time rather than frame count, so the speed is the same at any
        // frame rate.
        float seconds = (now - mPrevTime) / 1000f;
        mPrevTime = now;
        for (int i = 0; i < NUM_FLAKES; i++) {
            mY[i] += mSpeed[i] * seconds;
            // A flake wraps only once all of it, top edge included, is below the view. It restarts
            // entirely above the top so it slides back in.
            if (mY[i] - mRadius[i] > getHeight()) {
                mY[i] = -mRadius[i];
                mX[i] = mRandom.nextFloat() * getWidth();
            }
            canvas.drawCircle(mX[i], mY[i], mRadius[i], mPaint);
        }
        // Requests the next frame on the next display refresh, so the animation runs for as long
        // as the view keeps being drawn.
        postInvalidateOnAnimation();
    }
}
