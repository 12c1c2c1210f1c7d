/*
 * Declares a scroller API with start, fling, position and state queries, plus a factory that picks
 * an implementation by API level.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.os.Build;

public abstract class ScrollManager {
	public  abstract void abortAnimation();

	public abstract boolean computeScrollOffset();

	public abstract void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY, int overX, int overY);

	public  abstract void forceFinished(boolean finished);

	public abstract int getCurrX(); 

	public abstract int getCurrY();

	public abstract float getCurrVelocity();

	public abstract int getFinalX();

	public abstract int getFinalY();

	public abstract int getStartX();

	public abstract int getStartY();

	public abstract boolean isFinished();

	public abstract void startScroll(int startX, int startY, int dx, int dy);

	public static ScrollManager newInstance(Context context) {
		// The check runs at call time: Gingerbread or later gets the Gingerbread variant, and
		// older devices get the base one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			return new ScrollManagerGINGERBREAD(context);
		else 
			return new ScrollManagerBASE(context);
	}
}
