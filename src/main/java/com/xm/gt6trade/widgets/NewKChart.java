/*
 * Draws a scrollable, zoomable chart of open, high, low and close records inside an Android view,
 * as candles, tick bars or a line through the closes, with prices held as whole hundredths.
 * Records come in through reloadData and are kept in mChartDataList. recalcViewport splits the
 * view into border, info pane and chart rectangles. recalcChartViewData turns the slice visible at
 * mCurrentScrollPos into per-bar pixel records, grid lines and high/low marks, and onDraw paints
 * these. In zoom-pan mode, drags, flings and pinches change the scroll position and bar width, and
 * a tap switches to cross mode, which follows one bar with a crosshair and a value pane. Any
 * change to scroll position, bar width or chart rectangle has to be followed by
 * recalcChartViewData before the next draw, and MyState carries scroll position and bar geometry
 * across a save and restore.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.xm.gt6trade.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/**
 * Horizontal model: bar i starts at content x = i * (bar width + spacing), and mCurrentScrollPos
 * is the content x shown at the left edge of mChartRect. All hit-testing, zooming and flinging
 * converts between screen x and content x through these two values.
 */
public class NewKChart extends View {

    /**
     * Bar width is clamped to 3..63 px, and spacing is derived from it linearly over 1..23 px.
     * Width 33 gives 1 + 0.5 + 30 * 22 / 60 = 12.5, which truncates to a spacing of 12.
     */
    private static final int MIN_BAR_WIDTH = 3;
    private static final int MAX_BAR_WIDTH = 63;
    private static final int MIN_BAR_SPACING = 1;
    private static final int MAX_BAR_SPACING = 23;
    /**
     * Delay in milliseconds between the last finger lift in cross mode and the automatic return to
     * zoom-pan mode.
     */
    private static final int CROSS_MODE_TIMEOUT = 1000;

    private boolean mShowInfoPane = true;
    private boolean mShowTimeLabel = true;
    private boolean mShowHighLowMark = false;
    private boolean mInfoPaneOnLeft = true;
    private boolean mCompactInfoPane = false;
    private boolean mSolidIncreasingBar = false;
    private boolean mInteractive = true;
    private final boolean mShowCurrentPrice = true;

    private float mTextSize;
    private int mBorderWidth = 1;
    private int mAxisWidth = 1;
    private int mGridLineWidth = 1;
    private int mCrossLineWidth = 1;
    /**
     * 0 draws candles through drawBar, 1 draws tick bars through drawOHLC, and 2 draws a line
     * through the closes. drawChart draws nothing for any other value.
     */
    private int mChartType = 0;
    private float mCurveLineWidth = 1.0f;

    private int mBorderColor = 0xffff0000;
    private int mAxisColor = 0xffff0000;
    private int mGridLineColor = 0x80800000;
    private int mCrossLineColor = 0xffffffff;
    private int mIncreasingColor = 0xffff0000;
    private int mDecreasingColor = 0xff008000;
    private int mFlatColor = 0xffffffff;
    private int mAxisTextColor = 0xffff0000;
    private int mHighMarkColor = 0xffffffff;
    private int mLowMarkColor = 0xffffffff;
    private int mAxisPriceTextColor = 0xffffff00;
    private int mCurveLineColor = 0xffffffff;
    /**
     * Colour painted inside a hollow rising candle before its outline is stroked. It is used only
     * when mSolidIncreasingBar is false.
     */
    private final int mIncreasingBarFillColor = 0xff000000;
    private int mInfoLabelTextColor = 0xffffffff;
    private int mInfoTextColor = 0xffffffff;
    /**
     * Number of horizontal price grid lines between the top and bottom of the chart. A value of 0
     * or less turns them off.
     */
    private int mNumPriceDividers = 0;
    /**
     * Number of vertical time grid lines. A value of 0 or less turns them off, and fewer may be
     * drawn near the end of the data.
     */
    private int mNumTimeDividers = 0;
    private Drawable mInfoOverlayBackground = new ColorDrawable(0xff000000);

    /**
     * Set by recalcViewport when the padded area, the border area or the chart area has no size.
     * While it is true, onDraw paints nothing.
     */
    private boolean mNoDisplay = false;
    /**
     * Padded view area, with the time-label strip taken off the bottom when mShowTimeLabel is set.
     * The border is drawn along its inside edges.
     */
    private final Rect mBorderRect = new Rect();
    /**
     * Column inside the border that holds the price labels, the current-price tag and the
     * crosshair value pane. It is only laid out when mShowInfoPane is set.
     */
    private final Rect mInfoPaneRect = new Rect();
    /**
     * Plotting area. Bars, grid lines and crosshair are confined to it, and its width decides how
     * much of mTotalWidth is visible at once.
     */
    private final Rect mChartRect = new Rect();

    private final Paint mTextPaint;
    private final Paint mBorderPaint;
    private final Paint mAxisPaint;
    private final Paint mGridLinePaint;
    private final Paint mCrossLinePaint;
    private final Paint mIncreasingBarPaint;
    private final Paint mIncreasingBarFillPaint;
    private final Paint mDecreasingBarPaint;
    private final Paint mFlatBarPaint;
    private final Paint mCurveLinePaint;
    private final Paint mCurrentPriceLinePaint;
    private final Paint mCurrentPriceErasePaint;

    /**
     * Vertical scale for calcY, written by recalcChartViewData. Base is the lowest visible low,
     * diff is the visible high minus low, and top and height give the pixel band these map to.
     */
    private float mCalcYDiff;
    private float mCalcYBase;
    private float mCalcYHeight;
    private float mCalcYTop;

    /**
     * The current price is the close of the last record in the whole list. It is marked only when
     * that close lies within the visible low-high range, and mCurrentPriceY is a pixel row from
     * calcY.
     */
    private boolean mCurrentPriceVisible = false;
    private float mCurrentPriceY;
    private String mCurrentPriceLabel;

    /**
     * The list passed to reloadData is kept by reference, and list order is drawn from left to
     * right. Null means no data.
     */
    private List<ChartData> mChartDataList = null;
    private String mTimeCode = null;
    /**
     * Picks the time formats used by formatTime and formatAxisTime. BAD makes both return an empty
     * string.
     */
    private Period mPeriod = Period.BAD;

    /**
     * Bar width in pixels. Layout, zoom and restore all keep it paired with the spacing derived
     * from it.
     */
    private float mCurrentBarWidth = 15;
    private float mCurrentBarSpacing = 0;

    /**
     * Content width of all bars: n * (width + spacing) - spacing, with no trailing gap. For
     * example 3 bars of width 15 with spacing 5 give 3 * 20 - 5 = 55. It is 0 when there is no
     * data.
     */
    private float mTotalWidth = 0;
    /**
     * Kept in the range 0..max(0, mTotalWidth - chart width) by every writer, so the last bar can
     * sit at the right edge but never further left.
     */
    private float mCurrentScrollPos = 0;

    /**
     * Scroll position when the current fling began. The scroller is started at 0, so computeScroll
     * adds its x to this base.
     */
    private float mFlingStartScrollPos;

    /**
     * One entry per bar overlapping the chart area, in data order. It is null after any
     * recalcChartViewData that finds nothing to show.
     */
    List<ChartViewData> mChartViewDataList = null;
    /**
     * True when the newest record is within the visible index range. reloadDataImpl uses it to
     * keep following the right end as data arrives.
     */
    boolean mIsLastDataVisible = false;
    /**
     * High and low mark text and its centre x, already clamped so the centred text stays inside
     * the chart. The text is null when marks are off or nothing is visible.
     */
    String mViewHighPriceText = null;
    float mViewHighPriceX;
    String mViewLowPriceText = null;
    float mViewLowPriceX;

    /**
     * Values shown in the crosshair pane, formatted by recalcCrossHair. They keep their last
     * values after the crosshair is hidden.
     */
    String mOverlayTime = null;
    String mOverlayOpenPrice = null;
    String mOverlayHighPrice = null;
    String mOverlayLowPrice = null;
    String mOverlayClosePrice = null;

    /**
     * Grid lines computed in recalcChartViewData and only painted by the draw methods. Each list
     * is null when its divider count is 0 or nothing is visible.
     */
    List<PriceGridLine> mPriceGridLineList = null;
    List<TimeGridLine> mTimeGridLineList = null;


    /**
     * True means gestures scroll, fling and zoom. False is cross mode, where touches move the
     * crosshair instead.
     */
    private boolean mZoomPanMode = true;
    /**
     * Set while a pinch that began on a bar is in progress. It stops onScroll from panning during
     * the pinch.
     */
    private boolean mScaling = false;

    private final GestureDetectorCompat mGestureDetector;
    private final ScaleGestureManager mScaleGestureManager;
    /**
     * Posted with CROSS_MODE_TIMEOUT after a lift in cross mode, and removed again by any new
     * touch handled in cross mode.
     */
    private final Runnable mLeaveCrossModeAction = new Runnable() {
        @Override
        public void run() {
            enterZoomPanMode();
        }
    };
    /**
     * Index into mChartViewDataList, not into the data list. After a scroll or zoom,
     * recalcCrossHair therefore shows whichever bar now sits in that visible slot. The value -1
     * hides the crosshair.
     */
    private int mCrossModeChartViewDataIndex = -1;
    private boolean mDrawCrossLine = false;
    private float mDrawCrossLineX;
    private float mDrawCrossLineY;

    private final ScrollManager mScrollManager;

    /**
     * Data index under the pinch focus and the focus position within that bar's pitch slot, as a
     * fraction 0..1. doScale uses them to keep that point under the fingers.
     */
    private int mPickedChartDataIndex;
    private float mPickedChartDataPercent;

