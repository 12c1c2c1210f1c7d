/*
 * Abstract front for pinch-scale gesture detection: callers obtain an instance from newInstance,
 * feed it touch events and read focus, span and scale values from it. newInstance picks the
 * FROYO-based implementation from API level 8 and a no-op one on older platforms.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

public abstract class ScaleGestureManager
{
    /**
     * Callbacks receive this wrapper rather than a platform detector, so listeners read gesture
     * values through it.
     */
    public interface OnScaleGestureListener
    {
        public boolean onScale(ScaleGestureManager detector);
        public boolean onScaleBegin(ScaleGestureManager detector);
        public void onScaleEnd(ScaleGestureManager detector);
    }

    public abstract boolean onTouchEvent(MotionEvent event);
    public abstract boolean isInProgress();
    public abstract float getFocusX();
    public abstract float getFocusY();
    public abstract float getCurrentSpan();
    public abstract float getCurrentSpanX();
    public abstract float getCurrentSpanY();
    public abstract float getPreviousSpan();
    public abstract float getPreviousSpanX();
    public abstract float getPreviousSpanY();
    public abstract float getScaleFactor();
    public abstract boolean isQuickScaleEnabled();
    public abstract void setQuickScaleEnabled(boolean enabled);
    public abstract long getTimeDelta();
    public abstract long getEventTime();

    public static ScaleGestureManager newInstance(Context context, OnScaleGestureListener listener)
    {
        // Checked at runtime against the running platform's API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return new ScaleGestureManagerFROYO(context, listener);
        } else {
            return new ScaleGestureManagerDummy(context, listener);
        }
    }
}
