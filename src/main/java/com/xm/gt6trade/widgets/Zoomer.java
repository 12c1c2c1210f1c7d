/*
 * Animates a zoom value over the platform's short animation time, measured on
 * SystemClock.elapsedRealtime. startZoom records the start time and the target, then each
 * computeZoom call recomputes the value from the elapsed time.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animates a zoom level from 0 to the target given to startZoom, as Scroller does for positions.
 */
public class Zoomer {
    private final Interpolator mInterpolator = new DecelerateInterpolator();
    private final int mAnimationDurationMillis;
    private boolean mFinished = true;
    private float mCurrZoom;
    private long mStartRTC;
    private float mEndZoom;

    public Zoomer(Context context) {
        // Read once in the constructor, so the duration is fixed for this object's lifetime.
        mAnimationDurationMillis = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void forceFinished(boolean finished) {
        // Setting this to true stops the animation where it stands. It leaves mCurrZoom as it is
        // rather than jumping to the target.
        mFinished = finished;
    }

    public void startZoom(float endZoom) {
        mStartRTC = SystemClock.elapsedRealtime();
        mEndZoom = endZoom;
        mFinished = false;
        mCurrZoom = 0f;
    }

    /**
     * Moves the zoom level on; false once the animation has ended.
     */
    public boolean computeZoom() {
        if (mFinished) {
            return false;
        }
        long elapsed = SystemClock.elapsedRealtime() - mStartRTC;
        // The last frame returns true with the exact target, and every later call returns false.
        // As a result, a caller that stops on false has already seen the final value.
        if (elapsed >= mAnimationDurationMillis) {
            mFinished = true;
            mCurrZoom = mEndZoom;
            return true;
        }
        // For example, if the duration were 200 ms and 100 ms had passed, the input is 0.5. The
        // default DecelerateInterpolator turns that into 1-(0.5)^2 = 0.75, so a target of 2 gives
        // a zoom of 1.5.
        mCurrZoom = mEndZoom * mInterpolator.getInterpolation(elapsed * 1f / mAnimationDurationMillis);
        return true;
    }

    public float getCurrZoom() {
        return mCurrZoom;
    }
}
