/*
 * Implements the ScrollManager operations on one android.widget.OverScroller built from the given
 * Context, handing each call's arguments straight through. The overscroller holds all of the
 * scroll state. Callers therefore start a scroll or fling, then call computeScrollOffset each
 * frame before reading getCurrX or getCurrY.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.widget.OverScroller;

/**
 * ScrollManager on OverScroller.
 */
public class ScrollManagerGINGERBREAD extends ScrollManager {
	private final OverScroller mScroller;

	public ScrollManagerGINGERBREAD(Context context) {
		mScroller = new OverScroller(context);
	}

	@Override
	public void abortAnimation() {
		mScroller.abortAnimation();
	}

	@Override
	public boolean computeScrollOffset() {
		return mScroller.computeScrollOffset();
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY, int overX, int overY) {
		// overX and overY are passed on, so a fling may travel up to that far past the min and max
		// bounds before the overscroller brings it back inside them.
		mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
	}

	@Override
	public void forceFinished(boolean finished) {
		mScroller.forceFinished(finished);
	}

	@Override
	public int getCurrX() {
		return mScroller.getCurrX();
	}

	@Override
	public int getCurrY() {
		return mScroller.getCurrY();
	}

	@Override
	public float getCurrVelocity() {
		return mScroller.getCurrVelocity();
	}

	@Override
	public int getFinalX() {
		return mScroller.getFinalX();
	}

	@Override
	public int getFinalY() {
		return mScroller.getFinalY();
	}

	@Override
	public int getStartX() {
		return mScroller.getStartX();
	}

	@Override
	public int getStartY() {
		return mScroller.getStartY();
	}

	@Override
	public boolean isFinished() {
		// This turns true after the last computeScrollOffset step, or straight away after
		// forceFinished(true) or abortAnimation.
		return mScroller.isFinished();
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		mScroller.startScroll(startX, startY, dx, dy);
	}
}
