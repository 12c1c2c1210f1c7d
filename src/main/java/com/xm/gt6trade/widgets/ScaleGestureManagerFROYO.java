/*
 * Adapts the platform ScaleGestureDetector to the ScaleGestureManager contract. Touch events given
 * to onTouchEvent go to the wrapped detector, and its begin, scale and end callbacks are relayed
 * to the supplied listener with this manager, not the detector, as the argument. The getters read
 * the detector's current gesture state, so listeners query that state through this manager. The
 * per-axis span getters fall back to the combined span before Honeycomb, and quick scale goes
 * through the support-library compat helper.
 */
package com.xm.gt6trade.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ScaleGestureManagerFROYO extends ScaleGestureManager {

	private final ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Every relayed callback dereferences this listener without a check, so it must be non-null
	 * before the first touch event arrives.
	 */
	private OnScaleGestureListener mListener;
	
	public ScaleGestureManagerFROYO(Context ctx, OnScaleGestureListener listener) {
		mListener = listener;
		// The value returned from onScaleBegin decides whether the platform detector goes on to
		// report the gesture, so a listener returning false there receives no onScale or
		// onScaleEnd for it.
		mScaleGestureDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.OnScaleGestureListener() {
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				mListener.onScaleEnd(ScaleGestureManagerFROYO.this);
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return mListener.onScaleBegin(ScaleGestureManagerFROYO.this);
			}
			
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return mListener.onScale(ScaleGestureManagerFROYO.this);
			}
		});
	}

	@Override
	public float getCurrentSpan() {
		return mScaleGestureDetector.getCurrentSpan();
	}

	@Override
	public float getCurrentSpanX() {
		// Per-axis spans exist only from Honeycomb; on older devices the X and Y getters both
		// return the combined span.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return mScaleGestureDetector.getCurrentSpanX();
		}
		return mScaleGestureDetector.getCurrentSpan();
	}

	@Override
	public float getCurrentSpanY() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return mScaleGestureDetector.getCurrentSpanY();
		}
		return mScaleGestureDetector.getCurrentSpan();
	}

	@Override
	public long getEventTime() {
		return mScaleGestureDetector.getEventTime();
	}

	@Override
	public float getFocusX() {
		return mScaleGestureDetector.getFocusX();
	}

	@Override
	public float getFocusY() {
		return mScaleGestureDetector.getFocusY();
	}

	@Override
	public float getPreviousSpan() {
		return mScaleGestureDetector.getPreviousSpan();
	}

	@Override
	public float getPreviousSpanX() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return mScaleGestureDetector.getPreviousSpanX();
		}
		return mScaleGestureDetector.getPreviousSpan();
	}

	@Override
	public float getPreviousSpanY() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return mScaleGestureDetector.getPreviousSpanY();
		}
		return mScaleGestureDetector.getPreviousSpan();
	}

	@Override
	public float getScaleFactor() {
		return mScaleGestureDetector.getScaleFactor();
	}

	@Override
	public long getTimeDelta() {
		return mScaleGestureDetector.getTimeDelta();
	}

	@Override
	public boolean isInProgress() {
		return mScaleGestureDetector.isInProgress();
	}

	@Override
	public boolean isQuickScaleEnabled() {
		// The compat helper is used because the platform detector has no quick-scale methods on
		// older API levels.
		return ScaleGestureDetectorCompat.isQuickScaleEnabled(mScaleGestureDetector);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		return mScaleGestureDetector.onTouchEvent(motionEvent);
	}

	@Override
	public void setQuickScaleEnabled(boolean quick) {
		ScaleGestureDetectorCompat.setQuickScaleEnabled(mScaleGestureDetector, quick);
	}


}
