/*
 * Draws a one-session price chart inside a View: a line for the last price and an optional
 * average-price line, scaled around a middle reference line at the start price, with an optional
 * volume bar chart under it, quarter-time grid lines and a border. loadFullData stores the points
 * and session times. onSizeChanged lays out the border, price and volume rectangles through
 * recomputeBounds, then recomputeDrawData turns each GraphData into pixel positions held in cache
 * lists that onDraw only reads. Bounds must exist before draw data is built, because
 * recomputeDrawData leaves the caches empty while the price rectangle has no width. The colour
 * setters rebuild every Paint through reinitPaints.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xm.gt6trade.R;

import java.util.ArrayList;
import java.util.List;

public class DailyChart extends View
{
    /*
     * Public nested classes
     */
    public static class GraphData
    {
        /**
         * Milliseconds; only the time of day (the value modulo one day) is used to place the point
         * on the minute axis.
         */
        public long mTime;
        public int mLastPrice;
        public int mHighPrice;
        public int mLowPrice;
        /**
         * Running total; each point's volume bar is the difference from the previous point's
         * total, so the first point's bar is its whole total.
         */
        public int mCount;
        /**
         * Zero or below means no average, and the last price is plotted in its place.
         */
        public int mAvgPrice;
    }

    /*
     * Private nested classes
     */
    private static class DrawCacheData
    {
        /**
         * Pixel positions: x is shared by both lines, y1 is the last price and y2 the average
         * price.
         */
        float x;
        float y1;
        float y2;
    }

    private static class VolumeBarDrawData
    {
        /**
         * x1 to x2 is the bar's horizontal extent, half a minute-tick wide, and y1 is its top; the
         * bottom is always the volume rectangle's bottom.
         */
        float x1;
        float x2;
        float y1;
    }

    /**
     * Each holds one precomputed pixel coordinate; onDraw draws a grid line across the whole
     * rectangle at it.
     */
    private static class TimeGrid { float x; }
    private static class PriceGrid { float y; }
    private static class VolumeGrid { float y; }

    private int mIncreasingColor = Color.RED;
    /**
     * Colour ints carry alpha in the top byte, so the leading FF makes this colour opaque.
     */
    private int mDecreasingColor = 0xFF008000;
    private int mFlatColor = Color.WHITE;
    private int mNowLineColor = Color.WHITE;
    private int mAvgLineColor = Color.MAGENTA;
    /**
     * Alpha 128 makes grid lines half-transparent over the background.
     */
    private int mGridColor = Color.argb(128, 128, 128, 128);
    private int mBorderColor = Color.RED;
    private int mAxisLineColor = Color.RED;
    private int mCrossColor = Color.WHITE;
    private boolean mDrawAvgLine = true;
    private boolean mDrawVolumeChart = true;
    private boolean mInteractive = true;

    /**
     * Session start and end as milliseconds within a day, compared against each point's time of
     * day.
     */
    long mOpenTime;
    long mCloseTime;
    /**
     * The chart width is split evenly across this many ticks, and the tick-width and grid
     * divisions need it to be non-zero.
     */
    long mTickCount;                // 1 tick per minute
    /**
     * Price drawn at the vertical middle of the price rectangle; the vertical scale is symmetric
     * around it.
     */
    int mStartPrice;
    /**
     * Holds the caller's list by reference, and every recompute reads it again.
     */
    List<GraphData> mGraphDataList = null;
    /**
     * mChartRect is the price area, mBorderRect the padded view area and mVolumeChartRect the
     * volume area beneath the price area, which is laid out only while the volume chart is on.
     */
    Rect mChartRect = new Rect();
    Rect mBorderRect = new Rect();
    Rect mVolumeChartRect = new Rect();
    /**
     * Pixel caches rebuilt by recomputeDrawData and read by onDraw; they are emptied whenever data
     * or width is missing so nothing stale is drawn.
     */
    List<DrawCacheData> mDrawCacheDataList = new ArrayList<DrawCacheData>();
    List<VolumeBarDrawData> mVolumeBarDrawDataList = new ArrayList<VolumeBarDrawData>();
    List<TimeGrid> mTimeGridList = new ArrayList<TimeGrid>();
    List<PriceGrid> mPriceGridList = new ArrayList<PriceGrid>();
    List<VolumeGrid> mVolumeGridList = new ArrayList<VolumeGrid>();

    Paint mNowLinePaint;
    Paint mAvgLinePaint;
    Paint mIncreasingVolumeBarPaint;
    Paint mDecreasingVolumeBarPaint;
    Paint mFlatVolumeBarPaint;
    Paint mCrossPaint;
    Paint mAxisLinePaint;
    Paint mGridLinePaint;
    Paint mBorderPaint;

    public DailyChart(Context context) {
        this(context, null, 0);
    }

    public DailyChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DailyChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CandlestickChart, defStyle, defStyle);
        // Each index must match the attribute's position in the CandlestickChart styleable; an
        // attribute absent from the layout keeps the field's initial value.
        try {
            // indices into R.styleable.CandlestickChart
            mIncreasingColor = ta.getColor(2, mIncreasingColor);
            mDecreasingColor = ta.getColor(3, mDecreasingColor);
            mFlatColor = ta.getColor(4, mFlatColor);
            mNowLineColor = ta.getColor(5, mNowLineColor);
            mAvgLineColor = ta.getColor(6, mAvgLineColor);
            mGridColor = ta.getColor(7, mGridColor);
            mBorderColor = ta.getColor(1, mBorderColor);
            mAxisLineColor = ta.getColor(8, mAxisLineColor);
            mCrossColor = ta.getColor(9, mCrossColor);
            mDrawAvgLine = ta.getBoolean(10, mDrawAvgLine);
            mDrawVolumeChart = ta.getBoolean(11, mDrawVolumeChart);
            mInteractive = ta.getBoolean(0, mInteractive);
        } finally {
            // Recycling in finally hands the TypedArray back even if a lookup throws.
            ta.recycle();
        }

        // Paints are built after the colours are read because each Paint takes its colour when
        // created.
        reinitPaints();
    }

    /**
     * Replaces the data and session times, rebuilds the pixel caches and requests a redraw; before
     * the first layout the chart has no width, so caching waits for onSizeChanged.
     */
    public void loadFullData(List<GraphData> graphDataList,
                              int startPrice,
                              long openTime,
                              long closeTime)
    {
        mGraphDataList = graphDataList;
        mStartPrice = startPrice;
        mOpenTime = openTime;
        mCloseTime = closeTime;

        // An end at or before the start means the session crosses midnight, so one day is added:
        // open 22:00 (79,200,000 ms) with close 02:00 (7,200,000 ms) becomes close 93,600,000 ms,
        // giving 240 ticks. Equal times give a full 1,440-minute day.
        if (mCloseTime <= mOpenTime) {
            mCloseTime += 24 * 60 * 60 * 1000;
        }

        // Integer division drops partial minutes, so a span under one minute yields zero ticks.
        mTickCount = (mCloseTime - mOpenTime) / 60000;

        recomputeDrawData();
        invalidate();
    }

    /*
     * Public property getters and setters
     */
    public int getIncreasingColor() { return mIncreasingColor; }

    /**
     * Each colour setter does nothing when the value is unchanged and otherwise rebuilds every
     * Paint and redraws; cached coordinates stay valid because colours do not affect layout.
     */
    public void setIncreasingColor(int color)
    {
        if (mIncreasingColor == color)
            return;

        mIncreasingColor = color;
        reinitPaints();
        invalidate();
    }

    public int getDecreasingColor() { return mDecreasingColor; }

    public void setDecreasingColor(int color)
    {
        if (mDecreasingColor == color)
            return;

        mDecreasingColor = color;
        reinitPaints();
        invalidate();
    }

    public int getFlatColor() { return mFlatColor; }

    public void setFlatColor(int color)
    {
        if (mFlatColor == color)
            return;

        mFlatColor = color;
        reinitPaints();
        invalidate();
    }

    public int getNowLineColor() { return mNowLineColor; }

    public void setNowLineColor(int color)
    {
        if (mNowLineColor == color)
            return;

        mNowLineColor = color;
        reinitPaints();
        invalidate();
    }

    public int getAvgLineColor() { return mAvgLineColor; }

    public void setAvgLineColor(int color)
    {
        if (mAvgLineColor == color)
            return;

        mAvgLineColor = color;
        reinitPaints();
        invalidate();
    }

    public int getGridColor() { return mGridColor; }

    public void setGridColor(int color)
    {
        if (mGridColor == color)
            return;

        mGridColor = color;
        reinitPaints();
        invalidate();
    }

    public int getBorderColor() { return mBorderColor; }

    public void setBorderColor(int color)
    {
        if (mBorderColor == color)
            return;

        mBorderColor = color;
        reinitPaints();
        invalidate();
    }

    public int getAxisLineColor() { return mAxisLineColor; }

    public void setAxisLineColor(int color)
    {
        if (mAxisLineColor == color)
            return;

        mAxisLineColor = color;
        reinitPaints();
        invalidate();
    }

    public int getCrossColor() { return mCrossColor; }

    public void setCrossColor(int color)
    {
        if (mCrossColor == color)
            return;

        mCrossColor = color;
        reinitPaints();
        invalidate();
    }

    public boolean getDrawAvgLine() { return mDrawAvgLine; }

    /**
     * Only redraws; the average-line y values are filled in by recomputeDrawData only while this
     * flag is on.
     */
    public void setDrawAvgLine(boolean draw)
    {
        if (mDrawAvgLine == draw)
            return;

        mDrawAvgLine = draw;
        invalidate();
    }

    public boolean getDrawVolumeChart() { return mDrawVolumeChart; }

    /**
     * The volume chart changes how the border is split, so bounds and draw data are both
     * recomputed before the redraw.
     */
    public void setDrawVolumeChart(boolean draw)
    {
        if (mDrawVolumeChart == draw)
            return;

        mDrawVolumeChart = draw;
        recomputeBounds();
        recomputeDrawData();
        invalidate();
    }

    public boolean getInteractive() { return mInteractive; }

    public void setInteractive(boolean value)
    {
        if (mInteractive == value)
            return;

        mInteractive = value;
        invalidate();
    }

    /**
     * Creates new Paint objects from the current colour fields, which onDraw uses on its next
     * call; the rising and falling volume bars are filled, everything else is stroked.
     */
    void reinitPaints()
    {
        mNowLinePaint = new Paint();
        mNowLinePaint.setColor(mNowLineColor);
        mNowLinePaint.setStrokeWidth(0);                              // hairline
        mNowLinePaint.setStyle(Paint.Style.STROKE);

        mAvgLinePaint = new Paint();
        mAvgLinePaint.setColor(mAvgLineColor);
        mAvgLinePaint.setStrokeWidth(0);                              // hairline
        mAvgLinePaint.setStyle(Paint.Style.STROKE);

        mIncreasingVolumeBarPaint = new Paint();
        mIncreasingVolumeBarPaint.setColor(mIncreasingColor);
        mIncreasingVolumeBarPaint.setStrokeWidth(0);                  // hairline
        mIncreasingVolumeBarPaint.setStyle(Paint.Style.FILL);

        mDecreasingVolumeBarPaint = new Paint();
        mDecreasingVolumeBarPaint.setColor(mDecreasingColor);
        mDecreasingVolumeBarPaint.setStrokeWidth(0);                  // hairline
        mDecreasingVolumeBarPaint.setStyle(Paint.Style.FILL);

        mFlatVolumeBarPaint = new Paint();
        mFlatVolumeBarPaint.setColor(mFlatColor);
        mFlatVolumeBarPaint.setStrokeWidth(0);                        // hairline
        mFlatVolumeBarPaint.setStyle(Paint.Style.STROKE);

        mCrossPaint = new Paint();
        mCrossPaint.setColor(mCrossColor);
        mCrossPaint.setStrokeWidth(0);                                // hairline
        mCrossPaint.setStyle(Paint.Style.STROKE);

        mAxisLinePaint = new Paint();
        mAxisLinePaint.setColor(mAxisLineColor);
        mAxisLinePaint.setStrokeWidth(0);                              // hairline
        mAxisLinePaint.setStyle(Paint.Style.STROKE);

        mGridLinePaint = new Paint();
        mGridLinePaint.setColor(mGridColor);
        mGridLinePaint.setStrokeWidth(0);
        mGridLinePaint.setStyle(Paint.Style.STROKE);

        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(0);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /*
     * Overridden methods
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // reference line
        {
            // The start price maps to the vertical middle of the price rectangle, so this line
            // marks zero change from the start price.
            int y = mChartRect.top + mChartRect.height() / 2;
            canvas.drawLine(mChartRect.left, y, mChartRect.right, y, mAxisLinePaint);
        }

        // draw grid first
        if (mDrawVolumeChart) {
            // Separator along the top edge of the volume area.
            int y = mVolumeChartRect.top;
            canvas.drawLine(mVolumeChartRect.left, y, mVolumeChartRect.right, y, mGridLinePaint);
        }

        for (TimeGrid d: mTimeGridList) {
            canvas.drawLine(d.x, mBorderRect.top, d.x, mBorderRect.bottom, mGridLinePaint);
        }

        for (PriceGrid d: mPriceGridList) {
            canvas.drawLine(mChartRect.left, d.y, mChartRect.right, d.y, mGridLinePaint);
        }

        for (VolumeGrid d: mVolumeGridList) {
            canvas.drawLine(mChartRect.left, d.y, mChartRect.right, d.y, mGridLinePaint);
        }

        // draw now line
        if (mDrawCacheDataList != null && mDrawCacheDataList.size() > 0) {
            // A segment joins each point to the previous one in list order, so at least two points
            // are needed before anything appears.
            DrawCacheData prev = mDrawCacheDataList.get(0);

            for (int i = 1; i < mDrawCacheDataList.size(); i ++) {
                DrawCacheData cd = mDrawCacheDataList.get(i);

                canvas.drawLine(prev.x, prev.y1, cd.x, cd.y1, mNowLinePaint);

                if (mDrawAvgLine) {
                    canvas.drawLine(prev.x, prev.y2, cd.x, cd.y2, mAvgLinePaint);
                }

                prev = cd;
            }
        }

        // draw volume
        if (mDrawVolumeChart) {
            for (int i = 0; i < mVolumeBarDrawDataList.size(); i ++) {
                VolumeBarDrawData bd = mVolumeBarDrawDataList.get(i);

                // Every bar uses the increasing-colour paint and runs from its precomputed top
                // down to the volume rectangle's bottom.
                canvas.drawRect(bd.x1, bd.y1, bd.x2, mVolumeChartRect.bottom, mIncreasingVolumeBarPaint);
            }
        }

        // finally draw border
        canvas.drawRect(mBorderRect.left, mBorderRect.top, mBorderRect.right - 1, mBorderRect.bottom - 1, mBorderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds come first because recomputeDrawData maps points into the rectangles they set.
        recomputeBounds();
        recomputeDrawData();
    }

    /*
     * Private helper functions
     */
    private void recomputeBounds()
    {
        // The border is the view minus its padding.
        mBorderRect.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

        if (mDrawVolumeChart) {
            // After 4 pixels are set aside, the height is cut in thirds, two for prices and one
            // for volume: a border 304 high gives dh 100, a price rectangle 201 high and a volume
            // rectangle 100 high.
            int dh = (mBorderRect.height() - 4) / 3;

            // Below 7 pixels of height dh is zero and both rectangles keep their previous values.
            if (dh > 0) {
                mChartRect.set(mBorderRect.left + 1, mBorderRect.top + 1,
                        mBorderRect.right - 1, mBorderRect.top + 1 + dh * 2 + 1);

                mVolumeChartRect.set(mBorderRect.left + 1, mChartRect.bottom + 1,
                        mBorderRect.right - 1, mBorderRect.bottom - 1);
            }
        } else {
            mChartRect.set(mBorderRect.left + 1, mBorderRect.top + 1,
                    mBorderRect.right - 1, mBorderRect.bottom - 1);
        }
    }

    private void recomputeDrawData()
    {
        // Emptied first so that missing data or a zero-width chart leaves nothing to draw instead
        // of stale coordinates.
        mDrawCacheDataList.clear();
        mVolumeBarDrawDataList.clear();
        mTimeGridList.clear();
        mPriceGridList.clear();
        mVolumeGridList.clear();

        if (mGraphDataList == null || mChartRect.width() <= 0)
            return;

        {
            // Carries each point's x and per-point volume from the first pass to the bar pass.
            class TempData { float x1; int volume; }

            List<DrawCacheData> drawCacheDataList = new ArrayList<DrawCacheData>();
            // Pixels per minute: a 480-pixel chart over 240 ticks gives 2 pixels each.
            float tickWidth = (float)mChartRect.width() / mTickCount;
            int highPrice = Integer.MIN_VALUE;
            int lowPrice = Integer.MAX_VALUE;
            int maxVolume = Integer.MIN_VALUE;
            int prevVolume = 0;
            List<TempData> tempList = new ArrayList<TempData>();

            for (int i = 0; i < mGraphDataList.size(); i ++) {
                GraphData gd = mGraphDataList.get(i);
                TempData td = new TempData();
                tempList.add(td);

                // Time of day in milliseconds; a time before the session start is taken as the
                // next day, so post-midnight points of an overnight session land after the evening
                // ones.
                long at = gd.mTime % (24*60*60*1000);

                if (at < mOpenTime) {
                    at += 24*60*60*1000;
                }

                // Whole minutes since open: open 09:30 (34,200,000 ms) and a point at 10:00
                // (36,000,000 ms) give index 30, so x is left + 60 with 2-pixel ticks.
                int index = (int)((at - mOpenTime) / 60000);
                td.x1 = mChartRect.left + index * tickWidth;
                highPrice = Math.max(highPrice, gd.mHighPrice);
                lowPrice = Math.min(lowPrice, gd.mLowPrice);
                td.volume = gd.mCount - prevVolume;
                maxVolume = Math.max(maxVolume, td.volume);
                prevVolume = gd.mCount;
            }

            // The larger distance from the start price sets the scale, so start ± swing spans the
            // rectangle's full height around the middle.
            int swing = Math.max(Math.abs(highPrice - mStartPrice),
                    Math.abs(lowPrice - mStartPrice));
            // A flat session has no swing; 1 keeps every point on the start price line.
            if (swing == 0)
                swing = 1;

            for (int i = 0; i < mGraphDataList.size(); i ++) {
                GraphData gd = mGraphDataList.get(i);
                TempData td = tempList.get(i);
                DrawCacheData cd = new DrawCacheData();

                cd.x = td.x1;

                // Both branches compute top + (1 − (price − start) / swing) × height / 2; with
                // start 1000, swing 50 and height 200, a last price of 1025 gives top + 50 and 990
                // gives top + 120.
                if (gd.mLastPrice >= mStartPrice) {
                    cd.y1 = mChartRect.top + (1.f - (gd.mLastPrice - mStartPrice) / (float)swing) *
                            mChartRect.height() / 2;
                } else {
                    cd.y1 = mChartRect.top + (1.f + (mStartPrice - gd.mLastPrice) / (float)swing) *
                            mChartRect.height() / 2;
                }

                if (mDrawAvgLine) {
                    // A non-positive average falls back to the last price, so both lines meet at
                    // that point.
                    int avgPrice = gd.mAvgPrice > 0 ? gd.mAvgPrice : gd.mLastPrice;

                    if (avgPrice >= mStartPrice) {
                        cd.y2 = mChartRect.top + (1.f - (avgPrice - mStartPrice) / (float)swing) *
                                mChartRect.height() / 2;
                    } else {
                        cd.y2 = mChartRect.top + (1.f + (mStartPrice - avgPrice) / (float)swing) *
                                mChartRect.height() / 2;
                    }
                }

                drawCacheDataList.add(cd);
            }

            if (mDrawVolumeChart) {
                List<VolumeBarDrawData> volumeBarDrawDataList = new ArrayList<VolumeBarDrawData>();

                for (int i = 0; i < mGraphDataList.size(); i ++) {
                    {
                        TempData td = tempList.get(i);
                        VolumeBarDrawData bd = new VolumeBarDrawData();

                        volumeBarDrawDataList.add(bd);

                        // The top scales volume against the session maximum: with a 100-pixel
                        // area, maximum 200 and volume 50, the top sits 75 pixels below the area's
                        // top.
                        bd.y1 = mVolumeChartRect.top + mVolumeChartRect.height() *
                                (1.f - (float)td.volume / maxVolume);
                        bd.x1 = td.x1;
                        bd.x2 = td.x1 + tickWidth / 2;
                    }
                }

                // Replaced only while the volume chart is on; otherwise the list stays empty from
                // the clear above.
                mVolumeBarDrawDataList = volumeBarDrawDataList;
            }

            // compute grid for time
            {
                // Three lines at one, two and three quarters of the session, with dt truncated:
                // 240 ticks give 60, 120 and 180, which on a 480-pixel width fall 120, 240 and 360
                // pixels from the left edge.
                long dt = mTickCount / 4;
                long tt = dt;

                for (int i = 0; i < 3; i ++) {
                    TimeGrid g = new TimeGrid();
                    // The product and division use long arithmetic, so x is truncated to a whole
                    // pixel before becoming a float.
                    g.x = mChartRect.left + mChartRect.width() * tt / mTickCount;
                    mTimeGridList.add(g);

                    tt += dt;
                }
            }

            // The new list is swapped in only after it is fully built.
            mDrawCacheDataList = drawCacheDataList;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch goes to View's default handling; the chart adds no gestures of its own.
        return super.onTouchEvent(ev);
    }

}
