/*
 * Runs a time-based animation on the handler of the thread that created it. start records the
 * start time, and the first tick then runs about every 50 ms. Each tick passes the elapsed
 * fraction of the duration to the listener, reshaped by the interpolator when one is set. Past the
 * duration it reports 1 and then onFinished. A start call made while running is ignored.
 */
package com.xm.util;

import android.os.Handler;
import android.view.animation.Interpolator;

public class SimpleAnimation {
	
	public interface AnimationListener {
		public void onProgress(double progress);
		public void onFinished();
	}
	
	public boolean isRunning() {
		return mRunning;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}
	

	public void setInterpolator(Interpolator i) {
		mInterpolator = i;
	}

	public void start(AnimationListener listener) {
		if (!mRunning) {
			mListener = listener;
			mStartTime = System.currentTimeMillis();
			mRunning = true;
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					tick();
				}});
		}
	}
	
	private void tick() {
		long now = System.currentTimeMillis();
		long delta = now - mStartTime;
		// A zero or negative duration finishes on the first tick with progress 1.
		if (delta >= mDuration) {
			progress(1);
			mRunning = false;
			onFinished();
		} else {
			double progress = (double)delta / mDuration;
			progress(progress);
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					tick();
				}}, 50);
		}
	}
	
	private void progress(double v) {
		if (mInterpolator != null) {
			v = mInterpolator.getInterpolation((float)v);
		}
		if (mListener != null)
			mListener.onProgress(v);
	}

	private void onFinished() {
		if (mListener != null)
			mListener.onFinished();
	}

	boolean mRunning = false;
	long mStartTime;
	long mDuration = 200;
	AnimationListener mListener;
	Handler mHandler = new Handler();
	Interpolator mInterpolator = null;
}