    private final GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any running fling as soon as a finger lands, and returns true so the detector
            // goes on to report scrolls and taps for this touch.
            mScrollManager.forceFinished(true);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap starts cross mode only from zoom-pan mode. In cross mode taps are handled by
            // onTouchEvent itself.
            if (mZoomPanMode) {
                return startCrossMode(e);
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Panning is ignored during a pinch. distanceX is the previous x minus the current x,
            // so a leftward drag raises the scroll position and shows later bars.
            if (mZoomPanMode && !mScaling) {
                mScrollManager.forceFinished(true);

                return scrollOffset(distanceX);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mZoomPanMode) {
                mScrollManager.forceFinished(true);

                // velocityX is negated because a rightward fling must lower the scroll position.
                // The scroller starts from 0 with unbounded limits, and computeScroll adds its
                // offset to this base and clamps the result.
                mFlingStartScrollPos = mCurrentScrollPos;
                mScrollManager.fling(0, 0, (int) Math.ceil(-velocityX), 0,
                        Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE,
                        0, 0);
                // Requests an animation frame so that computeScroll, which runs during drawing,
                // steps the fling.
                ViewCompat.postInvalidateOnAnimation(NewKChart.this);
            }
            return true;
        }
    };

    private final ScaleGestureManager.OnScaleGestureListener mScaleGestureListener = new ScaleGestureManager.OnScaleGestureListener() {
        @Override
        public void onScaleEnd(ScaleGestureManager detector) {
            if (mZoomPanMode) {
                // Applies the last zoom step and ends the pinch. A pinch that started in cross
                // mode is never applied.
                endScale(detector);
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureManager detector) {
            if (mZoomPanMode) {
                // Stops any fling before a pinch so the two don't both change the scroll position.
                mScrollManager.forceFinished(true);
                return startScale(detector);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureManager detector) {
            if (mZoomPanMode) {
                return handleScale(detector);
            } else {
                return true;
            }
        }
    };

    private final int mTouchMode = 0;


    /**
     * Defaults come from the field initialisers plus a 14 sp text size, and each styled attribute
     * overrides one of them. Paints are built from the resulting values, so setters later have to
     * update both the field and its paint.
     */
    public NewKChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextSize = 14 * getContext().getResources().getDisplayMetrics().scaledDensity;

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NewKChart, defStyle, defStyle);
        try {
            mShowInfoPane = a.getBoolean(R.styleable.NewKChart_showInfoPane, mShowInfoPane);
            mShowTimeLabel = a.getBoolean(R.styleable.NewKChart_showTimeLabel, mShowTimeLabel);
            mShowHighLowMark = a.getBoolean(R.styleable.NewKChart_showHighLowMark, mShowHighLowMark);
            mInfoPaneOnLeft = a.getBoolean(R.styleable.NewKChart_infoPaneOnLeft, mInfoPaneOnLeft);
            mCompactInfoPane = a.getBoolean(R.styleable.NewKChart_compactInfoPane, mCompactInfoPane);
            mSolidIncreasingBar = a.getBoolean(R.styleable.NewKChart_solidIncreasingBar, mSolidIncreasingBar);
            mInteractive = a.getBoolean(R.styleable.NewKChart_interactive, mInteractive);
            mTextSize = a.getDimension(R.styleable.NewKChart_textSize, mTextSize);
            // These widths are read as plain integers and used directly as pixel sizes, unlike
            // textSize and curveLineWidth, which are read as dimensions.
            mBorderWidth = a.getInt(R.styleable.NewKChart_borderWidth, mBorderWidth);
            mAxisWidth = a.getInt(R.styleable.NewKChart_axisWidth, mAxisWidth);
            mGridLineWidth = a.getInt(R.styleable.NewKChart_gridLineWidth, mGridLineWidth);
            mCrossLineWidth = a.getInt(R.styleable.NewKChart_crossLineWidth, mCrossLineWidth);
            mCurveLineWidth = a.getDimension(R.styleable.NewKChart_curveLineWidth, mCurveLineWidth);
            mBorderColor = a.getColor(R.styleable.NewKChart_borderColor, mBorderColor);
            mAxisColor = a.getColor(R.styleable.NewKChart_axisColor, mAxisColor);
            mGridLineColor = a.getColor(R.styleable.NewKChart_gridLineColor, mGridLineColor);
            mCrossLineColor = a.getColor(R.styleable.NewKChart_crossLineColor, mCrossLineColor);
            mIncreasingColor = a.getColor(R.styleable.NewKChart_increasingColor, mIncreasingColor);
            mDecreasingColor = a.getColor(R.styleable.NewKChart_decreasingColor, mDecreasingColor);
            mFlatColor = a.getColor(R.styleable.NewKChart_flatColor, mFlatColor);
            mAxisTextColor = a.getColor(R.styleable.NewKChart_axisTextColor, mAxisTextColor);
            mHighMarkColor = a.getColor(R.styleable.NewKChart_highMarkColor, mHighMarkColor);
            mLowMarkColor = a.getColor(R.styleable.NewKChart_lowMarkColor, mLowMarkColor);
            mAxisPriceTextColor = a.getColor(R.styleable.NewKChart_axisPriceTextColor, mAxisPriceTextColor);
            mCurveLineColor = a.getColor(R.styleable.NewKChart_curveLineColor, mCurveLineColor);
            mInfoLabelTextColor = a.getColor(R.styleable.NewKChart_infoLabelTextColor, mInfoLabelTextColor);
            mInfoTextColor = a.getColor(R.styleable.NewKChart_infoTextColor, mInfoTextColor);

            // The barWidth dimension is rounded up, halved plus one, then clamped to 3..63. The
            // default 15 gives 15 / 2 + 1 = 8, and spacing 1 + 0.5 + (5 * 22) / 60 = 1 + 0.5 + 1 =
            // 2.5, which truncates to 2.
            int initBarWidth = (int) Math.ceil(a.getDimension(R.styleable.NewKChart_barWidth, mCurrentBarWidth));
            int initBarWidthStep = Math.max(MIN_BAR_WIDTH, Math.min(MAX_BAR_WIDTH, initBarWidth / 2 + 1));
            // Spacing grows with bar width (integer step here).
            int initBarSpacing = (int) (MIN_BAR_SPACING + 0.5f + (initBarWidthStep - MIN_BAR_WIDTH) * (MAX_BAR_SPACING - MIN_BAR_SPACING) / (MAX_BAR_WIDTH - MIN_BAR_WIDTH));
            mCurrentBarWidth = initBarWidthStep;
            mCurrentBarSpacing = initBarSpacing;

            mChartType = a.getInt(R.styleable.NewKChart_chartType, mChartType);
            mNumPriceDividers = a.getInt(R.styleable.NewKChart_numPriceDividers, mNumPriceDividers);
            mNumTimeDividers = a.getInt(R.styleable.NewKChart_numTimeDividers, mNumTimeDividers);

            // The default background is replaced only when the attribute gives a drawable.
            Drawable infoDrawable = a.getDrawable(R.styleable.NewKChart_infoOverlayBackground);
            if (infoDrawable != null) {
                mInfoOverlayBackground = infoDrawable;
            }
        } finally {
            // The TypedArray is recycled in finally, so it is returned even if reading an
            // attribute throws.
            a.recycle();
        }

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);

        mBorderPaint = new Paint();
        // Border and axis are painted as filled rectangles, so the stroke width does not matter
        // for them.
        mBorderPaint.setStrokeWidth(0);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.FILL);

        mAxisPaint = new Paint();
        mAxisPaint.setStrokeWidth(0);
        mAxisPaint.setColor(mAxisColor);
        mAxisPaint.setStyle(Paint.Style.FILL);

        mGridLinePaint = new Paint();
        mGridLinePaint.setAntiAlias(true);
        mGridLinePaint.setStrokeWidth(mGridLineWidth);
        mGridLinePaint.setColor(mGridLineColor);

        mCrossLinePaint = new Paint();
        mCrossLinePaint.setAntiAlias(true);
        mCrossLinePaint.setStrokeWidth(mCrossLineWidth);
        mCrossLinePaint.setColor(mCrossLineColor);

        mIncreasingBarPaint = new Paint();
        // Bar paints have anti-aliasing off, so rectangles and one-pixel lines on whole-pixel
        // coordinates are drawn without blending into neighbouring pixels.
        mIncreasingBarPaint.setAntiAlias(false);
        mIncreasingBarPaint.setStrokeWidth(1);
        // Rising candles are either filled in mIncreasingColor or drawn as an outline, and drawBar
        // then paints their interior with mIncreasingBarFillPaint.
        mIncreasingBarPaint.setStyle(mSolidIncreasingBar? Paint.Style.FILL: Paint.Style.STROKE);
        mIncreasingBarPaint.setColor(mIncreasingColor);

        mIncreasingBarFillPaint = new Paint();
        mIncreasingBarFillPaint.setAntiAlias(false);
        mIncreasingBarFillPaint.setStyle(Paint.Style.FILL);
        mIncreasingBarFillPaint.setColor(mIncreasingBarFillColor);

        mDecreasingBarPaint = new Paint();
        mDecreasingBarPaint.setAntiAlias(false);
        mDecreasingBarPaint.setStrokeWidth(1);
        mDecreasingBarPaint.setStyle(Paint.Style.FILL);
        mDecreasingBarPaint.setColor(mDecreasingColor);

        mFlatBarPaint = new Paint();
        mFlatBarPaint.setAntiAlias(false);
        mFlatBarPaint.setStrokeWidth(1);
        mFlatBarPaint.setStyle(Paint.Style.FILL);
        mFlatBarPaint.setColor(mFlatColor);

        mCurveLinePaint = new Paint();
        mCurveLinePaint.setAntiAlias(true);
        mCurveLinePaint.setStrokeWidth(mCurveLineWidth);
        mCurveLinePaint.setStyle(Paint.Style.STROKE);
        mCurveLinePaint.setColor(mCurveLineColor);

        mCurrentPriceLinePaint = new Paint();
        mCurrentPriceLinePaint.setAntiAlias(true);
        mCurrentPriceLinePaint.setStrokeWidth(1);
        mCurrentPriceLinePaint.setColor(0xffffffff);

        // Fills the box behind the current-price label in the info pane, so grid labels underneath
        // are covered.
        mCurrentPriceErasePaint = new Paint();
        mCurrentPriceErasePaint.setAntiAlias(false);
        mCurrentPriceErasePaint.setStyle(Paint.Style.FILL);
        mCurrentPriceErasePaint.setColor(0xffffffff);


        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        // Both detectors are fed every touch event by onTouchEvent. The scale manager reports
        // pinches to mScaleGestureListener.
        mScaleGestureManager = ScaleGestureManager.newInstance(context, mScaleGestureListener);

        mScrollManager = ScrollManager.newInstance(context);

        // In a layout editor preview the view shows 600 random daily bars starting near 163.00,
        // since prices are hundredths.
        if (isInEditMode()) {
            changeTimeCode("D1");
            reloadData(generateRandomGraphData(16300, 600));
        }
    }

    public NewKChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewKChart(Context context) {
        this(context, null, 0);
    }

    /**
     * Builds a random walk: each bar's high is up to 10% above the previous close and its low up
     * to 10% below, with open and close drawn between them. Times start at UTC midnight numData
     * days before today and advance one day per bar.
     */
    private static List<ChartData> generateRandomGraphData(int iniPrice, int numData) {
        List<ChartData> ls = new ArrayList<>();
        Random r = new Random();
        long dt = 24 * 60 * 60 * 1000;
        long t1 = Calendar.getInstance().getTime().getTime();
        t1 = (t1 / dt - numData) * dt;
        int lastPrice = iniPrice;
        for (int i = 0; i < numData; i++) {
            ChartData data;
            int maxPrice, minPrice;
            int firstPrice, closePrice;
            maxPrice = (int) (lastPrice * (1 + 0.1 * r.nextDouble()));
            minPrice = (int) (lastPrice * (1 - 0.1 * r.nextDouble()));

            firstPrice = (int) (minPrice + (maxPrice - minPrice) * r.nextDouble());

            closePrice = (int) (minPrice + (maxPrice - minPrice) * r.nextDouble());
            // A close under 120 hundredths is rejected. The decrement and continue retry the same
            // slot, and lastPrice is left unchanged.
            if (closePrice < 120) {
                i--;
                continue;
            }
            lastPrice = closePrice;
            data = new ChartData();
            data.openPrice = firstPrice;
            data.closePrice = lastPrice;
            data.lowPrice = minPrice;
            data.highPrice = maxPrice;
            data.time = t1;
            ls.add(data);
            t1 += dt;
        }
        return ls;
    }

    public boolean getShowInfoPane() {
        return mShowInfoPane;
    }

    /**
     * Layout-affecting setters act only on a real change and call recalcMetrics, which recomputes
     * the rectangles and rebuilds the view data only when the chart rectangle moved.
     */
    public void setShowInfoPane(boolean showInfoPane) {
        if (mShowInfoPane != showInfoPane) {
            mShowInfoPane = showInfoPane;
            recalcMetrics();
        }
    }

    public boolean getShowTimeLabel() {
        return mShowTimeLabel;
    }

    public void setShowTimeLabel(boolean showTimeLabel) {
        if (mShowTimeLabel != showTimeLabel) {
            mShowTimeLabel = showTimeLabel;
            recalcMetrics();
        }
    }

    public boolean getShowHighLowMark() {
        return mShowHighLowMark;
    }

    public void setShowHighLowMark(boolean showHighLowMark) {
        if (mShowHighLowMark != showHighLowMark) {
            mShowHighLowMark = showHighLowMark;
            recalcMetrics();
            // The marks change the price scale but not the chart area, so the view data is rebuilt
            // here.
            recalcChartViewData();
        }
    }

    public boolean getInfoPaneOnLeft() {
        return mInfoPaneOnLeft;
    }

    public void setInfoPaneOnLeft(boolean infoPaneOnLeft) {
        if (mInfoPaneOnLeft != infoPaneOnLeft) {
            mInfoPaneOnLeft = infoPaneOnLeft;
            recalcMetrics();
        }
    }

    public boolean getCompactInfoPane() {
        return mCompactInfoPane;
    }

    public void setCompactInfoPane(boolean compactInfoPane) {
        if (mCompactInfoPane != compactInfoPane) {
            mCompactInfoPane = compactInfoPane;
            recalcMetrics();
        }
    }

    public boolean getSolidIncreasingBar() {
        return mSolidIncreasingBar;
    }

    /**
     * Only the paint style changes. drawBar reads mSolidIncreasingBar at draw time, so a redraw is
     * enough.
     */
    public void setSolidIncreasingBar(boolean solidIncreasingBar) {
        if (mSolidIncreasingBar != solidIncreasingBar) {
            mSolidIncreasingBar = solidIncreasingBar;
            mIncreasingBarPaint.setStyle(mSolidIncreasingBar? Paint.Style.FILL: Paint.Style.STROKE);
            this.invalidate();
        }
    }

    public boolean getInteractive() {
        return mInteractive;
    }

    /**
     * This flag only gates cross-mode selection in startCrossMode and handleCrossMode. Panning and
     * zooming still work when it is false.
     */
    public void setInteractive(boolean interactive) {
        if (mInteractive != interactive) {
            mInteractive = interactive;
            this.invalidate();
        }
    }

    public float getTextSize() {
        return mTextSize;
    }

    /**
     * Text size feeds both the info pane width and the height of the time-label strip, so the
     * layout must be redone.
     */
    public void setTextSize(float textSize) {
        if (mTextSize != textSize) {
            mTextSize = textSize;
            mTextPaint.setTextSize(mTextSize);
            recalcMetrics();
        }
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (mBorderWidth != borderWidth) {
            mBorderWidth = borderWidth;
            recalcMetrics();
        }
    }

    public int getAxisWidth() {
        return mAxisWidth;
    }

    public void setAxisWidth(int axisWidth) {
        if (mAxisWidth != axisWidth) {
            mAxisWidth = axisWidth;
            recalcMetrics();
        }
    }

    public int getGridLineWidth() {
        return mGridLineWidth;
    }

    /**
     * Paint-only setters just redraw, because grid line positions do not depend on stroke width or
     * colour.
     */
    public void setGridLineWidth(int gridLineWidth) {
        if (mGridLineWidth != gridLineWidth) {
            mGridLineWidth = gridLineWidth;
            mGridLinePaint.setStrokeWidth(mGridLineWidth);
            this.invalidate();
        }
    }

    public int getCrossLineWidth() {
        return mCrossLineWidth;
    }

    public void setCrossLineWidth(int crossLineWidth) {
        if (mCrossLineWidth != crossLineWidth) {
            mCrossLineWidth = crossLineWidth;
            mCrossLinePaint.setStrokeWidth(mCrossLineWidth);
            this.invalidate();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setBorderColor(int borderColor) {
        if (mBorderColor != borderColor) {
            mBorderColor = borderColor;
            mBorderPaint.setColor(mBorderColor);
            this.invalidate();
        }
    }

    public int getAxisColor() {
        return mAxisColor;
    }

    public void setAxisColor(int axisColor) {
        if (mAxisColor != axisColor) {
            mAxisColor = axisColor;
            mAxisPaint.setColor(mAxisColor);
            this.invalidate();
        }
    }

    public int getGridLineColor() {
        return mGridLineColor;
    }

    public void setGridLineColor(int gridLineColor) {
        if (mGridLineColor != gridLineColor) {
            mGridLineColor = gridLineColor;
            mGridLinePaint.setColor(mGridLineColor);
            this.invalidate();
        }
    }

    public int getCrossLineColor() {
        return mCrossLineColor;
    }

    public void setCrossLineColor(int crossLineColor) {
        if (mCrossLineColor != crossLineColor) {
            mCrossLineColor = crossLineColor;
            mCrossLinePaint.setColor(mCrossLineColor);
            this.invalidate();
        }
    }

    public int getIncreasingColor() {
        return mIncreasingColor;
    }

    public void setIncreasingColor(int increasingColor) {
        if (mIncreasingColor != increasingColor) {
            mIncreasingColor = increasingColor;
            mIncreasingBarPaint.setColor(mIncreasingColor);
            this.invalidate();
        }
    }

    public int getDecreasingColor() {
        return mDecreasingColor;
    }

    public void setDecreasingColor(int decreasingColor) {
        if (mDecreasingColor != decreasingColor) {
            mDecreasingColor = decreasingColor;
            mDecreasingBarPaint.setColor(mDecreasingColor);
            this.invalidate();
        }
    }

    public int getFlatColor() {
        return mFlatColor;
    }

    public void setFlatColor(int flatColor) {
        if (mFlatColor != flatColor) {
            mFlatColor = flatColor;
            mFlatBarPaint.setColor(mFlatColor);
            this.invalidate();
        }
    }

    public int getAxisTextColor() {
        return mAxisTextColor;
    }

    /**
     * Text colours are applied to mTextPaint at draw time, so these setters only need to redraw.
     */
    public void setAxisTextColor(int axisTextColor) {
        if (mAxisTextColor != axisTextColor) {
            mAxisTextColor = axisTextColor;
            this.invalidate();
        }
    }

    public int getHighMarkColor() {
        return mHighMarkColor;
    }

    public void setHighMarkColor(int highMarkColor) {
        if (mHighMarkColor != highMarkColor) {
            mHighMarkColor = highMarkColor;
            this.invalidate();
        }
    }

    public int getLowMarkColor() {
        return mLowMarkColor;
    }

    public void setLowMarkColor(int lowMarkColor) {
        if (mLowMarkColor != lowMarkColor) {
            mLowMarkColor = lowMarkColor;
            this.invalidate();
        }
    }

    public int getAxisPriceTextColor() {
        return mAxisPriceTextColor;
    }

    public void setAxisPriceTextColor(int axisPriceTextColor) {
        if (mAxisPriceTextColor != axisPriceTextColor) {
            mAxisPriceTextColor = axisPriceTextColor;
            this.invalidate();
        }
    }

    public int getInfoLabelTextColor() {
        return mInfoLabelTextColor;
    }

    public void setInfoLabelTextColor(int infoLabelTextColor) {
        if (mInfoLabelTextColor != infoLabelTextColor) {
            mInfoLabelTextColor = infoLabelTextColor;
            this.invalidate();
        }
    }

    public int getInfoTextColor() {
        return mInfoTextColor;
    }

    public void setInfoTextColor(int infoTextColor) {
        if (mInfoTextColor != infoTextColor) {
            mInfoTextColor = infoTextColor;
            this.invalidate();
        }
    }

    public Drawable getInfoOverlayBackground() {
        return mInfoOverlayBackground;
    }

    public void setInfoOverlayBackground(Drawable infoOverlayBackground) {
        if (mInfoOverlayBackground != infoOverlayBackground) {
            mInfoOverlayBackground = infoOverlayBackground;
            this.invalidate();
        }
    }

    public float getBarWidth() {
        return mCurrentBarWidth;
    }

    /**
     * Rounds the width up, clamps it to 3..63, derives the spacing, then recomputes the total
     * width and clamps the scroll. For example 10.2 becomes 11 with spacing (int) (1.5 + 8 * 22 /
     * 60.0) = 4, so 100 bars span 100 * 15 - 4 = 1496 px.
     */
    public void setBarWidth(float barWidth) {
        float clampedBarWidth = (float) Math.max(MIN_BAR_WIDTH, Math.min(MAX_BAR_WIDTH, Math.ceil(barWidth)));
        if (mCurrentBarWidth != clampedBarWidth) {
            mCurrentBarWidth = clampedBarWidth;
            mCurrentBarSpacing = (int) (MIN_BAR_SPACING + 0.5f + (mCurrentBarWidth - MIN_BAR_WIDTH) * (MAX_BAR_SPACING - MIN_BAR_SPACING) / (MAX_BAR_WIDTH - MIN_BAR_WIDTH));
            if (mChartDataList != null && mChartDataList.size() > 0) {
                mTotalWidth = mChartDataList.size() * (mCurrentBarWidth + mCurrentBarSpacing) - mCurrentBarSpacing;
            }
            // When all bars fit in the chart, the upper bound is negative, and the outer max pins
            // the scroll to 0.
            mCurrentScrollPos = Math.max(0, Math.min(mCurrentScrollPos, mTotalWidth - mChartRect.width()));
            recalcChartViewData();
            this.invalidate();
        }
    }

    public int getChartType() {
        return mChartType;
    }

    /**
     * View data does not depend on chart type, so a redraw is enough.
     */
    public void setChartType(int chartType) {
        if (mChartType != chartType) {
            mChartType = chartType;
            this.invalidate();
        }
    }

    public int getNumPriceDividers() {
        return mNumPriceDividers;
    }

    /**
     * Grid lines and their labels are computed in recalcChartViewData, so a new count needs a
     * rebuild and not just a redraw.
     */
    public void setNumPriceDividers(int numPriceDividers) {
        if (mNumPriceDividers != numPriceDividers) {
            mNumPriceDividers = numPriceDividers;
            recalcChartViewData();
            this.invalidate();
        }
    }

    public int getNumTimeDividers() {
        return mNumTimeDividers;
    }

    public void setNumTimeDividers(int numTimeDividers) {
        if (mNumTimeDividers != numTimeDividers) {
            mNumTimeDividers = numTimeDividers;
            recalcChartViewData();
            this.invalidate();
        }
    }

    /**
     * Replaces the data and adjusts the scroll position and view data through reloadDataImpl. It
     * is also the path for appending or updating bars in a live list.
     */
    public void reloadData(List<ChartData> ls) {
        mChartDataList = ls;
        reloadDataImpl();
    }

    /**
     * Drops all data. The total width falls to 0, and the view data is rebuilt as empty.
     */
    public void clearData() {
        mChartDataList = null;
        reloadDataImpl();
    }

    /**
     * Matching is case-insensitive, and timeCode must not be null. Repeating the current code does
     * nothing. A recognised new code is stored and clears the data. An unrecognised code sets
     * mPeriod to BAD but leaves the code and the data as they were.
     */
    public void changeTimeCode(String timeCode) {
        if (mTimeCode == null || !mTimeCode.equalsIgnoreCase(timeCode)) {
            if (timeCode.equalsIgnoreCase("D1")) {
                mPeriod = Period.D1;
            } else if (timeCode.equalsIgnoreCase("W1")) {
                mPeriod = Period.W1;
            } else if (timeCode.equalsIgnoreCase("MN")) {
                mPeriod = Period.MN;
            } else if (timeCode.equalsIgnoreCase("M1")) {
                mPeriod = Period.M1;
            } else if (timeCode.equalsIgnoreCase("M5")) {
                mPeriod = Period.M5;
            } else if (timeCode.equalsIgnoreCase("M15")) {
                mPeriod = Period.M15;
            } else if (timeCode.equalsIgnoreCase("M30")) {
                mPeriod = Period.M30;
            } else if (timeCode.equalsIgnoreCase("H1")) {
                mPeriod = Period.H1;
            } else if (timeCode.equalsIgnoreCase("H4")) {
                mPeriod = Period.H4;
            } else {
                mPeriod = Period.BAD;
            }
            if (mPeriod != Period.BAD) {
                mTimeCode = timeCode;
                clearData();
            }
        }
    }

    /**
     * Formats a bar time in GMT: two-digit year, month and day for day-level periods, or hour and
     * minute for intraday ones. It is used for the crosshair pane.
     */
    private String formatTime(long time) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(time);
        String result;
        switch (mPeriod) {
            case D1:
            case W1:
            case MN:
                result = String.format("%ty-%tm-%td", cal, cal, cal);
                break;
            case M1:
            case M5:
            case M15:
            case M30:
            case H1:
            case H4:
                result = String.format("%tH:%tM", cal, cal);
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Shorter GMT form for the time axis: month and day for D1 and W1, year and month for MN, and
     * hour and minute intraday.
     */
    private String formatAxisTime(long time) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(time);
        String result;
        switch (mPeriod) {
            case D1:
            case W1:
                result = String.format("%tm-%td", cal, cal);
                break;
            case MN:
                result = String.format("%ty-%tm", cal, cal);
                break;
            case M1:
            case M5:
            case M15:
            case M30:
            case H1:
            case H4:
                result = String.format("%tH:%tM", cal, cal);
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Converts hundredths to a two-decimal string in the default locale's number format, so 12345
     * becomes 123.45.
     */
    private String formatPrice(int price) {
        return String.format("%.2f", price / 100.0);
    }

    /**
     * Compares the new content width with the old one. A wider chart jumps to the right end only
     * if the newest bar was visible, or if there was no data before and zoom-pan mode is on. A
     * narrower chart re-clamps. An equal width rebuilds only when the newest bar is visible, for
     * example when the last bar's prices changed.
     */
    private void reloadDataImpl() {
        float newTotalWidth = 0;
        if (mChartDataList != null) {
            if (mChartDataList.size() > 0)
                newTotalWidth = mChartDataList.size() * (mCurrentBarWidth + mCurrentBarSpacing) - mCurrentBarSpacing;
            else
                newTotalWidth = 0;
        }
        if (mTotalWidth != newTotalWidth) {
            if (newTotalWidth > mTotalWidth) {
                // A previous width of 0 means the chart was empty, so the first load starts at the
                // right end. Growth while the newest bar was off screen keeps the view still and
                // does not rebuild the view data.
                boolean keepLast = mTotalWidth == 0;
                mTotalWidth = newTotalWidth;
                if (mIsLastDataVisible || (keepLast && mZoomPanMode)) {
                    // Shows the last bar at the right edge. For example, a 300 px chart with 20
                    // bars of pitch 20 has total 395 and scrolls to 95.
                    mCurrentScrollPos = Math.max(0, mTotalWidth - mChartRect.width());
                    recalcChartViewData();
                    this.invalidate();
                }
            } else {
                mTotalWidth = newTotalWidth;
                mCurrentScrollPos = Math.max(0, Math.min(mCurrentScrollPos, mTotalWidth - mChartRect.width()));
                recalcChartViewData();
                this.invalidate();
            }
        } else {
            if (mIsLastDataVisible) {
                recalcChartViewData();
                this.invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalcMetrics();
    }

    /**
     * Every layout request also recomputes the rectangles. onRestoreInstanceState relies on this
     * to apply restored geometry.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        recalcMetrics();
    }

    private void recalcMetrics() {
        recalcViewport();
        this.invalidate();
    }

    /**
     * Derives the three rectangles from the view size, padding, border width, axis width and text
     * metrics. It sets mNoDisplay and stops early whenever an area comes out empty.
     */
    private void recalcViewport() {
        mNoDisplay = false;
        int w = getWidth();
        int h = getHeight();
        w -= getPaddingLeft() + getPaddingRight();
        h -= getPaddingTop() + getPaddingBottom();
        if (w < 0 || h < 0) {
            mNoDisplay = true;
            return;
        }

        // The field is null only if this runs before this class's field initialisers, that is,
        // from within the superclass constructor.
        if (mBorderRect == null) return;

        mBorderRect.left = getPaddingLeft();
        mBorderRect.top = getPaddingTop();
        mBorderRect.right = getWidth() - getPaddingRight();
        mBorderRect.bottom = getHeight() - getPaddingBottom();

        if (mBorderRect.width() <= 0 || mBorderRect.height() <= 0) {
            mNoDisplay = true;
            return;
        }

        // Reserves one text line below the border for time labels. For example font top -14.8,
        // bottom 3.9 and leading 0 give ceil(18.7) = 19 px.
        if (mShowTimeLabel) {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            int th = (int) Math.ceil(Math.abs(fm.top) + Math.abs(fm.bottom) + Math.abs(fm.leading));
            mBorderRect.bottom -= th;
        }
        // The previous chart rectangle is kept to detect whether the plot area actually changed.
        Rect saveChartRect = new Rect(mChartRect);
        if (mShowInfoPane) {
            // Pane width is the measured width of an eight-character time sample, or 1.5 times
            // that when the pane is not compact. For example 60 px becomes 90.
            int paneWidth = (int) Math.ceil(mTextPaint.measureText("14:20:30"));
            if (!mCompactInfoPane) paneWidth = paneWidth * 3 / 2;
            if (mInfoPaneOnLeft) {
                mInfoPaneRect.left = mBorderRect.left + mBorderWidth;
                mInfoPaneRect.right = mInfoPaneRect.left + paneWidth;
                // mAxisWidth pixels are left between pane and chart for the axis strip that
                // drawBorder paints.
                mChartRect.left = mInfoPaneRect.right + mAxisWidth;
                mChartRect.right = mBorderRect.right - mBorderWidth;
            } else {
                mInfoPaneRect.right = mBorderRect.right - mBorderWidth;
                mInfoPaneRect.left = mInfoPaneRect.right - paneWidth;
                mChartRect.left = mBorderRect.left + mBorderWidth;
                mChartRect.right = mInfoPaneRect.left - mAxisWidth;
            }
            mInfoPaneRect.top = mChartRect.top = mBorderRect.top + mBorderWidth;
            mInfoPaneRect.bottom = mChartRect.bottom = mBorderRect.bottom - mBorderWidth;
        } else {
            mChartRect.left = mBorderRect.left + mBorderWidth;
            mChartRect.right = mBorderRect.right - mBorderWidth;
            mChartRect.top = mBorderRect.top + mBorderWidth;
            mChartRect.bottom = mBorderRect.bottom - mBorderWidth;
        }

        if (mChartRect.width() <= 0 || mChartRect.height() <= 0) {
            mNoDisplay = true;
            return;
        }

        // Only a changed plot area can invalidate the scroll clamp and bar positions, so the
        // rebuild is skipped otherwise.
        if (!saveChartRect.equals(mChartRect)) {
            mCurrentScrollPos = Math.max(0, Math.min(mCurrentScrollPos, mTotalWidth - mChartRect.width()));
            recalcChartViewData();
        }
    }

    /**
     * This maps a price in hundredths to a whole-pixel y, using the scale set by
     * recalcChartViewData. The visible high maps to mCalcYTop and the visible low to mCalcYTop +
     * mCalcYHeight. Example: top 100, height 299, base 100, diff 100: price 150 gives 249.5, which
     * rounds to 250. A flat range, diff 0, puts every price on the middle row.
     */
    private float calcY(int price) {
        if (mCalcYDiff == 0) return (int) (0.5f + mCalcYTop + mCalcYHeight / 2f);
        float d = mCalcYTop + mCalcYHeight - (price - mCalcYBase) * mCalcYHeight / mCalcYDiff;
        return (int) (0.5f + d);
    }

    /**
     * Finds the visible index range from scroll position and pitch, and gets the price scale from
     * the highs and lows of the bars whose centres are in view. It then builds a pixel record and
     * bar type per visible bar, plus high/low marks, grid lines and the crosshair.
     */
    private void recalcChartViewData() {
        // All outputs are cleared first, so every early return leaves nothing to draw.
        mChartViewDataList = null;
        mIsLastDataVisible = false;
        mViewHighPriceText = null;
        mViewLowPriceText = null;
        mPriceGridLineList = null;
        mTimeGridLineList = null;

        mCurrentPriceVisible = false;

        if (mChartDataList == null || mChartDataList.size() == 0) {
            return;
        }

        // d1 and d2 are fractional bar indices at the left and right chart edges. For example
        // scroll 95, pitch 20 and width 300 give d1 4.75 and d2 19.75.
        float pitch = mCurrentBarWidth + mCurrentBarSpacing;
        float d1, d2;
        d2 = (mCurrentScrollPos + mChartRect.width()) / pitch;
        if (d2 <= 0) return;
        d1 = mCurrentScrollPos / pitch;

        int startIndex, endIndex;
        float startOffset;
        int markStartIndex, markEndIndex;
        // d1 is negative only for a negative scroll position. Drawing then starts at bar 0,
        // shifted right by that amount.
        if (d1 < 0) {
            startIndex = 0;
            startOffset = -mCurrentScrollPos;
            markStartIndex = startIndex;
        } else {
            startIndex = (int) d1;
            // Continuing the example, bar 4 starts at -(0.75 * 20) = -15 px, so partly left of the
            // chart edge.
            startOffset = -(d1 - startIndex) * pitch;
            markStartIndex = startIndex;
            // A bar whose centre is left of the chart edge is drawn but not used for the high/low
            // range. With width 15 the centre is at -15 + 7 = -8, so bar 4 is skipped and the
            // range starts at bar 5.
            if (startOffset + (mCurrentBarWidth - 1f) / 2f < 0) {
                markStartIndex++;
            }
        }
        // Rounds the right index up to include a partly visible bar, then clamps it to the last
        // record, so 19.75 becomes 20. That right-hand bar always counts toward the range.
        endIndex = (int) d2;
        if (endIndex != d2) endIndex++;
        markEndIndex = endIndex = Math.min(endIndex, mChartDataList.size() - 1);

        float x = mChartRect.left + startOffset;
        List<ChartViewData> ls = new ArrayList<>();
        int highPrice = Integer.MIN_VALUE;
        int lowPrice = Integer.MAX_VALUE;
        int highPriceIndex = -1;
        int lowPriceIndex = -1;

        for (int i = startIndex; i <= endIndex; i++) {
            ChartViewData vd = new ChartViewData();
            ChartData cd = mChartDataList.get(i);

            vd.chartDataIndex = i;
            vd.pickStartX = x;

            if (i >= markStartIndex && i <= markEndIndex) {
                // Using >= for highs makes the last of several equal highs win. Using < for lows
                // makes the first equal low win. The indices point into the new view list.
                if (cd.highPrice >= highPrice) {
                    highPrice = cd.highPrice;
                    highPriceIndex = ls.size();
                }
            }
            if (i >= markStartIndex && i <= markEndIndex) {
                if (cd.lowPrice < lowPrice) {
                    lowPrice = cd.lowPrice;
                    lowPriceIndex = ls.size();
                }
            }
            x += pitch;
            ls.add(vd);
        }
        // Returns with no view list when no bar counted toward the range, for example a single bar
        // whose centre is off the left edge.
        if (ls.size() <= 0 || lowPriceIndex < 0 || highPriceIndex < 0 || mChartRect.width() <= 0 || mChartRect.height() <= 0)
            return;

        mCalcYDiff = ((float) highPrice - lowPrice);
        mCalcYBase = lowPrice;
        // Height minus one maps the visible low onto the last pixel row of the chart instead of
        // one below it.
        mCalcYHeight = mChartRect.height() - 1f;
        mCalcYTop = mChartRect.top;

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float lineHeight = (float) Math.ceil(Math.abs(fm.top) + Math.abs(fm.bottom) + Math.abs(fm.leading));
        // With marks on, one text line is kept free above the high and below the low for the mark
        // text.
        if (mShowHighLowMark) {
            mCalcYHeight -= 2f * lineHeight;
            mCalcYTop += lineHeight;
        }

        // The current price is always the last record's close. Its line is shown only when that
        // close falls inside the visible range, which is common when the right end is on screen.
        ChartData cd = mChartDataList.get(mChartDataList.size() - 1);
        if (cd.closePrice >= lowPrice && cd.closePrice <= highPrice) {
            mCurrentPriceY = calcY(cd.closePrice);
            mCurrentPriceVisible = true;
            mCurrentPriceLabel = String.format("%.2f", cd.closePrice / 100f);
        }

        // Open equal to close gives a White type, open below close a Red type, and open above
        // close a Green type. The suffix is set by which wicks reach past the body. For example
        // open 100, close 120, high 130 and low 100 give RedInvT.
        for (ChartViewData e : ls) {
            cd = mChartDataList.get(e.chartDataIndex);
            if (cd.openPrice == cd.closePrice) {
                e.yOpenPrice = calcY(cd.openPrice);
                e.yClosePrice = e.yOpenPrice;
                if (cd.lowPrice == cd.highPrice) {
                    e.yLowPrice = e.yOpenPrice;
                    e.yHighPrice = e.yLowPrice;
                    e.barType = BarType.WhiteBar;
                } else if (cd.lowPrice == cd.openPrice) {
                    e.yLowPrice = e.yOpenPrice;
                    e.yHighPrice = calcY(cd.highPrice);
                    e.barType = BarType.WhiteInvT;
                } else if (cd.highPrice == cd.openPrice) {
                    e.yHighPrice = e.yOpenPrice;
                    e.yLowPrice = calcY(cd.lowPrice);
                    e.barType = BarType.WhiteT;
                } else {
                    e.yLowPrice = calcY(cd.lowPrice);
                    e.yHighPrice = calcY(cd.highPrice);
                    e.barType = BarType.WhiteCross;
                }
            } else {
                e.yOpenPrice = calcY(cd.openPrice);
                e.yClosePrice = calcY(cd.closePrice);
                if (cd.openPrice < cd.closePrice) {
                    if (cd.highPrice > cd.closePrice) {
                        e.yHighPrice = calcY(cd.highPrice);
                        if (cd.lowPrice < cd.openPrice) {
                            e.yLowPrice = calcY(cd.lowPrice);
                            e.barType = BarType.RedCross;
                        } else {
                            e.yLowPrice = e.yOpenPrice;
                            e.barType = BarType.RedInvT;
                        }
                    } else {
                        e.yHighPrice = e.yClosePrice;
                        if (cd.lowPrice < cd.openPrice) {
                            e.yLowPrice = calcY(cd.lowPrice);
                            e.barType = BarType.RedT;
                        } else {
                            e.yLowPrice = e.yOpenPrice;
                            e.barType = BarType.RedBar;
                        }
                    }
                } else {
                    if (cd.highPrice > cd.openPrice) {
                        e.yHighPrice = calcY(cd.highPrice);
                        if (cd.lowPrice < cd.closePrice) {
                            e.yLowPrice = calcY(cd.lowPrice);
                            e.barType = BarType.GreenCross;
                        } else {
                            e.yLowPrice = e.yClosePrice;
                            e.barType = BarType.GreenInvT;
                        }
                    } else {
                        e.yHighPrice = e.yOpenPrice;
                        if (cd.lowPrice < cd.closePrice) {
                            e.yLowPrice = calcY(cd.lowPrice);
                            e.barType = BarType.GreenT;
                        } else {
                            e.yLowPrice = e.yClosePrice;
                            e.barType = BarType.GreenBar;
                        }
                    }
                }
            }
        }
        mChartViewDataList = ls;

        // Price range covered by the whole chart area, used for the axis labels.
        int adjustedHighPrice = highPrice;
        int adjustedLowPrice = lowPrice;
        // The visible high and low occupy only the inner band. Extending their line to the chart's
        // top and bottom gives the prices at the edges. For example top 0, bottom 300, yHigh 20,
        // yLow 279, high 200 and low 100 give 100 + 100 * 279 / 259 = 207 and 200 - 100 * 280 /
        // 259 = 91.
        if (mShowHighLowMark) {
            mViewHighPriceText = String.format("%.2f", highPrice / 100.0);
            float tw = mTextPaint.measureText(mViewHighPriceText) / 2f;
            ChartViewData vdHigh = ls.get(highPriceIndex);
            ChartViewData vdLow = ls.get(lowPriceIndex);
            // Centres the mark on the bar's centre column, clamped by half the text width so the
            // centred text stays within the chart.
            mViewHighPriceX = Math.max(mChartRect.left + tw,
                    Math.min(vdHigh.pickStartX + (mCurrentBarWidth - 1) / 2f, mChartRect.right - tw));

            mViewLowPriceText = String.format("%.2f", lowPrice / 100.0);
            tw = mTextPaint.measureText(mViewLowPriceText) / 2f;
            mViewLowPriceX = Math.max(mChartRect.left + tw,
                    Math.min(vdLow.pickStartX + (mCurrentBarWidth - 1) / 2f, mChartRect.right - tw));

            adjustedHighPrice = (int) (lowPrice +
                    ((highPrice - lowPrice) * (vdLow.yLowPrice - mChartRect.top) / (vdLow.yLowPrice - vdHigh.yHighPrice)));
            adjustedLowPrice = (int) (highPrice -
                    ((highPrice - lowPrice) * (mChartRect.bottom - vdHigh.yHighPrice) / (vdLow.yLowPrice - vdHigh.yHighPrice)));
        }

        // Lines are spaced height / (n + 1) apart, and each price is interpolated linearly from
        // the edge prices. For example height 300, n = 2 and range 207..91 put the first line at
        // 100 px with price 207 - 116 * 100 / 300 = 168.
        if (mNumPriceDividers > 0) {
            // Half the ascent is added to each baseline so the label sits roughly centred on its
            // line.
            float dy = Math.abs(fm.top) / 2f;
            mPriceGridLineList = new ArrayList<>();
            float divStep = (float) mChartRect.height() / (mNumPriceDividers + 1);
            float y = mChartRect.top + divStep;
            for (int i = 0; i < mNumPriceDividers; i++) {
                PriceGridLine gl = new PriceGridLine();
                gl.y = y;
                int price = (int) (adjustedHighPrice - (adjustedHighPrice - adjustedLowPrice) * (y - mChartRect.top) / mChartRect.height());
                gl.label = String.format("%.2f", price / 100.0);
                gl.yLabel = gl.y + dy;
                mPriceGridLineList.add(gl);
                y += divStep;
            }
        }
        if (mNumTimeDividers > 0 && mChartViewDataList.size() > 0) {
            mTimeGridLineList = new ArrayList<>();
            // Counts how many pitches fit in the chart, spaces the lines evenly and centres the
            // group. For example 300 px at pitch 20 gives 15 bars. With n = 2 the step is (int)
            // (0.5 + 5) + 1 = 6 and the start is (15 - 6) / 2 = 4, so lines fall on visible bars 4
            // and 10.
            int nMaxBars = (int) (0.5 + mChartRect.width() / (mCurrentBarWidth + mCurrentBarSpacing));
            int step = (int) (0.5 + (float) nMaxBars / (mNumTimeDividers + 1));
            step++;
            int index = (nMaxBars - (mNumTimeDividers - 1) * step) / 2;
            for (int i = 0; i < mNumTimeDividers; i++) {
                // Lines whose slot runs past the visible bars are dropped, which happens when the
                // data ends inside the chart.
                if (index < 0 || index >= mChartViewDataList.size()) {
                    break;
                }
                TimeGridLine gl = new TimeGridLine();
                ChartViewData vd = mChartViewDataList.get(index);
                gl.x = vd.pickStartX + (mCurrentBarWidth - 1f) / 2f;
                gl.xLabel = gl.x;
                gl.label = formatAxisTime(mChartDataList.get(vd.chartDataIndex).time);
                mTimeGridLineList.add(gl);
                index += step;
            }
        }

        // Set only after a full rebuild, so an early return leaves it false.
        if (endIndex == mChartDataList.size() - 1) {
            mIsLastDataVisible = true;
        }

        // The crosshair slot index is reapplied to the new view list, so its position and pane
        // values follow scrolling and zooming.
        recalcCrossHair();
    }

    /**
     * Layers are painted in order, so grid lines sit under the bars, and the current-price tag and
     * crosshair pane cover the price labels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mNoDisplay) {
            drawBorder(canvas);
            drawPriceGridLine(canvas);
            drawTimeGridLine(canvas);
            drawChart(canvas);
            drawMark(canvas);
            drawCurrentPrice(canvas);
            drawCross(canvas);
        }
    }

    /**
     * Draws the current-price line across the chart. With the pane shown, it adds a white box
     * centred on that row with black text aligned toward the chart side. The box is clamped to
     * stay inside the pane.
     */
    private void drawCurrentPrice(Canvas canvas) {
        if (mCurrentPriceVisible) {
            canvas.drawLine(mChartRect.left, mCurrentPriceY, mChartRect.right - 1, mCurrentPriceY, mCrossLinePaint);
            if (mShowInfoPane) {
                float y;
                float boxHeight;
                Paint.FontMetrics fm = mTextPaint.getFontMetrics();
                y = mCurrentPriceY;
                boxHeight = Math.abs(fm.bottom) + Math.abs(fm.top);
                y -= boxHeight / 2f;
                if (y < mInfoPaneRect.top) y = mInfoPaneRect.top;
                if (y + boxHeight > mInfoPaneRect.bottom) y = mInfoPaneRect.bottom - boxHeight;

                canvas.drawRect(mInfoPaneRect.left, y, mInfoPaneRect.right, y + boxHeight, mCurrentPriceErasePaint);

                y += Math.abs(fm.top);
                // Both text colour and alignment are set here on the shared paint, because every
                // draw method leaves its own values on mTextPaint.
                mTextPaint.setColor(0xff000000);
                if (mInfoPaneOnLeft) {
                    mTextPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(mCurrentPriceLabel, mInfoPaneRect.right, y, mTextPaint);
                } else {
                    mTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(mCurrentPriceLabel, mInfoPaneRect.left, y, mTextPaint);
                }
            }
        }
    }

    /**
     * The crosshair lines are confined to the chart area. The value pane is clipped to the info
     * pane and drawn over the price labels and current-price tag.
     */
    private void drawCross(Canvas canvas) {
        if (mDrawCrossLine) {
            canvas.drawLine(mChartRect.left, mDrawCrossLineY, mChartRect.right - 1, mDrawCrossLineY, mCrossLinePaint);
            canvas.drawLine(mDrawCrossLineX, mChartRect.top, mDrawCrossLineX, mChartRect.bottom - 1, mCrossLinePaint);

            if (mShowInfoPane) {
                canvas.save();
                canvas.clipRect(mInfoPaneRect);
                drawInfo(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Each of five entries takes two text lines: a left-aligned label from resources, then its
     * value right-aligned on the line below. The label column and the value column are laid out in
     * two passes over the same rows.
     */
    private void drawInfo(Canvas canvas) {
        Resources res = getResources();
        Rect r = mInfoPaneRect;

        if (mInfoOverlayBackground != null) {
            mInfoOverlayBackground.setBounds(r);
            mInfoOverlayBackground.draw(canvas);
        }

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float y, lineHeight, entryHeight, baselineOffset;
        // One text line is |top| + |bottom| + |leading|, and an entry is two lines. Baselines
        // start |top| + |leading| below the pane top.
        lineHeight = Math.abs(fm.bottom) + Math.abs(fm.top) + Math.abs(fm.leading);
        entryHeight = 2f * lineHeight;
        baselineOffset = Math.abs(fm.top) + Math.abs(fm.leading);
        y = r.top + baselineOffset;
        mTextPaint.setColor(mInfoLabelTextColor);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(res.getText(R.string.nkc_label_time).toString(), r.left, y, mTextPaint);
        y += entryHeight;
        canvas.drawText(res.getText(R.string.nkc_open_price).toString(), r.left, y, mTextPaint);
        y += entryHeight;
        canvas.drawText(res.getText(R.string.nkc_high_price).toString(), r.left, y, mTextPaint);
        y += entryHeight;
        canvas.drawText(res.getText(R.string.nkc_low_price).toString(), r.left, y, mTextPaint);
        y += entryHeight;
        canvas.drawText(res.getText(R.string.nkc_close_price).toString(), r.left, y, mTextPaint);

        y = r.top + baselineOffset + lineHeight;
        mTextPaint.setColor(mInfoTextColor);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        if (mOverlayTime != null) {
            mTextPaint.setColor(mInfoTextColor);
            canvas.drawText(mOverlayTime, r.right, y, mTextPaint);
        }
        y += entryHeight;
        if (mOverlayOpenPrice != null) {
            canvas.drawText(mOverlayOpenPrice, r.right, y, mTextPaint);
        }
        y += entryHeight;
        if (mOverlayHighPrice != null) {
            canvas.drawText(mOverlayHighPrice, r.right, y, mTextPaint);
        }
        y += entryHeight;
        if (mOverlayLowPrice != null) {
            canvas.drawText(mOverlayLowPrice, r.right, y, mTextPaint);
        }
        y += entryHeight;
        if (mOverlayClosePrice != null) {
            canvas.drawText(mOverlayClosePrice, r.right, y, mTextPaint);
        }
    }

    /**
     * Lines cross the whole chart width. With the pane shown, labels are drawn in it aligned
     * against the chart side.
     */
    private void drawPriceGridLine(Canvas canvas) {
        if (mPriceGridLineList != null) {
            for (PriceGridLine e : mPriceGridLineList) {
                canvas.drawLine(mChartRect.left, e.y, mChartRect.right - 1, e.y, mGridLinePaint);
                if (mShowInfoPane && e.label != null) {
                    mTextPaint.setColor(mAxisPriceTextColor);
                    if (mInfoPaneOnLeft) {
                        mTextPaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(e.label, mInfoPaneRect.right, e.yLabel, mTextPaint);
                    } else {
                        mTextPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(e.label, mInfoPaneRect.left, e.yLabel, mTextPaint);
                    }
                }
            }
        }
    }

    /**
     * Lines run the full inner height of the border, and labels are centred under each line in the
     * strip reserved below mBorderRect. Lines are drawn even when the labels are hidden.
     */
    private void drawTimeGridLine(Canvas canvas) {
        if (mTimeGridLineList != null) {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float ascent = Math.abs(fm.top);
            mTextPaint.setColor(mAxisTextColor);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (TimeGridLine e : mTimeGridLineList) {
                canvas.drawLine(e.x, mBorderRect.top + mBorderWidth,
                        e.x, mBorderRect.bottom - mBorderWidth, mGridLinePaint);

                if (mShowTimeLabel && e.label != null) {
                    canvas.drawText(e.label, e.xLabel, mBorderRect.bottom + ascent, mTextPaint);
                }
            }
        }
    }

    /**
     * Paints the left and right strips at full height, then the top and bottom strips between them
     * so corners are not painted twice. It then paints the axis strip between pane and chart.
     * Nothing is drawn when the border width is 0.
     */
    private void drawBorder(Canvas canvas) {
        if (mBorderWidth > 0) {
            Rect r = new Rect(mBorderRect.left, mBorderRect.top,
                    mBorderRect.left + mBorderWidth, mBorderRect.bottom);
            canvas.drawRect(r, mBorderPaint);
            r.left = mBorderRect.right - mBorderWidth;
            r.right = r.left + mBorderWidth;
            canvas.drawRect(r, mBorderPaint);
            r.top = mBorderRect.top;
            r.bottom = r.top + mBorderWidth;
            r.left = mBorderRect.left + mBorderWidth;
            r.right = mBorderRect.right - mBorderWidth;
            canvas.drawRect(r, mBorderPaint);
            r.top = mBorderRect.bottom - mBorderWidth;
            r.bottom = r.top + mBorderWidth;
            canvas.drawRect(r, mBorderPaint);

            if (mShowInfoPane && mAxisWidth > 0) {
                if (mInfoPaneOnLeft) {
                    r.left = mInfoPaneRect.right;
                } else {
                    r.left = mChartRect.right;
                }
                r.right = r.left + mAxisWidth;
                r.top = mBorderRect.top + mBorderWidth;
                r.bottom = mBorderRect.bottom - mBorderWidth;
                canvas.drawRect(r, mAxisPaint);
            }
        }
    }

    /**
     * The high text is drawn in the free line above the plotted range and the low text in the line
     * below it. Both are centred on the x values clamped in recalcChartViewData.
     */
    private void drawMark(Canvas canvas) {
        if (mShowHighLowMark && mViewHighPriceText != null && mViewLowPriceText != null) {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(mHighMarkColor);
            canvas.drawText(mViewHighPriceText, mViewHighPriceX,
                    mChartRect.top + Math.abs(fm.top) + Math.abs(fm.leading), mTextPaint);
            mTextPaint.setColor(mLowMarkColor);
            canvas.drawText(mViewLowPriceText, mViewLowPriceX,
                    mChartRect.bottom - Math.abs(fm.bottom), mTextPaint);
        }
    }

    /**
     * Clipping to the chart rectangle cuts off the partly visible bars at both edges. The line
     * type joins consecutive closes at each bar's horizontal middle.
     */
    private void drawChart(Canvas canvas) {
        if (mChartViewDataList != null) {
            canvas.save();
            canvas.clipRect(mChartRect);
            switch (mChartType) {
                case 0:
                    for (ChartViewData e : mChartViewDataList) {
                        drawBar(canvas, e);
                    }
                    break;
                case 1:
                    for (ChartViewData e : mChartViewDataList) {
                        drawOHLC(canvas, e);
                    }
                    break;
                case 2:
                    if (mChartViewDataList.size() > 0) {
                        float dx = mCurrentBarWidth / 2f;
                        ChartViewData prev = mChartViewDataList.get(0);
                        for (int i = 1; i < mChartViewDataList.size(); i++) {
                            ChartViewData d = mChartViewDataList.get(i);
                            canvas.drawLine(prev.pickStartX + dx, prev.yClosePrice,
                                    d.pickStartX + dx, d.yClosePrice, mCurveLinePaint);
                            prev = d;
                        }
                    }
                    break;
                default:
                    break;
            }
            canvas.restore();
        }
    }

    /**
     * Draws tick bars: a vertical high-to-low line at the bar centre, an open tick to the left and
     * a close tick to the right. Flat types draw a full-width line at the open instead, and
     * WhiteBar is only that line.
     */
    private void drawOHLC(Canvas canvas, ChartViewData vd) {
        float x1, x2, xc;
        x1 = vd.pickStartX;
        x2 = x1 + mCurrentBarWidth;
        xc = x1 + (mCurrentBarWidth - 1f) / 2f;

        switch (vd.barType) {
            case WhiteBar:
                canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mFlatBarPaint);
                break;
            case RedBar:
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mIncreasingBarPaint);
                canvas.drawLine(x1, vd.yOpenPrice, xc, vd.yOpenPrice, mIncreasingBarPaint);
                canvas.drawLine(xc, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                break;
            case GreenBar:
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mDecreasingBarPaint);
                canvas.drawLine(x1, vd.yOpenPrice, xc, vd.yOpenPrice, mDecreasingBarPaint);
                canvas.drawLine(xc, vd.yClosePrice, x2 - 1, vd.yClosePrice, mDecreasingBarPaint);
                break;
            case WhiteCross:
                canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mFlatBarPaint);
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mFlatBarPaint);
                break;
            case GreenCross:
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mDecreasingBarPaint);
                canvas.drawLine(x1, vd.yOpenPrice, xc, vd.yOpenPrice, mDecreasingBarPaint);
                canvas.drawLine(xc, vd.yClosePrice, x2 - 1, vd.yClosePrice, mDecreasingBarPaint);
                break;
            case RedCross:
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mIncreasingBarPaint);
                canvas.drawLine(x1, vd.yOpenPrice, xc, vd.yOpenPrice, mIncreasingBarPaint);
                canvas.drawLine(xc, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                break;
            case WhiteInvT:
                canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mFlatBarPaint);
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mFlatBarPaint);
                break;
            case WhiteT:
                canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mFlatBarPaint);
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mFlatBarPaint);
                break;
            case GreenInvT:
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mDecreasingBarPaint);
                canvas.drawLine(x1, vd.yOpenPrice, xc, vd.yOpenPrice, mDecreasingBarPaint);
                canvas.drawLine(xc, vd.yClosePrice, x2 - 1, vd.yClosePrice, mDecreasingBarPaint);
                break;
            case GreenT:
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mDecreasingBarPaint);
                canvas.drawLine(x1, vd.yOpenPrice, xc, vd.yOpenPrice, mDecreasingBarPaint);
                canvas.drawLine(xc, vd.yClosePrice, x2 - 1, vd.yClosePrice, mDecreasingBarPaint);
                break;
            case RedInvT:
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mIncreasingBarPaint);
                canvas.drawLine(x1, vd.yOpenPrice, xc, vd.yOpenPrice, mIncreasingBarPaint);
                canvas.drawLine(xc, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                break;
            case RedT:
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mIncreasingBarPaint);
                canvas.drawLine(x1, vd.yOpenPrice, xc, vd.yOpenPrice, mIncreasingBarPaint);
                canvas.drawLine(xc, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                break;
        }
    }

    /**
     * Draws candles: a body from open to close plus wick lines at the centre. When open and close
     * map to the same row, a one-pixel line is drawn instead of an empty rectangle. Falling bodies
     * are always filled, and rising ones follow mSolidIncreasingBar.
     */
    private void drawBar(Canvas canvas, ChartViewData vd) {
        float x1, x2, xc;
        x1 = vd.pickStartX;
        x2 = x1 + mCurrentBarWidth;
        xc = x1 + (mCurrentBarWidth - 1f) / 2f;

        switch (vd.barType) {
            case WhiteBar:
                canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mFlatBarPaint);
                break;
            case RedBar:
                if (mSolidIncreasingBar) {
                    if (vd.yOpenPrice != vd.yClosePrice) {
                        canvas.drawRect(x1, vd.yClosePrice, x2, vd.yOpenPrice, mIncreasingBarPaint);
                    } else {
                        canvas.drawLine(x1, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                    }
                } else {
                    // A hollow body is first filled with the interior colour, then outlined, with
                    // the stroke rectangle one pixel smaller on the right and bottom so it stays
                    // inside the filled area.
                    canvas.drawRect(x1, vd.yClosePrice, x2, vd.yOpenPrice, mIncreasingBarFillPaint);
                    canvas.drawLine(x1, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                    canvas.drawRect(x1, vd.yClosePrice, x2 - 1, vd.yOpenPrice - 1, mIncreasingBarPaint);
                }
                break;
            case GreenBar:
                if (vd.yOpenPrice != vd.yClosePrice) {
                    canvas.drawRect(x1, vd.yOpenPrice, x2, vd.yClosePrice, mDecreasingBarPaint);
                } else {
                    canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mDecreasingBarPaint);
                }
                break;
            case WhiteCross:
                canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mFlatBarPaint);
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mFlatBarPaint);
                break;
            case GreenCross:
                if (vd.yOpenPrice != vd.yClosePrice) {
                    canvas.drawRect(x1, vd.yOpenPrice, x2, vd.yClosePrice, mDecreasingBarPaint);
                } else {
                    canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mDecreasingBarPaint);
                }
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mDecreasingBarPaint);
                break;
            case RedCross:
                if (mSolidIncreasingBar) {
                    if (vd.yOpenPrice != vd.yClosePrice) {
                        canvas.drawRect(x1, vd.yClosePrice, x2, vd.yOpenPrice, mIncreasingBarPaint);
                    } else {
                        canvas.drawLine(x1, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                    }
                    canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mIncreasingBarPaint);
                } else {
                    canvas.drawRect(x1, vd.yClosePrice, x2, vd.yOpenPrice, mIncreasingBarFillPaint);
                    canvas.drawLine(x1, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                    canvas.drawRect(x1, vd.yClosePrice, x2 - 1, vd.yOpenPrice - 1, mIncreasingBarPaint);
                    // In a hollow candle the wick is drawn in two parts, open down to low and high
                    // down to close, so it does not cross the empty body.
                    canvas.drawLine(xc, vd.yOpenPrice, xc, vd.yLowPrice - 1, mIncreasingBarPaint);
                    canvas.drawLine(xc, vd.yHighPrice, xc, vd.yClosePrice - 1, mIncreasingBarPaint);
                }
                break;
            case WhiteInvT:
                canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mFlatBarPaint);
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mFlatBarPaint);
                break;
            case WhiteT:
                canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mFlatBarPaint);
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mFlatBarPaint);
                break;
            case GreenInvT:
                if (vd.yOpenPrice != vd.yClosePrice) {
                    canvas.drawRect(x1, vd.yOpenPrice, x2, vd.yClosePrice, mDecreasingBarPaint);
                } else {
                    canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mDecreasingBarPaint);
                }
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mDecreasingBarPaint);
                break;
            case GreenT:
                if (vd.yOpenPrice != vd.yClosePrice) {
                    canvas.drawRect(x1, vd.yOpenPrice, x2, vd.yClosePrice, mDecreasingBarPaint);
                } else {
                    canvas.drawLine(x1, vd.yOpenPrice, x2 - 1, vd.yOpenPrice, mDecreasingBarPaint);
                }
                canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mDecreasingBarPaint);
                break;
            case RedInvT:
                if (mSolidIncreasingBar) {
                    if (vd.yOpenPrice != vd.yClosePrice) {
                        canvas.drawRect(x1, vd.yClosePrice, x2, vd.yOpenPrice, mIncreasingBarPaint);
                    } else {
                        canvas.drawLine(x1, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                    }
                    canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mIncreasingBarPaint);
                } else {
                    canvas.drawRect(x1, vd.yClosePrice, x2, vd.yOpenPrice, mIncreasingBarFillPaint);
                    canvas.drawLine(x1, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                    canvas.drawRect(x1, vd.yClosePrice, x2 - 1, vd.yOpenPrice - 1, mIncreasingBarPaint);
                    // Only an upper wick is drawn here, because the low equals the open.
                    canvas.drawLine(xc, vd.yHighPrice, xc, vd.yClosePrice - 1, mIncreasingBarPaint);
                }
                break;
            case RedT:
                if (mSolidIncreasingBar) {
                    if (vd.yOpenPrice != vd.yClosePrice) {
                        canvas.drawRect(x1, vd.yClosePrice, x2, vd.yOpenPrice, mIncreasingBarPaint);
                    } else {
                        canvas.drawLine(x1, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                    }
                    canvas.drawLine(xc, vd.yHighPrice, xc, vd.yLowPrice - 1, mIncreasingBarPaint);
                } else {
                    canvas.drawRect(x1, vd.yClosePrice, x2, vd.yOpenPrice, mIncreasingBarFillPaint);
                    canvas.drawLine(x1, vd.yClosePrice, x2 - 1, vd.yClosePrice, mIncreasingBarPaint);
                    canvas.drawRect(x1, vd.yClosePrice, x2 - 1, vd.yOpenPrice - 1, mIncreasingBarPaint);
                    // Only a lower wick is drawn here, because the high equals the close.
                    canvas.drawLine(xc, vd.yOpenPrice, xc, vd.yLowPrice - 1, mIncreasingBarPaint);
                }
                break;
        }
    }

    /**
     * In cross mode, down and move events pick the bar under the finger, and a lift schedules the
     * return to zoom-pan mode. The event is then passed to both detectors in either mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touchHandled = false;

        if (!mZoomPanMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handleCrossMode(event);
                    break;
                case MotionEvent.ACTION_UP:
                    // The timeout posted here is removed again by handleCrossMode on the next down
                    // or move, so touching again keeps cross mode alive.
                    postDelayed(mLeaveCrossModeAction, CROSS_MODE_TIMEOUT);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleCrossMode(event);
                    break;
            }
        }
        try {
            // The non-short-circuit | lets the scale detector see every event, also those the
            // gesture detector consumes, so that a pinch is followed.
            if (mGestureDetector.onTouchEvent(event) | mScaleGestureManager.onTouchEvent(event)
                    || super.onTouchEvent(event)) {
                touchHandled = true;
            }
        } catch (IllegalArgumentException unused) {
            // The gesture detectors may throw on inconsistent pointer data; the event is dropped.
        }
        return touchHandled;
    }

    /**
     * Runs each animation frame while the fling scroller is active. The base plus offset is
     * clamped to the content range, and the view data is rebuilt only when the position moved. The
     * posted frame both redraws and continues the fling.
     */
    @Override
    public void computeScroll() {
        if (mScrollManager.computeScrollOffset()) {
            float newScrollPos = Math.max(0, Math.min(mFlingStartScrollPos + mScrollManager.getCurrX(), mTotalWidth - mChartRect.width()));
            if (mCurrentScrollPos != newScrollPos) {
                mCurrentScrollPos = newScrollPos;
                recalcChartViewData();
            }
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public boolean isInZoomPanMode() {
        return mZoomPanMode;
    }

    /**
     * Clearing the crosshair index makes recalcCrossHair hide the crosshair. The pane values keep
     * their last text.
     */
    public void enterZoomPanMode() {
        if (!mZoomPanMode) {
            mScrollManager.forceFinished(true);

            mZoomPanMode = true;
            mCrossModeChartViewDataIndex = -1;
            recalcCrossHair();
            this.invalidate();
        }
    }

    /**
     * Leaves the crosshair index as it is. Entered this way, no bar is picked and no timeout is
     * posted until the user touches the chart.
     */
    public void enterCrossMode() {
        if (mZoomPanMode) {
            mScrollManager.forceFinished(true);

            mZoomPanMode = false;
            this.invalidate();
        }
    }

    public void switchTouchMode() {
        if (isInZoomPanMode()) {
            enterCrossMode();
        } else {
            enterZoomPanMode();
        }
    }

    /**
     * A tap must land inside the chart. The bar picked is the one whose pitch slot, body plus
     * following gap, contains x, skipping a bar whose body lies entirely left of the chart. On
     * success the timeout is restarted, and true is returned so the tap counts as handled.
     */
    private boolean startCrossMode(MotionEvent e) {
        if (mInteractive) {
            float x = e.getX();
            float y = e.getY();
            if (mChartViewDataList == null || mChartViewDataList.size() <= 0
                    || x < mChartRect.left || x >= mChartRect.right || y < mChartRect.top || y >= mChartRect.bottom) {
                return false;
            }
            for (int i = 0; i < mChartViewDataList.size(); i++) {
                ChartViewData vd = mChartViewDataList.get(i);
                if (x >= vd.pickStartX && x < (vd.pickStartX + mCurrentBarWidth + mCurrentBarSpacing)) {
                    if ((vd.pickStartX + mCurrentBarWidth) > mChartRect.left) {
                        mCrossModeChartViewDataIndex = i;
                        recalcCrossHair();
                        enterCrossMode();
                        removeCallbacks(mLeaveCrossModeAction);
                        postDelayed(mLeaveCrossModeAction, CROSS_MODE_TIMEOUT);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only x is used. Clamping it into the chart makes a drag past either side select the edge
     * bar. The crosshair's y always comes from the bar's close, not from the finger.
     */
    private void handleCrossMode(MotionEvent e) {
        if (mInteractive) {
            removeCallbacks(mLeaveCrossModeAction);
            float x = e.getX();
            if (mChartViewDataList == null || mChartViewDataList.size() <= 0) {
                return;
            }
            x = Math.max(mChartRect.left, Math.min(mChartRect.right - 1, x));
            for (int i = 0; i < mChartViewDataList.size(); i++) {
                ChartViewData vd = mChartViewDataList.get(i);
                if (x >= vd.pickStartX && x < (vd.pickStartX + mCurrentBarWidth + mCurrentBarSpacing)) {
                    if ((vd.pickStartX + mCurrentBarWidth) > mChartRect.left) {
                        mCrossModeChartViewDataIndex = i;
                        recalcCrossHair();
                        this.invalidate();
                    }
                }

            }
        }
    }

    /**
     * Places the crosshair at the picked bar's centre, clamped into the chart, at the row of its
     * close, and formats the five pane values. Any index that is out of range hides it.
     */
    private void recalcCrossHair() {
        mDrawCrossLine = false;
        if (mChartDataList == null || mCrossModeChartViewDataIndex < 0 || mChartViewDataList == null || mCrossModeChartViewDataIndex >= mChartViewDataList.size()) {
            return;
        }
        ChartViewData vd = mChartViewDataList.get(mCrossModeChartViewDataIndex);
        if (vd.chartDataIndex < 0 || vd.chartDataIndex >= mChartDataList.size()) {
            return;
        }
        ChartData d = mChartDataList.get(vd.chartDataIndex);
        mDrawCrossLine = true;
        mDrawCrossLineX = Math.max(mChartRect.left, Math.min(mChartRect.right - 1,
                vd.pickStartX + (mCurrentBarWidth - 1f) / 2f));
        mDrawCrossLineY = vd.yClosePrice;
        mOverlayTime = formatTime(d.time);
        mOverlayOpenPrice = formatPrice(d.openPrice);
        mOverlayHighPrice = formatPrice(d.highPrice);
        mOverlayLowPrice = formatPrice(d.lowPrice);
        mOverlayClosePrice = formatPrice(d.closePrice);
    }

    /**
     * Horizontal finger span and focus x at the last accepted zoom step. Each onScale ratio is
     * measured against these.
     */
    private float mLastSpan;
    private float mLastScalePos;

    /**
     * Anchors the pinch on the bar under the focus, storing its data index and the focus offset as
     * a fraction of the pitch. For example focus 170, bar start 165 and pitch 20 give 0.25. A
     * focus in the gap after the last visible bar does not start scaling, but still returns true.
     */
    private boolean startScale(ScaleGestureManager manager) {
        if (mChartViewDataList == null) return false;
        float x = manager.getFocusX();
        if (x < mChartRect.left || x >= mChartRect.right) return false;
        ChartViewData pickedItem = null;
        float w = mCurrentBarWidth + mCurrentBarSpacing;
        for (ChartViewData e : mChartViewDataList) {
            if (x >= e.pickStartX && x < (e.pickStartX + w)) {
                pickedItem = e;
                break;
            }
        }
        if (pickedItem == null) return false;
        ChartViewData lastItem = mChartViewDataList.get(mChartViewDataList.size() - 1);
        if (pickedItem != lastItem || x < pickedItem.pickStartX + mCurrentBarWidth) {
            mScaling = true;
            mLastSpan = manager.getCurrentSpanX();
            mLastScalePos = x;
            mPickedChartDataIndex = pickedItem.chartDataIndex;
            mPickedChartDataPercent = (x - pickedItem.pickStartX) / w;
            return true;
        }
        return true;
    }

    /**
     * A ratio above 1 widens the bars and a ratio below 1 narrows them, one step per event
     * whatever the ratio's size. The reference span is reset only when a step was applied.
     */
    private boolean handleScale(ScaleGestureManager manager) {
        if (mScaling) {
            float x = manager.getFocusX();
            float span = manager.getCurrentSpanX();
            if (doScale(x, span / mLastSpan)) {
                mLastSpan = span;
                mLastScalePos = x;
                return true;
            }
        }
        return false;
    }

    /**
     * Applies one final step with the last span, then clears mScaling so drags pan again.
     */
    private void endScale(ScaleGestureManager manager) {
        if (mScaling) {
            float x = manager.getFocusX();
            float span = manager.getCurrentSpanX();
            doScale(x, span / mLastSpan);
            mScaling = false;
        }
    }

    /**
     * Steps the width by 2 px toward the pinch direction, derives the spacing, and moves the
     * scroll so the anchored point stays under x: (pitch) * (index + fraction) - (x - chart left).
     * For example pitch 22, index 40, fraction 0.25 and x 150 px into the chart give 885.5 - 150 =
     * 735.5.
     */
    private boolean doScale(float x, float ratio) {
        if (x < mChartRect.left || x >= mChartRect.right) return false;
        float newBarWidth = mCurrentBarWidth;
        float newBarSpacing = mCurrentBarSpacing;
        if (ratio != 1f) {
            int dw = (ratio > 1f) ? 2 : -2;
            newBarWidth = Math.max(MIN_BAR_WIDTH, Math.min(MAX_BAR_WIDTH, mCurrentBarWidth + dw));
            newBarSpacing = (int) (MIN_BAR_SPACING + 0.5f + (newBarWidth - MIN_BAR_WIDTH) * (MAX_BAR_SPACING - MIN_BAR_SPACING) / (MAX_BAR_WIDTH - MIN_BAR_WIDTH));
        }
        // At a width limit a moving focus still pans the chart. With neither width nor focus
        // changed, the call does nothing and returns false.
        if (x != mLastScalePos || newBarWidth != mCurrentBarWidth || newBarSpacing != mCurrentBarSpacing) {
            if (mChartDataList != null && mChartDataList.size() > 0 && mPickedChartDataIndex >= 0 && mPickedChartDataIndex < mChartDataList.size()) {
                float newTotalWidth = mChartDataList.size() * (newBarWidth + newBarSpacing) - newBarSpacing;
                float newScrollPos = (newBarWidth + newBarSpacing) * (mPickedChartDataIndex + mPickedChartDataPercent) - (x - mChartRect.left);
                newScrollPos = Math.max(0, Math.min(newScrollPos, newTotalWidth - mChartRect.width()));
                mCurrentScrollPos = newScrollPos;
                mTotalWidth = newTotalWidth;
                mCurrentBarWidth = newBarWidth;
                mCurrentBarSpacing = newBarSpacing;
                recalcChartViewData();
                this.invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a pixel offset to the scroll position, clamps it to the content range, and rebuilds and
     * redraws only when the position actually changed. It returns whether anything moved.
     */
    private boolean scrollOffset(float offset) {
        float newScrollPos = Math.max(0, Math.min(mCurrentScrollPos + offset, mTotalWidth - mChartRect.width()));
        if (mCurrentScrollPos != newScrollPos) {
            mCurrentScrollPos = newScrollPos;
            recalcChartViewData();
            this.invalidate();
            return true;
        }
        return false;
    }

    /**
     * Restores bar width and spacing and clamps the saved scroll against the data and chart
     * rectangle present now. With no data both are reset to 0. requestLayout, overridden above,
     * then runs recalcMetrics.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        MyState ss = (MyState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mCurrentBarWidth = ss.mBarWidth;
        mCurrentBarSpacing = ss.mBarSpacing;
        if (mChartDataList != null && mChartDataList.size() > 0) {
            mTotalWidth = mChartDataList.size() * (mCurrentBarWidth + mCurrentBarSpacing) - mCurrentBarSpacing;
            mCurrentScrollPos = Math.max(0, Math.min(ss.mScrollPos, mTotalWidth - mChartRect.width()));
        } else {
            mTotalWidth = 0;
            mCurrentScrollPos = 0;
        }
        this.requestLayout();
    }

    /**
     * Saves only the scroll position and bar geometry. The chart data is not part of the saved
     * state and has to be loaded again with reloadData.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        return new MyState(super.onSaveInstanceState(), mCurrentScrollPos, mCurrentBarWidth, mCurrentBarSpacing);
    }

    /**
     * Vertical grid line at a bar centre, with its label centred on the same x.
     */
    private static class TimeGridLine {
        float x;
        float xLabel;
        String label;
    }

    /**
     * Horizontal grid line row plus the label baseline, shifted by half the ascent.
     */
    private static class PriceGridLine {
        float y;
        float yLabel;
        String label;
    }

    /**
     * Pixel record for one visible bar. pickStartX is the body's left edge, and hit tests use a
     * slot of one pitch starting there. The y values are whole rows from calcY, with smaller y
     * meaning higher price.
     */
    private static class ChartViewData {
        int chartDataIndex;
        float pickStartX;
        float yHighPrice;
        float yLowPrice;
        float yOpenPrice;
        float yClosePrice;
        BarType barType;
    }

    /**
     * The prefix gives direction: Red when close is above open, Green when below, White when
     * equal. The suffix gives wicks past the body: Bar for none, T for only a lower wick, InvT for
     * only an upper wick, Cross for both.
     */
    private enum BarType {
        WhiteBar, WhiteCross, WhiteInvT, WhiteT,
        RedBar, RedT, RedInvT, RedCross,
        GreenBar, GreenT, GreenInvT, GreenCross,
    }

    /**
     * Saved view state. The field order in writeToParcel must match the order read by the Parcel
     * constructor.
     */
    public static class MyState extends BaseSavedState {

        private final float mScrollPos;
        private final float mBarWidth;
        private final float mBarSpacing;

        public MyState(Parcelable superState, float scrollPos, float barWidth, float barSpacing) {
            super(superState);
            mScrollPos = scrollPos;
            mBarWidth = barWidth;
            mBarSpacing = barSpacing;
        }

        private MyState(Parcel in) {
            super(in);
            mScrollPos = in.readFloat();
            mBarWidth = in.readFloat();
            mBarSpacing = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(mScrollPos);
            out.writeFloat(mBarWidth);
            out.writeFloat(mBarSpacing);
        }

        /**
         * Creator the Parcelable machinery uses to rebuild MyState through the Parcel constructor.
         */
        public static final Parcelable.Creator<MyState> CREATOR = new Parcelable.Creator<MyState>() {
            @Override
            public MyState createFromParcel(Parcel in) {
                return new MyState(in);
            }

            @Override
            public MyState[] newArray(int size) {
                return new MyState[size];
            }
        };
    }

    /**
     * One bar. Prices are whole hundredths and time is epoch milliseconds, shown in GMT. Bar
     * typing assumes low <= open and close <= high.
     */
    public static class ChartData {
        public int openPrice;
        public int closePrice;
        public int lowPrice;
        public int highPrice;
        public long time;
    }

    /**
     * BAD means no recognised time code has been applied. With BAD, time labels are empty.
     */
    enum Period {
        BAD, D1, W1, MN, M1, M5, M15, M30, H1, H4,
    }
}
