/*
 * Draws a horizontally scrollable, pinch-zoomable price chart of GraphData bars as candles, OHLC
 * ticks or a line, with price grid lines, time labels, min/max labels and an optional latest-price
 * marker. Data enters through addData or resetData, which recompute mTotalWidth and then
 * computeGraphData. computeGraphData turns the bars visible at mScrollPos into pixel geometry
 * (DrawCacheData, grid lines, label positions), and onDraw only paints those cached lists. Touch
 * events feed a gesture detector and a scale manager: scroll moves mScrollPos directly, while
 * fling and zoom start mScrollManager or mZoomer, which computeScroll polls each frame to update
 * the scroll position and bar width. onSizeChanged must run before drawing makes sense, because it
 * sets the rectangles that every coordinate is computed from.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.xm.gt6trade.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class CandlestickChart extends View {
    private static class PriceGridLine {
        int price;
        float y;
    }

    private static class TimeGridLine {
        float x;
        String label;
    }

    /**
     * Pixel geometry of one visible bar: x1 and x2 are its left and right edges, x3 its centre, y1
     * and y2 the top and bottom of its body, y3 the high and y4 the low.
     */
    private static class DrawCacheData {
        float x1, x2, x3;
        float y1, y2, y3, y4;
        int type; // 0:increase 1:flat 2:decrease
    }

    private static final int GAP_SIZE = 4;
    private static final int TIME_AXIS_DIV = 4;

    private static final float MIN_BAR_WIDTH = 3f;
    /**
     * Bar width can range from 3 to 63 pixels when zooming; computeDividerWidth maps that range
     * linearly onto divider widths of 1 to 15.
     */
    private static final float MAX_BAR_WIDTH = 5 * 12 + 3;
    private static final float MIN_DIVIDER_WIDTH = 1f;
    private static final float MAX_DIVIDER_WIDTH = 5 * 3;

    private int mIncreasingBarColor = 0xffff0000;
    private int mDecreasingBarColor = 0xff008000;
    private int mFlatBarColor = 0xffff00ff;
    private int mGridLineColor = 0x80606060;
    private int mChartBorderColor = 0xffff0000;
    private int mMinMaxLabelColor = 0xffff0000;
    private boolean mShowMinMaxLabel = true;
    private int mLatestPriceLabelColor = 0xffff0000;
    private int mLatestPriceLineColor = 0xffffffff;
    private boolean mShowLatestPrice = false;
    private boolean mLatestPriceValid = false;
    private float mLabelTextSize = 10;
    private int mLabelTextColor = 0xffffffff;
    private boolean mShowTimeLabel = true;
    private int mMaxLabelWidth;
    private int mHighPrice;
    private int mLowPrice;
    private int mLatestPrice;
    private float mHighPriceX;
    private float mLowPriceX;
    private float mLatestPriceY;
    private List<GraphData> mGraphDataList = null;
    private final Rect mChartRect = new Rect();
    private final Rect mBorderRect = new Rect();
    /**
     * Pixel distance from the left edge of the first bar to the left edge of the chart area, kept
     * in [0, mTotalWidth - chart width] by constrainScrollPos.
     */
    private float mScrollPos = 0;
    private float mTotalWidth = 0;
    private Paint mIncreasingBarPaint;
    private Paint mDecreasingBarPaint;
    private Paint mFlatBarPaint;
    private Paint mGridLinePaint;
    private Paint mChartBorderPaint;
    private Paint mLabelTextPaint;
    private Paint mMinMaxLabelPaint;
    private Paint mLatestPriceLabelPaint;
    private Paint mLatestPriceLinePaint;
    private float mBarWidth;
    private float mDividerWidth;
    private int mLabelHeight;
    /**
     * True when the scroll position is within one bar width of the right end, so resetData(List)
     * keeps the newest bar in view.
     */
    private boolean mLatestVisible = true;
    private List<DrawCacheData> mDrawCacheDataList = new ArrayList<>();
    private final List<PriceGridLine> mPriceGridLineList = new ArrayList<>();
    private final List<TimeGridLine> mTimeGridLineList = new ArrayList<>();
    private boolean mShowFullTime = true;

    private int mFlingStartPos;
    private int mFlingVelocity;
    /**
     * Anchor of a running zoom, set by zoom and read by computeScroll: mZoomIndex is the bar under
     * the focus, mZoomPercent the fraction of its slot left of the focus, mZoomFocus the focus x,
     * and mSaveBarWidth the bar width the zoom factor multiplies.
     */
    private float mZoomPercent;
    private float mZoomFocus;
    private float mSaveBarWidth;
    private int mZoomIndex;
    /**
     * Selects the renderer in drawBars: 1 gives drawOHLC, 2 gives drawLine, and 0 or any other
     * value gives drawCandles.
     */
    private int mLineType = 0;
    private final boolean mScrollMode = true;

    public CandlestickChart(Context context) {
        this(context, null, 0);
    }

    public CandlestickChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CandlestickChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Each attribute falls back to the field's initial value, so fields keep their defaults
        // when the layout leaves an attribute out; the finally block recycles the TypedArray even
        // if a read throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CandlestickChart, defStyle, defStyle);
        try {
            mLabelTextColor = a.getColor(R.styleable.CandlestickChart_labelTextColor, mLabelTextColor);
            mLabelTextSize = a.getDimension(R.styleable.CandlestickChart_labelTextSize, mLabelTextSize);
            mShowMinMaxLabel = a.getBoolean(R.styleable.CandlestickChart_showMinMaxLabel, mShowMinMaxLabel);
            mIncreasingBarColor = a.getColor(R.styleable.CandlestickChart_increasingBarColor, mIncreasingBarColor);
            mDecreasingBarColor = a.getColor(R.styleable.CandlestickChart_decreasingBarColor, mDecreasingBarColor);
            mFlatBarColor = a.getColor(R.styleable.CandlestickChart_flatBarColor, mFlatBarColor);
            mGridLineColor = a.getColor(R.styleable.CandlestickChart_gridLineColor, mGridLineColor);
            mChartBorderColor = a.getColor(R.styleable.CandlestickChart_chartBorderColor, mChartBorderColor);
            mMinMaxLabelColor = a.getColor(R.styleable.CandlestickChart_minMaxLabelColor, mMinMaxLabelColor);
            mLatestPriceLabelColor = a.getColor(R.styleable.CandlestickChart_latestPriceLabelColor, mLatestPriceLabelColor);
            mLatestPriceLineColor = a.getColor(R.styleable.CandlestickChart_latestPriceLineColor, mLatestPriceLineColor);
            mShowLatestPrice = a.getBoolean(R.styleable.CandlestickChart_showLatestPrice, mShowLatestPrice);
            mShowTimeLabel = a.getBoolean(R.styleable.CandlestickChart_showTimeLabel, mShowTimeLabel);
        } finally {
            a.recycle();
        }

        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        mScaleGestureManager = ScaleGestureManager.newInstance(context, mScaleGestureListener);
        // Only a two-finger pinch zooms. A one-finger double-tap drag has no horizontal span to
        // take a ratio of.
        mScaleGestureManager.setQuickScaleEnabled(false);
        mScrollManager = ScrollManager.newInstance(context);
        mZoomer = new Zoomer(context);

        // Starting bar width of 13 pixels gives a divider of 3 (see computeDividerWidth), so each
        // bar slot is 16 pixels wide.
        mBarWidth = 5 * 2 + 3;
        mDividerWidth = computeDividerWidth(mBarWidth);
        // initPaints also measures mLabelHeight and mMaxLabelWidth, which onSizeChanged needs for
        // the margins, so it has to run here in the constructor.
        initPaints();

        // In the layout editor there is no live data, so 200 random daily bars are generated to
        // give the preview something to draw.
        if (isInEditMode()) {
            mGraphDataList = generateRandomGraphData(23650000, 200);
            computeTotalWidth();
        }
    }

    /**
     * Sets the chart line type.
     *
     * @param type 0:bar 1:candle line 2:plot
     */
    public void setLineType(int type) {
        mLineType = type;
    }

    public void setShowFullTime(boolean showFullTime) {
        mShowFullTime = showFullTime;
    }

    /**
     * Empties the data and jumps back to the left end; mLatestVisible is set to true so the next
     * resetData(List) scrolls to the newest bar.
     */
    public void resetData() {
        mGraphDataList = new ArrayList<>();
        mScrollPos = 0;
        computeTotalWidth();
        computeGraphData();
        scheduleRedraw();
        mLatestVisible = true;
    }

    /**
     * The list is used as given, not copied. When the newest bar was in view, the scroll position
     * is pushed to the right end so it stays in view after new bars arrive.
     */
    public void resetData(List<GraphData> graphDataList) {
        mGraphDataList = graphDataList;
        computeTotalWidth();
        if (mLatestVisible) {
            mScrollPos = constrainScrollPos(mTotalWidth);
        }
        computeGraphData();
        scheduleRedraw();
    }

    /**
     * A bar whose time equals the last bar's time overwrites that bar's prices, so repeated calls
     * for the same period update the current candle instead of adding a new one.
     */
    public void addData(long time, int open, int close, int high, int low) {
        GraphData last = null;
        if (mGraphDataList == null) {
            mGraphDataList = new ArrayList<GraphData>();
        } else {
            if (!mGraphDataList.isEmpty()) {
                last = mGraphDataList.get(mGraphDataList.size()-1);
            }
        }

        if ((last != null) && (last.mTime == time)) {
            last.mOpenPrice = open;
            last.mClosePrice = close;
            last.mHighPrice = high;
            last.mLowPrice = low;
        } else {
            GraphData newData = new GraphData();
            newData.mTime = time;
            newData.mOpenPrice = open;
            newData.mClosePrice = close;
            newData.mHighPrice = high;
            newData.mLowPrice = low;
            mGraphDataList.add(newData);
        }

        computeTotalWidth();
        computeGraphData();
        scheduleRedraw();
    }

    /**
     * postInvalidateOnAnimation ties the redraw to the next display frame; postInvalidate redraws
     * as soon as possible. scheduleRedraw always takes the animation path.
     */
    private void scheduleRedrawImpl(boolean isAnimation) {
        if (isAnimation) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            postInvalidate();
        }
    }

    private void scheduleRedraw() {
        scheduleRedrawImpl(true);
    }

    /**
     * Builds one bar per day ending today, starting from firstPrice and letting each bar's high
     * and low vary up to 10% around the previous close.
     */
    private static List<GraphData> generateRandomGraphData(int firstPrice, int length) {
        List<GraphData> graphDataList = new ArrayList<GraphData>();

        Random random = new SecureRandom();
        long ONE_DAY = 1000l * 3600 * 24;
        long dateFirst = Calendar.getInstance().getTime().getTime();
        // Dividing and multiplying by ONE_DAY floors the current time to a day boundary in UTC
        // milliseconds, and subtracting length moves the start that many days back.
        dateFirst /= ONE_DAY;
        dateFirst -= length;
        dateFirst *= ONE_DAY;

        for (double lastPrice = firstPrice, date = dateFirst; length-- > 0; date += ONE_DAY) {
            int highPrice = (int)(lastPrice * (1 + 0.1 * random.nextDouble()));
            int lowPrice = (int)(lastPrice * (1 - 0.1 * random.nextDouble()));
            int openPrice = (int)(lowPrice + (highPrice - lowPrice) * random.nextDouble());
            int closePrice = (int)(lowPrice + (highPrice - lowPrice) * random.nextDouble());
            if (closePrice < 120) {
                // retry the same day
                ++length;
                date -= ONE_DAY;
                continue;
            }
            lastPrice = closePrice;

            GraphData graphData = new GraphData();
            graphData.mOpenPrice = openPrice;
            graphData.mClosePrice = (int)lastPrice;
            graphData.mLowPrice = lowPrice;
            graphData.mHighPrice = highPrice;
            graphData.mTime = (long)date;
            graphDataList.add(graphData);
        }

        return graphDataList;
    }

    /**
     * Truncates toward zero to a multiple of roundSize, e.g. fix(2340000, 1000000) = 2000000.
     */
    int fix(int price, int roundSize) {
        return price / roundSize * roundSize;
    }

    /**
     * Tries round sizes from coarsest to finest and returns the first rounded value whose y
     * position lies within error times the chart height of the unrounded one, falling back to
     * targetPrice. For example, with a price range of 10,000,000 and error 0.01, a target of
     * 2,340,000 rounds to 0, 0, 2,000,000, 2,000,000 and 2,200,000, all too far off, before
     * 2,300,000 (off by about 0.4% of the height) is returned.
     */
    int approxPrice(int targetPrice, int lowPrice, int highPrice, float error) {
        int result;
        int RoundSizeList[] = new int[] {
            100000000, 10000000, 1000000, 500000, 200000, 100000, 50000, 20000,
        };

        int targetY = computeY(targetPrice, lowPrice, highPrice);
        for (int i = 0; i < RoundSizeList.length; i++) {
            result = fix(targetPrice, RoundSizeList[i]);
            int fixY = computeY(result, lowPrice, highPrice);
            if (Math.abs((float)(fixY - targetY) / mChartRect.height()) < error) {
                return result;
            }
        }

        return targetPrice;
    }

    /**
     * Maps highPrice to mChartRect.top and lowPrice to top + height - 1, linearly. Example: top
     * 10, height 101, range 100 to 200, price 150 gives 10 + (int)(100 * 0.5) = 60. The caller
     * must ensure highPrice differs from lowPrice.
     */
    int computeY(int price, int lowPrice, int highPrice) {
        return mChartRect.top + (int)((mChartRect.height() - 1) * (1 - (float)(price - lowPrice) / (highPrice - lowPrice)));
    }

    private void computeGraphData() {
        // The three output lists are cleared first, so on null data or a scroll position past the
        // last bar they stay empty and nothing is drawn.
        mDrawCacheDataList.clear();
        mPriceGridLineList.clear();
        mTimeGridLineList.clear();

        if (mGraphDataList == null) {
            return;
        }

        // Index of the first bar touching the chart's left edge. Example: scroll 40 with a
        // 16-pixel slot gives index 2 and leftOffset 8, so the first bar starts 8 pixels left of
        // the chart and is partly clipped.
        int startIndex = (int)(mScrollPos / (mBarWidth + mDividerWidth));
        if (startIndex >= mGraphDataList.size()) {
            return;
        }
        float leftOffset = mScrollPos - startIndex * (mBarWidth + mDividerWidth);
        float startX = mChartRect.left - leftOffset;

        int minValue = Integer.MAX_VALUE;
        int maxValue = Integer.MIN_VALUE;
        List<GraphData> graphDataList = mGraphDataList;
        final int size = graphDataList.size();

        float lastX = startX;
        int x = startIndex;
        List<GraphData> graphDataInWidth = new ArrayList<>();
        // Collects the visible bars, including one that sticks out past the right edge, and tracks
        // their lowest low and highest high. Only these bars set the vertical scale, so the chart
        // rescales as it scrolls.
        for (;;) {
            GraphData graphData = graphDataList.get(x);
            graphDataInWidth.add(graphData);

            minValue = Math.min(minValue, graphData.mLowPrice);
            maxValue = Math.max(maxValue, graphData.mHighPrice);
            lastX += mBarWidth;
            if (lastX > mChartRect.right) {
                break;
            }
            ++x;
            if (x >= size) {
                break;
            }
            lastX += mDividerWidth;
        }
        int diff = maxValue - minValue;

        List<DrawCacheData> drawCacheDataList = new ArrayList<>();

        lastX = startX;
        // These flags make the leftmost bar that reaches the window's low or high carry the
        // min/max label when several bars tie.
        boolean lowAssigned = false;
        boolean highAssigned = false;
        for (GraphData graphData : graphDataInWidth) {
            DrawCacheData drawCacheData = new DrawCacheData();

            drawCacheData.x1 = lastX;
            drawCacheData.x2 = drawCacheData.x1 + mBarWidth;
            int openToClose = graphData.mClosePrice - graphData.mOpenPrice;
            if (openToClose > 0) {
                drawCacheData.type = 0;
                drawCacheData.y1 = computeY(graphData.mClosePrice, minValue, maxValue);
                drawCacheData.y2 = computeY(graphData.mOpenPrice, minValue, maxValue);
                // Gives the body at least one pixel of height. Otherwise drawCandles would draw a
                // rect with bottom y2 - 1 above its top.
                if (drawCacheData.y2 == drawCacheData.y1) {
                    ++drawCacheData.y2;
                }
            } else if (openToClose == 0) {
                // A flat bar's body has zero height: y2 equals y1, and drawCandles draws it as a
                // single horizontal line.
                drawCacheData.type = 1;
                drawCacheData.y1 = computeY(graphData.mOpenPrice, minValue, maxValue);
                drawCacheData.y2 = drawCacheData.y1;
            } else {
                drawCacheData.type = 2;
                drawCacheData.y1 = computeY(graphData.mOpenPrice, minValue, maxValue);
                drawCacheData.y2 = computeY(graphData.mClosePrice, minValue, maxValue);
                if (drawCacheData.y2 == drawCacheData.y1) {
                    ++drawCacheData.y2;
                }
            }
            drawCacheData.x3 = drawCacheData.x1 + mBarWidth / 2;
            drawCacheData.y3 = computeY(graphData.mHighPrice, minValue, maxValue);
            drawCacheData.y4 = computeY(graphData.mLowPrice, minValue, maxValue);

            drawCacheDataList.add(drawCacheData);

            if (!lowAssigned) {
                if (graphData.mLowPrice == minValue) {
                    mLowPriceX = drawCacheData.x3;
                    mLowPrice = minValue;
                    lowAssigned = true;
                }
            }
            if (!highAssigned) {
                if (graphData.mHighPrice == maxValue) {
                    mHighPriceX = drawCacheData.x3;
                    mHighPrice = maxValue;
                    highAssigned = true;
                }
            }

            lastX += mBarWidth + mDividerWidth;
        }

        mDrawCacheDataList = drawCacheDataList;

        if (mShowTimeLabel) {
            // time axis
            int width = mChartRect.width() + (int)mDividerWidth;
            // Number of whole bar slots that fit across the chart; adding one divider width counts
            // a last bar that needs no divider after it. Example: width 317 plus divider 3 is 320,
            // which holds 20 slots of 16, so unit is 20 / 4 + 1 = 6.
            int timeAxisInterval = width / (int)(mBarWidth + mDividerWidth);
            int unit = timeAxisInterval / TIME_AXIS_DIV + 1;
            List<Calendar> timeList = new ArrayList<>();
            // At most three time lines are placed, unit bars apart and centred. With 20 slots and
            // unit 6 the first margin is (20 - 12) / 2 = 4, giving bars 4, 10 and 16. Indices past
            // the visible bars end the loop, and negative ones are skipped.
            for (int i = 1, margin = (timeAxisInterval - unit * (TIME_AXIS_DIV - 2)) / 2; i < TIME_AXIS_DIV && margin < mDrawCacheDataList.size(); ++i, margin += unit) {
                if (margin >= mDrawCacheDataList.size()) {
                    break;
                }
                if (margin < 0) {
                    continue;
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(graphDataInWidth.get(margin).mTime);
                // The time zone is set after the millisecond value, so the labels show GMT date
                // and time for that instant.
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                timeList.add(calendar);
                TimeGridLine tgl = new TimeGridLine();
                tgl.x = drawCacheDataList.get(margin).x3;
                mTimeGridLineList.add(tgl);
            }
            for (int i = 0; i < timeList.size(); ++i) {
                TimeGridLine tgl = mTimeGridLineList.get(i);
                Calendar calendar = timeList.get(i);
                if (mShowFullTime) {
                    tgl.label = String.format("%tF %tT", calendar, calendar);
                } else {
                    tgl.label = String.format("%tF", calendar);
                }
            }
        }

        // value axis
        int unitValue = diff / 5;
        // Five intervals of about a fifth of the visible range, rounded to a value that keeps each
        // gap within 1% of the chart height. Example: low 20,000,000 and high 30,000,000 give a
        // unit of 2,000,000.
        unitValue = approxPrice(unitValue, minValue, maxValue, 0.01f);
        int remain = diff - unitValue * 5;
        // The first line sits half a unit (plus half the rounding remainder) above the low, so the
        // five lines are centred in the range. In the example above it is 21,000,000 (it needs no
        // rounding), and the lines fall at 21, 23, 25, 27 and 29 million.
        int iValueLabel = (unitValue + remain) / 2 + minValue;
        iValueLabel = approxPrice(iValueLabel, minValue, maxValue, 0.05f);

        for (int i = 0; i < 5; ++i) {
            PriceGridLine pgl = new PriceGridLine();
            pgl.price = iValueLabel;
            pgl.y = computeY(iValueLabel, minValue, maxValue);
            mPriceGridLineList.add(pgl);
            iValueLabel += unitValue;
        }

        if (!mShowLatestPrice) {
            mLatestPriceValid = false;
        } else {
            if (!mGraphDataList.isEmpty()) {
                int count = mGraphDataList.size();
                if (count > 0) {
                    // The latest price comes from the last bar of the whole list, not of the
                    // window, so it is scaled against the visible range and can fall outside the
                    // border; it is marked valid only when its y lies inside mBorderRect.
                    mLatestPrice = mGraphDataList.get(count-1).mClosePrice;
                    mLatestPriceY = computeY(mLatestPrice, minValue, maxValue);
                    if (mLatestPriceY >= mBorderRect.top && mLatestPriceY < mBorderRect.bottom) {
                        mLatestPriceValid = true;
                    } else {
                        mLatestPriceValid = false;
                    }
                } else {
                    mLatestPriceValid = false;
                }
            } else {
                mLatestPriceValid = false;
            }
        }
    }

    private void computeTotalWidth() {
        // Width of all bars and the dividers between them, e.g. 200 bars of 13 with dividers of 3
        // give 200 * 16 - 3 = 3197 pixels.
        mTotalWidth = mGraphDataList.size() * (mBarWidth + mDividerWidth) - mDividerWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The left margin always holds the price labels, the right margin holds the latest-price
        // label only when it is shown, and the bottom margin holds the time labels.
        final int marginLeft = mMaxLabelWidth + GAP_SIZE;
        int marginRight = 0;
        int minMaxLabelHeight = 0;
        if (mShowMinMaxLabel) {
            minMaxLabelHeight += mLabelHeight + GAP_SIZE;
        }
        if (mShowLatestPrice) {
            marginRight += mMaxLabelWidth + GAP_SIZE;
        }
        int marginBottom = 0;
        if (mShowTimeLabel) {
            marginBottom += mLabelHeight + GAP_SIZE;
        }

        mBorderRect.set(getPaddingLeft() + marginLeft, getPaddingTop(),
                getWidth() - getPaddingRight() - marginRight,
                getHeight() - getPaddingBottom() - marginBottom);
        // The chart rect sits one pixel inside the border so bars don't overlap the frame, and is
        // further inset top and bottom to leave room for the max label above and the min label
        // below the bars.
        mChartRect.set(mBorderRect.left + 1, mBorderRect.top + 1 + minMaxLabelHeight,
                mBorderRect.right - 1, mBorderRect.bottom - 1 - minMaxLabelHeight);

        // Both the scroll limit and the bar geometry depend on mChartRect, so they are recomputed
        // only after the rectangles are set.
        mScrollPos = constrainScrollPos(mScrollPos);

        computeGraphData();
        scheduleRedraw();
    }

    private static float computeDividerWidth(float barWidth) {
        // Linear map from bar width to divider width, rounded by adding 0.5 and truncating.
        // Example: bar 13 gives 1 + 0.5 + 14 * 10 / 60 = 3.83, so 3; bar 3 gives 1 and bar 63
        // gives 15.
        return (int)(MIN_DIVIDER_WIDTH + 0.5f + (MAX_DIVIDER_WIDTH - MIN_DIVIDER_WIDTH) * (barWidth - MIN_BAR_WIDTH) / (MAX_BAR_WIDTH - MIN_BAR_WIDTH));
    }

    /* (non-Javadoc)
     * @see android.view.View#computeScroll()
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        boolean needsInvalidate = false;

        // A running zoom takes priority over a fling, and zoom and fling each stop the other when
        // they start.
        if (mZoomer.computeZoom()) {
            final float newZoom = mZoomer.getCurrZoom();
            // The zoom value is a fraction added to the width saved at zoom start, e.g. 0.5 on a
            // 13-pixel bar gives 19.5.
            mBarWidth = mSaveBarWidth * (1.0f + newZoom);
            mDividerWidth = computeDividerWidth(mBarWidth);
            computeTotalWidth();
            // Places the same point of the same bar back under the zoom focus. Example: bar 10,
            // fraction 0.5, focus 100, new slot 20 gives 10 * 20 + 0.5 * 20 - 100 = 110.
            float adjustedScrollPos = mZoomIndex * (mBarWidth + mDividerWidth) + mZoomPercent *
                (mBarWidth + mDividerWidth) - mZoomFocus;
            mScrollPos = constrainScrollPos(adjustedScrollPos);

            needsInvalidate = true;
        } else if (mScrollManager.computeScrollOffset()) {
            final int newPos = mScrollManager.getCurrX();
            // Only positions on the far side of the fling start, in the fling's direction, are
            // applied; any other position leaves the scroll where it is.
            if ((mFlingVelocity > 0 && newPos >= mFlingStartPos) ||
                    (mFlingVelocity < 0 && newPos <= mFlingStartPos)) {
                mScrollPos = constrainScrollPos(newPos);
                needsInvalidate = true;
            }
        }

        if (needsInvalidate) {
            computeGraphData();
            scheduleRedraw();
        }
    }

    private void initPaints() {
        mIncreasingBarPaint = new Paint();
        mIncreasingBarPaint.setColor(mIncreasingBarColor);
        mIncreasingBarPaint.setStrokeWidth(0);
        mIncreasingBarPaint.setStyle(Style.STROKE);

        mDecreasingBarPaint = new Paint();
        mDecreasingBarPaint.setColor(mDecreasingBarColor);
        mDecreasingBarPaint.setStrokeWidth(0);
        mDecreasingBarPaint.setStyle(Style.FILL);

        mFlatBarPaint = new Paint();
        mFlatBarPaint.setColor(mFlatBarColor);
        mFlatBarPaint.setStrokeWidth(0);
        mFlatBarPaint.setStyle(Style.STROKE);

        mGridLinePaint = new Paint();
        mGridLinePaint.setColor(mGridLineColor);
        mGridLinePaint.setStrokeWidth(0);
        mGridLinePaint.setStyle(Style.STROKE);

        mLabelTextPaint = new Paint();
        mLabelTextPaint.setAntiAlias(true);
        mLabelTextPaint.setTextSize(mLabelTextSize);
        mLabelTextPaint.setColor(mLabelTextColor);
        // Label height is the font's distance from the baseline to its top, and the price-label
        // column is as wide as the sample text "00000.00". onSizeChanged uses both values for the
        // margins.
        mLabelHeight = (int)Math.abs(mLabelTextPaint.getFontMetrics().top);
        mMaxLabelWidth = (int)mLabelTextPaint.measureText("00000.00");
        // Right alignment makes the price labels end at the x given in onDraw, GAP_SIZE to the
        // left of the border.
        mLabelTextPaint.setTextAlign(Align.RIGHT);

        mMinMaxLabelPaint = new Paint();
        mMinMaxLabelPaint.setAntiAlias(true);
        mMinMaxLabelPaint.setTextSize(mLabelTextSize);
        mMinMaxLabelPaint.setColor(mMinMaxLabelColor);
        mMinMaxLabelPaint.setTextAlign(Align.CENTER);

        mChartBorderPaint = new Paint();
        mChartBorderPaint.setColor(mChartBorderColor);
        mChartBorderPaint.setStrokeWidth(0);
        mChartBorderPaint.setStyle(Style.STROKE);

        mLatestPriceLabelPaint = new Paint();
        mLatestPriceLabelPaint.setAntiAlias(true);
        mLatestPriceLabelPaint.setTextSize(mLabelTextSize);
        mLatestPriceLabelPaint.setColor(mLatestPriceLabelColor);
        mLatestPriceLabelPaint.setTextAlign(Align.LEFT);

        mLatestPriceLinePaint = new Paint();
        mLatestPriceLinePaint.setColor(mLatestPriceLineColor);
        mLatestPriceLinePaint.setStrokeWidth(0);
        mLatestPriceLinePaint.setStyle(Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // grid lines
        for (PriceGridLine pgl : mPriceGridLineList) {
            // Price and time grid lines and their labels are drawn before the clip, so the labels
            // can sit in the margins outside the border.
            canvas.drawLine(mChartRect.left, pgl.y, mChartRect.right - 1, pgl.y, mGridLinePaint);
            // Prices are stored as integers in millionths and shown with two decimals, e.g.
            // 21,000,000 is shown as 21.00.
            canvas.drawText(String.format("%.2f", (double)pgl.price / 1000000), mBorderRect.left - GAP_SIZE, pgl.y, mLabelTextPaint);
        }

        // time axis
        if (mShowTimeLabel) {
            for (TimeGridLine tgl : mTimeGridLineList) {
                canvas.drawLine(tgl.x, mBorderRect.top, tgl.x, mBorderRect.bottom - 1, mGridLinePaint);
                canvas.drawText(tgl.label, tgl.x, mBorderRect.bottom + mLabelHeight + 2, mMinMaxLabelPaint);
            }
        }

        // Bars and min/max labels are clipped to the border rect so partly visible bars at either
        // edge don't spill into the margins; restoreToCount removes the clip before the box and
        // latest-price label are drawn outside it.
        final int sc = canvas.save();
        canvas.clipRect(mBorderRect);

        // draw bars
        drawBars(canvas);

        // draw labels
        drawLabels(canvas);

        canvas.restoreToCount(sc);

        // draw box
        drawBox(canvas);

        // draw latest price
        if (mLatestPriceValid) {
            canvas.drawLine(mChartRect.left, mLatestPriceY, mChartRect.right - 1, mLatestPriceY, mLatestPriceLinePaint);
            canvas.drawText(String.format("%.2f", mLatestPrice / 1000000f), mBorderRect.right + GAP_SIZE, mLatestPriceY, mLatestPriceLabelPaint);
        }
    }

    private void drawBars(Canvas canvas) {
        switch (mLineType) {
        case 1:
            drawOHLC(canvas);
            break;
        case 2:
            drawLine(canvas);
            break;
        case 0:
        default:
            drawCandles(canvas);
            break;
        }
    }

    /**
     * Joins the body tops (y1) at each bar's centre into a polyline; the first bar only sets the
     * starting point.
     */
    private void drawLine(Canvas canvas) {
        float fromX = 0;
        float fromY = 0;
        int count = 0;
        for (DrawCacheData drawCacheData : mDrawCacheDataList) {
            if (count > 0) {
                canvas.drawLine(fromX, fromY, drawCacheData.x3, drawCacheData.y1, mFlatBarPaint);
            }
            fromX = drawCacheData.x3;
            fromY = drawCacheData.y1;
            ++count;
        }
    }

    /**
     * Each bar gets a tick from its left edge to its centre at y2, a tick from its centre to its
     * right edge at y1, and a vertical line from high to low, in the colour of its type.
     */
    private void drawOHLC(Canvas canvas) {
        for (DrawCacheData drawCacheData : mDrawCacheDataList) {
            switch (drawCacheData.type) {
            case 0:
                canvas.drawLine(drawCacheData.x1, drawCacheData.y2, drawCacheData.x3 - 1, drawCacheData.y2, mIncreasingBarPaint);
                canvas.drawLine(drawCacheData.x3, drawCacheData.y1, drawCacheData.x2 - 1, drawCacheData.y1, mIncreasingBarPaint);
                canvas.drawLine(drawCacheData.x3, drawCacheData.y3, drawCacheData.x3, drawCacheData.y4 - 1, mIncreasingBarPaint);
                break;
            case 1:
                canvas.drawLine(drawCacheData.x1, drawCacheData.y1, drawCacheData.x2 - 1, drawCacheData.y1, mFlatBarPaint);
                canvas.drawLine(drawCacheData.x3, drawCacheData.y3, drawCacheData.x3, drawCacheData.y4 - 1, mFlatBarPaint);
                break;
            case 2:
                canvas.drawLine(drawCacheData.x1, drawCacheData.y2, drawCacheData.x3 - 1, drawCacheData.y2, mDecreasingBarPaint);
                canvas.drawLine(drawCacheData.x3, drawCacheData.y1, drawCacheData.x2 - 1, drawCacheData.y1, mDecreasingBarPaint);
                canvas.drawLine(drawCacheData.x3, drawCacheData.y3, drawCacheData.x3, drawCacheData.y4 - 1, mDecreasingBarPaint);
                break;
            }
        }
    }

    /**
     * Rising bars are drawn hollow (stroke paint) with wicks only where the high or low extends
     * past the body. Falling bars are drawn filled over a full high-to-low wick, and flat bars as
     * a horizontal line with a wick.
     */
    private void drawCandles(Canvas canvas) {
        for (DrawCacheData drawCacheData : mDrawCacheDataList) {
            switch (drawCacheData.type) {
            case 0:
                canvas.drawRect(drawCacheData.x1, drawCacheData.y1, drawCacheData.x2 - 1, drawCacheData.y2 - 1, mIncreasingBarPaint);
                if (drawCacheData.y3 < drawCacheData.y1) {
                    canvas.drawLine(drawCacheData.x3, drawCacheData.y3, drawCacheData.x3, drawCacheData.y1 - 1, mIncreasingBarPaint);
                }
                if (drawCacheData.y2 < drawCacheData.y4) {
                    canvas.drawLine(drawCacheData.x3, drawCacheData.y2, drawCacheData.x3, drawCacheData.y4 - 1, mIncreasingBarPaint);
                }
                break;
            case 2:
                canvas.drawRect(drawCacheData.x1, drawCacheData.y1, drawCacheData.x2, drawCacheData.y2, mDecreasingBarPaint);
                if (drawCacheData.y3 != drawCacheData.y4) {
                    canvas.drawLine(drawCacheData.x3, drawCacheData.y3, drawCacheData.x3, drawCacheData.y4 - 1, mDecreasingBarPaint);
                }
                break;
            case 1:
                canvas.drawLine(drawCacheData.x1, drawCacheData.y1, drawCacheData.x2 - 1, drawCacheData.y1, mFlatBarPaint);
                if (drawCacheData.y3 != drawCacheData.y4) {
                    canvas.drawLine(drawCacheData.x3, drawCacheData.y3, drawCacheData.x3, drawCacheData.y4 - 1, mFlatBarPaint);
                }
                break;
            }
        }
    }

    private void drawBox(Canvas canvas) {
        canvas.drawRect(mBorderRect.left, mBorderRect.top, mBorderRect.right - 1, mBorderRect.bottom - 1, mChartBorderPaint);
    }

    /**
     * The low label is drawn below the chart area and the high label above it, centred on the x
     * stored by computeGraphData, in the space onSizeChanged reserves when these labels are shown.
     */
    private void drawLabels(Canvas canvas) {
        if (mShowMinMaxLabel) {
            String text = String.format("%.2f", (double)mLowPrice / 1000000);
            canvas.drawText(text, mLowPriceX, mChartRect.bottom + mLabelHeight, mMinMaxLabelPaint);

            text = String.format("%.2f", (double)mHighPrice / 1000000);
            canvas.drawText(text, mHighPriceX, mChartRect.top - GAP_SIZE, mMinMaxLabelPaint);
        }
    }

    private final GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // distanceX is positive when the finger moves left, which increases mScrollPos and
            // brings later bars into view.
            CandlestickChart.this.scroll(distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // Negated because fling velocity is positive when the finger moves right, which should
            // move toward earlier bars, i.e. a smaller scroll position.
            CandlestickChart.this.fling(-velocityX);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch down stops a running fling so the chart stops under the finger.
            if (!mScrollManager.isFinished()) {
                mScrollManager.forceFinished(true);
                scheduleRedraw();
            }
            return true;
        }
    };

    private final ScaleGestureManager.OnScaleGestureListener mScaleGestureListener = new ScaleGestureManager.OnScaleGestureListener() {
        private float mLastSpan;

        @Override
        public boolean onScale(ScaleGestureManager manager) {
            // Zoom factors are relative to the previous callback's span, so successive calls
            // compound; onScaleEnd applies a last factor against the most recent span.
            final float span = manager.getCurrentSpanX();
            CandlestickChart.this.zoom(span / mLastSpan, manager.getFocusX());
            mLastSpan = span;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureManager manager) {
            mLastSpan = manager.getCurrentSpanX();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureManager manager) {
            final float span = manager.getCurrentSpanX();
            CandlestickChart.this.zoom(span / mLastSpan, manager.getFocusX());
        }
    };

    private final GestureDetectorCompat mGestureDetector;
    private final ScaleGestureManager mScaleGestureManager;
    private final ScrollManager mScrollManager;
    private final Zoomer mZoomer;

    /* (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = mGestureDetector.onTouchEvent(event);
        // The scale manager is called first in the expression so it gets every event, even when
        // the gesture detector has already handled it.
        retVal = mScaleGestureManager.onTouchEvent(event) || retVal;
        return retVal || super.onTouchEvent(event);
    }

    private float constrainScrollPos(float target) {
        // The upper clamp is applied before the lower one, so when all bars fit in the chart
        // (total width below chart width) the result is 0. Example: total 3197 and chart width 317
        // give a maximum of 2880.
        if (target > mTotalWidth - mChartRect.width()) {
            target = mTotalWidth - mChartRect.width();
        }
        if (target < 0) {
            target = 0;
        }
        // Also updates mLatestVisible as a side effect: with the example above it becomes true for
        // any position of 2867 or more, i.e. within one bar of the end.
        if (target >= mTotalWidth - mChartRect.width() - mBarWidth) {
            mLatestVisible = true;
        } else {
            mLatestVisible = false;
        }
        return target;
    }

    private void scroll(float distanceX) {
        // Dragging cancels any running fling so the two don't fight over mScrollPos.
        mScrollManager.forceFinished(true);

        mScrollPos += distanceX;
        mScrollPos = constrainScrollPos(mScrollPos);

        computeGraphData();
        scheduleRedraw();
    }

    private void zoom(float scale, float zoomPos) {
        // Finds the bar under the focus x and the fraction of its slot to the left of the focus. A
        // focus outside the data ends the zoom request without changing anything.
        final float target = mScrollPos + zoomPos;
        float remain;
        int index = (int)(target / (mBarWidth + mDividerWidth));
        if (mGraphDataList == null || index < 0 || index >= mGraphDataList.size()) {
            return;
        } else {
            remain = (target - index * (mBarWidth + mDividerWidth)) / (mBarWidth + mDividerWidth);
        }

        float targetBarWidth = mBarWidth * scale;
        if (targetBarWidth < MIN_BAR_WIDTH) {
            targetBarWidth = MIN_BAR_WIDTH;
        }
        if (targetBarWidth > MAX_BAR_WIDTH) {
            targetBarWidth = MAX_BAR_WIDTH;
        }

        // The target is stored as a fraction added to the current width after clamping to 3 to 63
        // pixels, e.g. 13 pixels at scale 2 gives 26, so 1.0; computeScroll later multiplies
        // mSaveBarWidth by 1 plus the current zoom value.
        float targetZoomPercent = targetBarWidth / mBarWidth - 1;
        mZoomIndex = index;
        mZoomPercent = remain;
        mZoomFocus = zoomPos;
        mSaveBarWidth = mBarWidth;

        mZoomer.forceFinished(true);
        mScrollManager.forceFinished(true);
        mZoomer.startZoom(targetZoomPercent);

        scheduleRedraw();
    }

    private void fling(float velocityX) {
        mZoomer.forceFinished(true);
        mScrollManager.forceFinished(true);

        // The start is rounded to whole pixels, and the fling is bounded to the same range
        // constrainScrollPos allows; computeScroll compares later positions against this start.
        mFlingStartPos = (int)(mScrollPos + 0.5);
        mFlingVelocity = (int)velocityX;
        mScrollManager.fling(mFlingStartPos /* startX */, 0,
                mFlingVelocity, 0 /* velocityY */,
                0 /* minX */, (int)(mTotalWidth - mChartRect.width()) /* maxX */,
                0 /* minY */, 0 /* maxY */,
                0 /* overX */, 0 /* overY */);

        scheduleRedraw();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * One bar: prices are integers in millionths (shown divided by 1,000,000), and mTime is in
     * epoch milliseconds as read by Calendar.setTimeInMillis.
     */
    public static class GraphData {
        public int mOpenPrice;
        public int mClosePrice;
        public int mHighPrice;
        public int mLowPrice;
        public long mTime;
    }
}
