/*
 * Draws an on/off slide switch by cropping a wide content bitmap to the view's width and cutting
 * it through a mask bitmap. The crop offset comes from a progress value, where 0 is on and 1 is
 * off. A tap toggles the state, while a drag of at least 10 px moves progress with the finger and
 * settles to the nearer end on release. Both paths notify the listener, then animate progress to
 * its end value with handler posts every 20 ms.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xm.gt6trade.R;

public class Switcher extends View {
	
	/**
	 * SRC_OUT keeps the content only where the mask, drawn first, is transparent, so the mask's
	 * opaque pixels cut the switch's outline.
	 */
	private final Xfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
	/**
	 * Drawn only while animating or dragging: 0 shows the content's left edge (on), and 1 shows
	 * its right edge (off).
	 */
	private double mAniProgress;
    private long mAniStartTime;
    private double mTo, mFrom;
    private boolean mAni = false, mDragging = false, mMoved = false;
    private float mSaveX, mSaveY;
    private double mSaveProgress;
    private final Handler mHandler  = new Handler();
    private final int mAnimationDuration = 200;
    private boolean mOn = false;
    
	private final Drawable mContent;
	private final Drawable mMask;
	private final Paint mPaint;
	private OnChangeListener mOnChangeListener = null;

	public Switcher(Context context) {
		this(context, null);
	}
	
	public Switcher(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public Switcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mPaint = new Paint();
		
		// drawProgress casts both drawables to BitmapDrawable, so these resources must be bitmaps.
		mContent = context.getResources().getDrawable(R.drawable.switcher);
		mMask = context.getResources().getDrawable(R.drawable.switcher_mask);
	}
	
	public void setOnChangeListener(OnChangeListener onChangeListener) {
		mOnChangeListener = onChangeListener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mAni || mDragging) {
			drawProgress(canvas, mAniProgress);
		} else {
			drawProgress(canvas, mOn ? 0 : 1);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean retval = false;
		
		// While an animation runs, every event returns false, so a finger cannot interrupt the
		// settle.
		if (!mAni) {
			retval = true;
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				mDragging = true;
				mMoved = false;
				mSaveX = event.getX();
				mSaveY = event.getY();
				// A drag starts from the resting position of the current state.
				mSaveProgress = (mOn) ? 0 : 1;
			} else if (action == MotionEvent.ACTION_UP) {
				mDragging = false;
				if (mMoved) {
					float deltaX = event.getX() - mSaveX;
					// Progress moves against the finger over a travel of content width minus view
					// width. For example, with 60 px of travel, progress 1 and a 30 px drag to the
					// right, progress becomes 0.5.
					mAniProgress = mSaveProgress - (double)deltaX / (mContent.getIntrinsicWidth() - getWidth());
					if (mAniProgress < 0)
						mAniProgress = 0;
					else if (mAniProgress > 1)
						mAniProgress = 1;
					// A release at exactly 0.5 counts as on.
					if (mAniProgress > 0.5)
						mOn = false;
					else
						mOn = true;
					// The listener fires before the settle animation, even when the drag ends in
					// the state it began in.
					if (mOnChangeListener != null)
						mOnChangeListener.OnChange(this);
					
					if (mOn) {
						startProgressAnimation(mAniProgress, 0);
					} else {
						startProgressAnimation(mAniProgress, 1);
					}
				}
				else {
					// A simple tap toggles the state
					mOn = !mOn;
					if (mOnChangeListener != null)
						mOnChangeListener.OnChange(this);
					if (mOn) {
						startProgressAnimation(1, 0);
					} else {
						startProgressAnimation(0, 1);
					}
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (!mMoved) {
					float deltaX = event.getX() - mSaveX;
					float deltaY = event.getY() - mSaveY;
					// A squared distance of 100 means movement within a 10 px radius is still
					// treated as a tap.
					if (deltaX*deltaX + deltaY*deltaY >= 100) {
						mMoved = true;
					}
				}
				
				if (mMoved) {
					float deltaX = event.getX() - mSaveX;
					mAniProgress = mSaveProgress - (double)deltaX / (mContent.getIntrinsicWidth() - getWidth());
					if (mAniProgress < 0)
						mAniProgress = 0;
					else if (mAniProgress > 1)
						mAniProgress = 1;
					invalidate();
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				// A cancelled drag falls back to drawing the current state.
				mDragging = false;
				invalidate();
			}
			else {
				// Other actions, such as pointer down or up, are reported as unhandled.
				retval = false;
			}
		}
		
		return retval;
	}
	
	public boolean isOn() {
		return mOn;
	}

	public boolean isOff() {
		return !mOn;
	}
	
	public void setOn() {
		setOnOff(true);
	}
	
	public void setOff() {
		setOnOff(false);
	}
	
	/**
	 * Changes the state silently, with no listener call and no animation, and redraws at the
	 * resting position.
	 */
	public void setOnOff(boolean value) {
		if (mOn != value) {
			mOn = value;
			invalidate();
		}
	}
	
	private void drawProgress(Canvas canvas, double progress) {
		final Rect rView = new Rect(0, 0, getWidth(), getHeight());
		Rect rPart = new Rect();
		rPart.top = rView.top;
		rPart.bottom = rView.bottom;
		// As progress goes from 0 to 1, the crop window's left edge slides from 0 to content width
		// minus view width.
		rPart.left = (int)((mContent.getIntrinsicWidth() - getWidth()) * progress);
		rPart.right = rPart.left + getWidth();
		// The offscreen layer confines the SRC_OUT compositing to the mask and content drawn here,
		// rather than to pixels already on the canvas.
		canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG|Canvas.CLIP_SAVE_FLAG|Canvas.HAS_ALPHA_LAYER_SAVE_FLAG|Canvas.FULL_COLOR_LAYER_SAVE_FLAG|Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		
		canvas.drawBitmap(((BitmapDrawable)mMask).getBitmap(), rView, rView, mPaint);
		mPaint.setXfermode(mXfermode);
		canvas.drawBitmap(((BitmapDrawable)mContent).getBitmap(), rPart, rView, mPaint);
		// Clearing the mode keeps the shared Paint drawing the mask normally on the next frame.
		mPaint.setXfermode(null);
		
		canvas.restore();
	}
	
    private void startProgressAnimation(double from, double to) {
        mAni = true;
        mAniStartTime = System.currentTimeMillis();
        mFrom = from;
        mTo = to;

        doAnimation();
    }
    
    private void doAnimation() {
        long now = System.currentTimeMillis();
        long delta = now - mAniStartTime;
        // Once the duration has passed, the final frame is forced to exactly mTo and the loop
        // stops.
        if (delta > mAnimationDuration) {
        	doAnimationProgress(1);
            mAni = false;
        } else {
            // The easing is time fraction to the fourth power, so at 100 ms (half the time) only
            // 0.0625 of the distance is covered.
            double progress = (double)(delta) / mAnimationDuration;
            progress = progress * progress;
            progress = progress * progress;
            doAnimationProgress(progress);
            // The Handler belongs to the thread that constructed the view, so every frame runs
            // there.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    doAnimation();
                }
            }, 20);
        }
    }
    
    private void doAnimationProgress(double progress) {
        // This is a linear blend, so going from 0.3 to 1 at an eased 0.5 gives 0.65.
        mAniProgress = mFrom + (mTo - mFrom)*progress;
        invalidate();
    }
	
	public interface OnChangeListener {
		public void OnChange(View view);
	}
}
