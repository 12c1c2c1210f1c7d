/*
 * No-op scale gesture manager for platforms before FROYO: it keeps neither context nor listener,
 * never consumes a touch, never reports a gesture in progress, and returns zero for every value,
 * the scale factor included.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.view.MotionEvent;

public class ScaleGestureManagerDummy extends ScaleGestureManager
{

	/**
	 * Nothing is stored, so the listener is never called back.
	 */
	public ScaleGestureManagerDummy(Context context, OnScaleGestureListener listener) {}

	@Override
	public float getCurrentSpan()
	{
		return 0;
	}

	@Override
	public float getCurrentSpanX()
	{
		return 0;
	}

	@Override
	public float getCurrentSpanY()
	{
		return 0;
	}

	@Override
	public long getEventTime()
	{
		return 0;
	}

	@Override
	public float getFocusX()
	{
		return 0;
	}

	@Override
	public float getFocusY()
	{
		return 0;
	}

	@Override
	public float getPreviousSpan()
	{
		return 0;
	}

	@Override
	public float getPreviousSpanX()
	{
		return 0;
	}

	@Override
	public float getPreviousSpanY()
	{
		return 0;
	}

	@Override
	public float getScaleFactor()
	{
		return 0;
	}

	@Override
	public long getTimeDelta()
	{
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false reports the event as unhandled, leaving it to the caller's other touch
		// handling.
		return false;
	}

	@Override
	public boolean isInProgress()
	{
		return false;
	}

	@Override
	public boolean isQuickScaleEnabled()
	{
		return false;
	}

	@Override
	public void setQuickScaleEnabled(boolean enabled)
	{
	}

}
