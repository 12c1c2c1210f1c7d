/*
 * Implements the ScrollManager operations on one android.widget.Scroller built from the given
 * Context. Each override hands its arguments straight to that scroller, except fling, which drops
 * the two overscroll distances. The scroller holds all the state, so callers use the usual order:
 * startScroll or fling first, then computeScrollOffset on each frame before reading the current
 * position.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.widget.Scroller;

/**
 * ScrollManager on Scroller.
 */
public class ScrollManagerBASE extends ScrollManager {
	/**
	 * Created once in the constructor and never replaced, so every call in this class acts on the
	 * same animation.
	 */
	private final Scroller mScroller;

	public ScrollManagerBASE(Context context) {
		mScroller = new Scroller(context);
	}

	@Override
	public void abortAnimation() {
		mScroller.abortAnimation();
	}

	@Override
	public boolean computeScrollOffset() {
		// Moves the scroller to the present time. It returns false once the animation is over, and
		// the current position only changes through this call.
		return mScroller.computeScrollOffset();
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY, int overX, int overY) {
		// Scroller has no overscroll.
		mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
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
		return mScroller.isFinished();
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		mScroller.startScroll(startX, startY, dx, dy);
	}
}
