/*
 * Draws an intraday price chart as an Android view: a last-price curve and an average-price curve
 * around the session's start price, optional per-minute volume bars, grid lines, time and price
 * labels, and a side info pane. Callers hand in data through reloadData, which finds the high and
 * low bars and calls recalcMetrics. recalcMetrics lays out the border, chart, volume and info
 * rectangles, then rebuilds the time dividers and the pixel coordinates that onDraw reads. Touch
 * input moves a crosshair that snaps to the bar under the finger and fills overlay strings that
 * drawInfo paints into the info pane. Resize, layout requests and most setters rerun the same
 * recalculation.
 */
package com.xm.gt6trade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xm.gt6trade.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class NewDailyChart extends View {
    /**
     * One bar of input. Prices are integers in hundredths and are shown divided by 100 with two
     * decimals. time is absolute epoch milliseconds, but only its time of day in GMT sets the x
     * position. totalVolume is cumulative since the open, so a bar's own volume is its totalVolume
     * minus the previous bar's.
     */
    public static class ChartData {
        public long time;
        public int lastPrice;
        public int avgPrice;
        public int totalVolume;
        public int highPrice;
        public int lowPrice;
    }

    /**
     * A vertical grid line at pixel column x, labelled with its HH:MM time.
     */
    private static class TimeDivider {
        float x;
        String label;
    }

    /**
     * A horizontal grid line at pixel row y, labelled with the price it stands for.
     */
    private static class PriceDivider {
        float y;
        String label;
    }

    /**
     * Pixel coordinates for one ChartData, at the same index. y1 is the last price, y2 the average
     * price, volumeY1 the top of the volume bar, and yHigh and yLow the bar's extremes.
     */
    private static class ChartDrawData {
        float x;
        float y1;
        float y2;
        float volumeY1;
        float yHigh;
        float yLow;
    }

    /**
     * Millisecond spans used both for absolute times and for open and close times given as offsets
     * from midnight.
     */
    private static final long TIME_SPAN_1_MINUTE = 60 * 1000;
    private static final long TIME_SPAN_1_HOUR = 60 * TIME_SPAN_1_MINUTE;
    private static final long TIME_SPAN_1_DAY = 24 * TIME_SPAN_1_HOUR;

    //
    // various settings
    //
    private boolean mShowInfoPane = true;
    /**
     * Defaults that the styled attributes read in the constructor may override.
     */
    private boolean mShowVolumePane = true;
    private boolean mShowTimeLabel = true;
    private boolean mShowHighLowMark = false;
    private boolean mShowAvgCurve = true;
    private boolean mInfoPaneOnLeft = true;
    private boolean mCompactInfoPane = false;
   private boolean mInteractive = true;
    private final boolean mShowCurrentPrice = true;
    private int mBorderWidth = 1;
    private int mAxisWidth = 1;
    private int mCurveWidth = 1;
    private int mAvgCurveWidth = 1;
    private int mVolumeBarWidth = 1;
    private int mGridLineWidth = 1;
    private int mCrossLineWidth = 1;
    /**
     * mNumTimeDividers is the number of interior vertical lines. mNumHalfPriceDividers is the
     * number of lines on each side of the middle, so the chart shows twice that many price lines.
     */
    private int mNumTimeDividers = 0;
    private int mNumHalfPriceDividers = 0;
    private int mBorderColor = 0xFFFF0000;
    private int mAxisColor = 0xFFFF0000;
    private int mCurveColor = 0xFFFFFFFF;
    private int mAvgCurveColor = 0xFFFFFF00;
    private int mVolumeBarColor = 0xFFFFFFFF;
    private int mGridLineColor = 0x80800000;
    private int mCrossLineColor = 0xFFFFFFFF;
    private int mIncreasingTextColor = 0xFFFF0000;
    private int mDecreasingTextColor = 0xFF008000;
    private int mFlatTextColor = 0xFFFFFFFF;
    private int mInfoLabelTextColor = 0xFFFFFFFF;
    private int mInfoTextColor = 0xFFFFFFFF;
    private int mAxisTextColor = 0xFFFF0000;
    private int mHighMarkColor = 0xFFFFFFFF;
    private int mLowMarkColor = 0xFFFFFFFF;
    private int mAxisPriceTextColor = 0xFFFFFF00;
    private Drawable mInfoOverlayBackground = new ColorDrawable(0xFF000000);
    /**
     * Set by recalcMetrics when the padded area or border rectangle is empty. onDraw then draws
     * nothing.
     */
    private boolean mNoDisplay = false;

    //
    // metrics, calculated by recalcMetrics() when size changes or properties changes
    //
    private final Rect mBorderRect = new Rect();
    /**
     * The info pane and chart share a row inside the border. The volume pane sits under the chart
     * and takes the chart's left and right edges.
     */
    private final Rect mInfoPaneRect = new Rect();
    private final Rect mChartRect = new Rect();
    private final Rect mVolumePaneRect = new Rect();

    //
    // basic data
    //
    int mStartPrice;
    /**
     * Offsets from midnight GMT in milliseconds. reloadData moves mCloseTime one day ahead when it
     * is not after mOpenTime.
     */
    long mOpenTime;
    long mCloseTime;
    List<ChartData> mChartDataList = null;

    //
    // processed data
    int mHighPriceIndex = -1;
    /**
     * Indexes into mChartDataList of the first bar with the greatest highPrice and the first with
     * the smallest lowPrice. They stay -1 until data has been loaded.
     */
    int mLowPriceIndex = -1;
    /**
     * Rebuilt on each recalcMetrics call. mChartDrawDataList lines up with mChartDataList by
     * index.
     */
    private final List<ChartDrawData> mChartDrawDataList = new ArrayList<ChartDrawData>();
    private final List<Float> mVolumeStartYList = new ArrayList<Float>();
    private final List<TimeDivider> mTimeDividerList = new ArrayList<TimeDivider>();
    private final List<PriceDivider> mPriceDividerList = new ArrayList<PriceDivider>();
    /**
     * Text for the top and bottom of the price range and for the largest single-bar volume, made
     * during recalculation and drawn by drawMinMaxLabel.
     */
    private String mMaxLabel;
    private String mMinLabel;
    private String mMaxVolumeLabel;

    //
    // painting stuff
    //
    private final Runnable cancelInteractiveOp = new Runnable() {
        // Posted one second after the finger lifts, so the crosshair stays briefly and a new touch
        // can cancel its removal.
        public void run() {
            leaveInteractiveMode();
        }
    };
    /**
     * mIsInteractiveMode tells whether a touch started inside the plotted area. mDrawCross tells
     * whether onDraw should paint the crosshair and the overlay.
     */
    private boolean mIsInteractiveMode = false;
    private boolean mDrawCross = false;
    private float mCrossX;
    private float mCrossY;

    /**
     * Overlay strings and colours for the bar under the crosshair. recalcCross fills them, so
     * colour setters only reach them on the next crosshair move.
     */
    private String mOverlayTime;
    private String mOverlayPrice;
    private int mOverlayPriceColor;
    private String mOverlayRise;
    private String mOverlayAvgPrice;
    private int mOverlayAvgPriceColor;
    private String mOverlayVolume;

    private float mTextSize;
    /**
     * mTextPaint is shared by every text-drawing method. Each one sets colour and alignment before
     * drawing, so the order of the draw calls does not leak settings.
     */
    private final Paint mTextPaint;
    private final Paint mBorderPaint;
    private final Paint mAxisPaint;
    private final Paint mCurvePaint;
    private final Paint mAvgCurvePaint;
    private final Paint mVolumeBarPaint;
    private final Paint mGridLinePaint;
    private final Paint mCrossLinePaint;
    private final Paint mCurrentPriceLinePaint;
    private final Paint mCurrentPriceErasePaint;

    public NewDailyChart(Context context) {
        this(context, null, 0);
    }

    public NewDailyChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the styled attributes over the field defaults, then builds every Paint from the
     * resulting widths and colours. The paints must come after the attributes, or they would keep
     * the built-in defaults. In a layout editor, the view loads five hours of random sample data.
     */
    public NewDailyChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Default text size is 14 scaled pixels, adjusted by the user's font scale through
        // scaledDensity.
        mTextSize = 14f * getContext().getResources().getDisplayMetrics().scaledDensity;

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.NewDailyChart, defStyle, defStyle);
        try {
            mShowInfoPane = a.getBoolean(R.styleable.NewDailyChart_showInfoPane, mShowInfoPane);
            mShowVolumePane = a.getBoolean(R.styleable.NewDailyChart_showVolumePane, mShowVolumePane);
            mShowTimeLabel = a.getBoolean(R.styleable.NewDailyChart_showTimeLabel, mShowTimeLabel);
            mShowHighLowMark = a.getBoolean(R.styleable.NewDailyChart_showHighLowMark, mShowHighLowMark);
            mInfoPaneOnLeft = a.getBoolean(R.styleable.NewDailyChart_infoPaneOnLeft, mInfoPaneOnLeft);
            mCompactInfoPane = a.getBoolean(R.styleable.NewDailyChart_compactInfoPane, mCompactInfoPane);
            mInteractive = a.getBoolean(R.styleable.NewDailyChart_interactive, mInteractive);

            mTextSize = a.getDimension(R.styleable.NewDailyChart_textSize, mTextSize);
            mBorderWidth = a.getInt(R.styleable.NewDailyChart_borderWidth, mBorderWidth);
            mAxisWidth = a.getInt(R.styleable.NewDailyChart_axisWidth, mAxisWidth);
            mCurveWidth = a.getInt(R.styleable.NewDailyChart_curveWidth, mCurveWidth);
            mAvgCurveWidth = a.getInt(R.styleable.NewDailyChart_avgCurveWidth, mAvgCurveWidth);
            mVolumeBarWidth = a.getInt(R.styleable.NewDailyChart_volumeBarWidth, mVolumeBarWidth);
            mGridLineWidth = a.getInt(R.styleable.NewDailyChart_gridLineWidth, mGridLineWidth);
            mCrossLineWidth = a.getInt(R.styleable.NewDailyChart_crossLineWidth, mCrossLineWidth);
            mNumTimeDividers = a.getInt(R.styleable.NewDailyChart_numTimeDividers, mNumTimeDividers);
            mNumHalfPriceDividers = a.getInt(R.styleable.NewDailyChart_numHalfPriceDividers, mNumHalfPriceDividers);

            mBorderColor = a.getColor(R.styleable.NewDailyChart_borderColor, mBorderColor);
            mAxisColor = a.getColor(R.styleable.NewDailyChart_axisColor, mAxisColor);
            mCurveColor = a.getColor(R.styleable.NewDailyChart_curveColor, mCurveColor);
            mAvgCurveColor = a.getColor(R.styleable.NewDailyChart_avgCurveColor, mAvgCurveColor);
            mVolumeBarColor = a.getColor(R.styleable.NewDailyChart_volumeBarColor, mVolumeBarColor);
            mGridLineColor = a.getColor(R.styleable.NewDailyChart_gridLineColor, mGridLineColor);
            mCrossLineColor = a.getColor(R.styleable.NewDailyChart_crossLineColor, mCrossLineColor);
            mIncreasingTextColor = a.getColor(R.styleable.NewDailyChart_increasingTextColor, mIncreasingTextColor);
            mDecreasingTextColor = a.getColor(R.styleable.NewDailyChart_decreasingTextColor, mDecreasingTextColor);
            mFlatTextColor = a.getColor(R.styleable.NewDailyChart_flatTextColor, mFlatTextColor);
            mInfoLabelTextColor = a.getColor(R.styleable.NewDailyChart_infoLabelTextColor, mInfoLabelTextColor);
            mInfoTextColor = a.getColor(R.styleable.NewDailyChart_infoTextColor, mInfoTextColor);
            mAxisTextColor = a.getColor(R.styleable.NewDailyChart_axisTextColor, mAxisTextColor);
            mHighMarkColor = a.getColor(R.styleable.NewDailyChart_highMarkColor, mHighMarkColor);
            mLowMarkColor = a.getColor(R.styleable.NewDailyChart_lowMarkColor, mLowMarkColor);
            mAxisPriceTextColor = a.getColor(R.styleable.NewDailyChart_axisPriceTextColor, mAxisPriceTextColor);

            // Only a supplied drawable replaces the default black background. A missing attribute
            // leaves the ColorDrawable in place.
            final Drawable overlayBackground = a.getDrawable(R.styleable.NewDailyChart_infoOverlayBackground);
            if (overlayBackground != null) {
                mInfoOverlayBackground = overlayBackground;
            }
        } finally {
            // The TypedArray is recycled even if an attribute read throws.
            a.recycle();
        }

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);

        mBorderPaint = new Paint();
        // Border and axis are painted as filled rectangles sized by mBorderWidth and mAxisWidth,
        // so the stroke width plays no part.
        mBorderPaint.setStrokeWidth(0);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.FILL);

        mAxisPaint = new Paint();
        mAxisPaint.setStrokeWidth(0);
        mAxisPaint.setColor(mAxisColor);
        mAxisPaint.setStyle(Paint.Style.FILL);

        mCurvePaint = new Paint();
        mCurvePaint.setAntiAlias(true);
        mCurvePaint.setStrokeWidth(mCurveWidth);
        mCurvePaint.setColor(mCurveColor);

        mAvgCurvePaint = new Paint();
        mAvgCurvePaint.setAntiAlias(true);
        mAvgCurvePaint.setStrokeWidth(mAvgCurveWidth);
        mAvgCurvePaint.setColor(mAvgCurveColor);

        mVolumeBarPaint = new Paint();
        mVolumeBarPaint.setAntiAlias(false);
        mVolumeBarPaint.setStrokeWidth(mVolumeBarWidth);
        mVolumeBarPaint.setColor(mVolumeBarColor);

        mGridLinePaint = new Paint();
        mGridLinePaint.setAntiAlias(true);
        mGridLinePaint.setStrokeWidth(mGridLineWidth);
        mGridLinePaint.setColor(mGridLineColor);

        mCrossLinePaint = new Paint();
        mCrossLinePaint.setAntiAlias(true);
        mCrossLinePaint.setStrokeWidth(mCrossLineWidth);
        mCrossLinePaint.setColor(mCrossLineColor);

        mCurrentPriceLinePaint = new Paint();
        mCurrentPriceLinePaint.setAntiAlias(true);

        mCurrentPriceLinePaint.setStrokeWidth(1);

        mCurrentPriceLinePaint.setColor(0xFFFFFFFF);

        // A white fill drawn behind the current-price label so the label stays readable over grid
        // lines and labels in the info pane.
        mCurrentPriceErasePaint = new Paint();
        mCurrentPriceErasePaint.setAntiAlias(false);

        mCurrentPriceErasePaint.setStyle(Paint.Style.FILL);
        mCurrentPriceErasePaint.setColor(0xFFFFFFFF);
if (isInEditMode()) {
    // Open and close of 0 make reloadData push the close a full day ahead, giving a 24-hour axis
    // with data in its first five hours.
    int startPrice = 125243;
    long openTime = 0;
    long closeTime = 0;
    long lastTime = TIME_SPAN_1_HOUR * 5;
    List<ChartData> testData = generateTestData(startPrice, openTime, closeTime, lastTime);


    reloadData(startPrice, openTime, closeTime, testData);
}
    }

    /**
     * Builds random per-minute bars for preview. It makes ticks at most 10 seconds apart with
     * price moves within about 0.1 percent, then folds them into bars in the ChartData format.
     * Those bars have a cumulative totalVolume and a volume-weighted running average price.
     */
    private List<ChartData> generateTestData(int startPrice, long openTime, long closeTime, long lastTime) {
        List<ChartData> chartDataList = new ArrayList<ChartData>();
        if (closeTime < openTime) {
            closeTime += TIME_SPAN_1_DAY;
        }
        if (lastTime < openTime) {
            lastTime += TIME_SPAN_1_DAY;
        }
        final long duration = lastTime - openTime;

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Today's date in GMT floored to midnight, plus openTime, gives the absolute time of the
        // first tick.
        long ts = cal.getTime().getTime();
        ts = (ts / TIME_SPAN_1_DAY) * TIME_SPAN_1_DAY;
        final long dayStart = ts + openTime;

        int price = startPrice;
        Random random = new Random();
        long elapsed = 0;

        class TempData {
            long time;
            int price;
            int vol;
        }

        List<TempData> temps = new ArrayList<TempData>();
        while (elapsed < duration) {
            long step = (long)(random.nextDouble() * 10 * 1000);
            // Delta lies within plus or minus 0.1 percent of the price. For example, a price of
            // 125243 moves by at most 125.
            int delta = (int)((random.nextDouble() - 0.5) * 2 * price * 0.001);
            int vol = (int)(random.nextDouble() * 120);
            // The first tick must carry volume, because avgPrice divides by the running
            // totalVolume starting with the first bar.
            while (vol == 0 && elapsed == 0) {
                vol = (int)(random.nextDouble() * 120);
            }
            price += delta;

            TempData d = new TempData();
            d.time = dayStart + elapsed;
            d.price = price;
            d.vol = vol;
            temps.add(d);

            elapsed += step;
        }

        ChartData candle = null;
        int totalVolume = 0;
        long totalPrice = 0;
        for (TempData e : temps) {
            // The tick time floored to the minute is the bar key. A new bar starts whenever the
            // minute changes.
            long t = e.time / TIME_SPAN_1_MINUTE * TIME_SPAN_1_MINUTE;
            totalVolume += e.vol;
            totalPrice += e.vol * e.price;
            if (candle != null && candle.time != t) {
                candle = null;
            }
            if (candle == null) {
                candle = new ChartData();
                candle.time = t;
                candle.highPrice = e.price;
                candle.lowPrice = e.price;
                candle.lastPrice = e.price;
                chartDataList.add(candle);
            }
            else {
                candle.highPrice = Math.max(candle.highPrice, e.price);
                candle.lowPrice = Math.min(candle.lowPrice, e.price);
                candle.lastPrice = e.price;
            }
            // Every tick rewrites the bar's cumulative volume and running average, so each bar
            // ends with the values as of its last tick.
            candle.totalVolume = totalVolume;
            candle.avgPrice = (int)(totalPrice / totalVolume);
        }

        return chartDataList;
    }

    public boolean getShowInfoPane() {
        return mShowInfoPane;
    }

    /**
     * Showing or hiding the pane changes the chart's width, so layout is redone rather than just
     * redrawn.
     */
    public void setShowInfoPane(boolean showInfoPane) {
        if (mShowInfoPane != showInfoPane) {
            mShowInfoPane = showInfoPane;
            recalcMetrics();
        }
    }

    public boolean getShowVolumePane() {
        return mShowVolumePane;
    }

    public void setShowVolumePane(boolean showVolumePane) {
        if (mShowVolumePane != showVolumePane) {
            mShowVolumePane = showVolumePane;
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

    /**
     * Goes through recalcMetrics because the marks widen the price range that recalcDrawData
     * computes.
     */
    public void setShowHighLowMark(boolean showHighLowMark) {
        if (mShowHighLowMark != showHighLowMark) {
            mShowHighLowMark = showHighLowMark;
            recalcMetrics();
        }
    }

    public boolean getShowAvgCurve() {
        return mShowAvgCurve;
    }

    /**
     * Only drawChart reads this flag, so a redraw is enough.
     */
    public void setShowAvgCurve(boolean showAvgCurve) {
        if (mShowAvgCurve != showAvgCurve) {
            mShowAvgCurve = showAvgCurve;
            invalidate();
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

    public boolean getInteractive() {
        return mInteractive;
    }

    /**
     * Turning interaction off drops any pending delayed cancel and hides the crosshair at once.
     */
    public void setInteractive(boolean interactive) {
        if (mInteractive != interactive) {
            mInteractive = interactive;
            if (!mInteractive) {
                removeCallbacks(cancelInteractiveOp);
                mIsInteractiveMode = false;
                mDrawCross = false;
            }
            invalidate();
        }
    }

    public float getTextSize() {
        return mTextSize;
    }

    /**
     * Text size feeds the label heights reserved in layout and the info pane width, so the paint
     * and the metrics are both updated.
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

    /**
     * Border and axis widths take space out of the inner rectangles, so they need a new layout.
     */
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

    public int getCurveWidth() {
        return mCurveWidth;
    }

    /**
     * Line widths only change how the existing coordinates are stroked, so updating the paint and
     * redrawing is enough.
     */
    public void setCurveWidth(int curveWidth) {
        if (mCurveWidth != curveWidth) {
            mCurveWidth = curveWidth;
            mCurvePaint.setStrokeWidth(mCurveWidth);
            invalidate();
        }
    }

    public int getAvgCurveWidth() {
        return mAvgCurveWidth;
    }

    public void setAvgCurveWidth(int avgCurveWidth) {
        if (mAvgCurveWidth != avgCurveWidth) {
            mAvgCurveWidth = avgCurveWidth;
            mAvgCurvePaint.setStrokeWidth(mAvgCurveWidth);
            invalidate();
        }
    }

    public int getVolumeBarWidth() {
        return mVolumeBarWidth;
    }

    public void setVolumeBarWidth(int volumeBarWidth) {
        if (mVolumeBarWidth != volumeBarWidth) {
            mVolumeBarWidth = volumeBarWidth;
            mVolumeBarPaint.setStrokeWidth(mVolumeBarWidth);
            invalidate();
        }
    }

    public int getGridLineWidth() {
        return mGridLineWidth;
    }

    public void setGridLineWidth(int gridLineWidth) {
        if (mGridLineWidth != gridLineWidth) {
            mGridLineWidth = gridLineWidth;
            mGridLinePaint.setStrokeWidth(mGridLineWidth);
            invalidate();
        }
    }

    public int getCrossLineWidth() {
        return mCrossLineWidth;
    }

    public void setCrossLineWidth(int crossLineWidth) {
        if (mCrossLineWidth != crossLineWidth) {
            mCrossLineWidth = crossLineWidth;
            mCrossLinePaint.setStrokeWidth(mCrossLineWidth);
            invalidate();
        }
    }

    public int getNumTimeDividers() {
        return mNumTimeDividers;
    }

    /**
     * Divider counts change the lists built during recalculation.
     */
    public void setNumTimeDividers(int numTimeDividers) {
        if (mNumTimeDividers != numTimeDividers) {
            mNumTimeDividers = numTimeDividers;
            recalcMetrics();
        }
    }

    public int getNumHalfPriceDividers() {
        return mNumHalfPriceDividers;
    }

    public void setNumHalfPriceDividers(int numHalfPriceDividers) {
        if (mNumHalfPriceDividers != numHalfPriceDividers) {
            mNumHalfPriceDividers = numHalfPriceDividers;
            recalcMetrics();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    /**
     * Fill colours live in their Paints and must be copied there, while text colours are read
     * straight from the fields at draw time.
     */
    public void setBorderColor(int borderColor) {
        if (mBorderColor != borderColor) {
            mBorderColor = borderColor;
            mBorderPaint.setColor(mBorderColor);
            invalidate();
        }
    }

    public int getAxisColor() {
        return mAxisColor;
    }

    public void setAxisColor(int axisColor) {
        if (mAxisColor != axisColor) {
            mAxisColor = axisColor;
            mAxisPaint.setColor(mAxisColor);
            invalidate();
        }
    }

    public int getCurveColor() {
        return mCurveColor;
    }

    public void setCurveColor(int curveColor) {
        if (mCurveColor != curveColor) {
            mCurveColor = curveColor;
            mCurvePaint.setColor(mCurveColor);
            invalidate();
        }
    }

    public int getAvgCurveColor() {
        return mAvgCurveColor;
    }

    public void setAvgCurveColor(int avgCurveColor) {
        if (mAvgCurveColor != avgCurveColor) {
            mAvgCurveColor = avgCurveColor;
            mAvgCurvePaint.setColor(mAvgCurveColor);
            invalidate();
        }
    }

    public int getVolumeBarColor() {
        return mVolumeBarColor;
    }

    public void setVolumeBarColor(int volumeBarColor) {
        if (mVolumeBarColor != volumeBarColor) {
            mVolumeBarColor = volumeBarColor;
            mVolumeBarPaint.setColor(mVolumeBarColor);
            invalidate();
        }
    }

    public int getGridLineColor() {
        return mGridLineColor;
    }

    public void setGridLineColor(int gridLineColor) {
        if (mGridLineColor != gridLineColor) {
            mGridLineColor = gridLineColor;
            mGridLinePaint.setColor(mGridLineColor);
            invalidate();
        }
    }

    public int getCrossLineColor() {
        return mCrossLineColor;
    }

    public void setCrossLineColor(int crossLineColor) {
        if (mCrossLineColor != crossLineColor) {
            mCrossLineColor = crossLineColor;
            mCrossLinePaint.setColor(mCrossLineColor);
            invalidate();
        }
    }

    public int getIncreasingTextColor() {
        return mIncreasingTextColor;
    }

    /**
     * Increasing, decreasing and flat colours are copied into the overlay colour fields only by
     * recalcCross, so a visible crosshair keeps its old colours until it moves.
     */
    public void setIncreasingTextColor(int increasingTextColor) {
        if (mIncreasingTextColor != increasingTextColor) {
            mIncreasingTextColor = increasingTextColor;
            invalidate();
        }
    }

    public int getDecreasingTextColor() {
        return mDecreasingTextColor;
    }

    public void setDecreasingTextColor(int decreasingTextColor) {
        if (mDecreasingTextColor != decreasingTextColor) {
            mDecreasingTextColor = decreasingTextColor;
            invalidate();
        }
    }

    public int getFlatTextColor() {
        return mFlatTextColor;
    }

    public void setFlatTextColor(int flatTextColor) {
        if (mFlatTextColor != flatTextColor) {
            mFlatTextColor = flatTextColor;
            invalidate();
        }
    }

    public int getInfoLabelTextColor() {
        return mInfoLabelTextColor;
    }

    public void setInfoLabelTextColor(int infoLabelTextColor) {
        if (mInfoLabelTextColor != infoLabelTextColor) {
            mInfoLabelTextColor = infoLabelTextColor;
            invalidate();
        }
    }

    public int getInfoTextColor() {
        return mInfoTextColor;
    }

    public void setInfoTextColor(int infoTextColor) {
        if (mInfoTextColor != infoTextColor) {
            mInfoTextColor = infoTextColor;
            invalidate();
        }
    }

    public int getAxisTextColor() {
        return mAxisTextColor;
    }

    public void setAxisTextColor(int axisTextColor) {
        if (mAxisTextColor != axisTextColor) {
            mAxisTextColor = axisTextColor;
            invalidate();
        }
    }

    public int getHighMarkColor() {
        return mHighMarkColor;
    }

    public void setHighMarkColor(int highMarkColor) {
        if (mHighMarkColor != highMarkColor) {
            mHighMarkColor = highMarkColor;
            invalidate();
        }
    }

    public int getLowMarkColor() {
        return mLowMarkColor;
    }

    public void setLowMarkColor(int lowMarkColor) {
        if (mLowMarkColor != lowMarkColor) {
            mLowMarkColor = lowMarkColor;
            invalidate();
        }
    }

    public int getAxisPriceTextColor() {
        return mAxisPriceTextColor;
    }

    public void setAxisPriceTextColor(int axisPriceTextColor) {
        if (mAxisPriceTextColor != axisPriceTextColor) {
            mAxisPriceTextColor = axisPriceTextColor;
            invalidate();
        }
    }

    public Drawable getInfoOverlayBackground() {
        return mInfoOverlayBackground;
    }

    /**
     * A null background is allowed, and drawInfo then draws the overlay text with no backdrop.
     */
    public void setInfoOverlayBackground(Drawable infoOverlayBackground) {
        if (mInfoOverlayBackground != infoOverlayBackground) {
            mInfoOverlayBackground = infoOverlayBackground;
            invalidate();
        }
    }

    /**
     * Keeps the given list itself rather than a copy, then scans it once for the high and low bars
     * before laying out. Prices and start price share one unit, hundredths, and times follow the
     * ChartData rules.
     */
    public void reloadData(int startPrice, long openTime, long closeTime, List<ChartData> chartDataList) {
        mStartPrice = startPrice;
        mOpenTime = openTime;
        mCloseTime = closeTime;
        mChartDataList = chartDataList;

        // Handles sessions that cross midnight. For example, an open of 22:00 and a close of 06:00
        // become 22:00 and 30:00, a six-hour span. Equal open and close mean a full 24 hours.
        if (mCloseTime <= mOpenTime) {
            mCloseTime += TIME_SPAN_1_DAY;
        }

        int highPrice = Integer.MIN_VALUE;
        int lowPrice = Integer.MAX_VALUE;
        mHighPriceIndex = mLowPriceIndex = -1;
        int index = 0;
        for (ChartData e : mChartDataList) {
            // Strict comparisons keep the first bar on ties for both the high and the low index.
            if (e.highPrice > highPrice) {
                mHighPriceIndex = index;
                highPrice = e.highPrice;
            }
            if (e.lowPrice < lowPrice) {
                mLowPriceIndex = index;
                lowPrice = e.lowPrice;
            }
            ++index;
        }

        recalcMetrics();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalcMetrics();
    }

    /**
     * Any layout request also rebuilds the metrics from the current size.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        recalcMetrics();
    }

    /**
     * Lays out all rectangles from the view size and padding. It then rebuilds the time dividers
     * and draw coordinates, which depend on those rectangles, and requests a redraw. mNoDisplay is
     * cleared at the start so a view that regains a usable size shows again.
     */
    private void recalcMetrics() {
        mNoDisplay = false;
        int w = getWidth();
        int h = getHeight();
        w -= getPaddingLeft() + getPaddingRight();
        h -= getPaddingTop() + getPaddingBottom();
        if (w < 0 || h < 0) {
            mNoDisplay = true;
            return;
        }

        // may still be null while the super constructor calls requestLayout()
        if (mBorderRect == null) {
            return;
        }
        mBorderRect.left = getPaddingLeft();
        mBorderRect.top = getPaddingTop();
        mBorderRect.right = getWidth() - getPaddingRight();
        mBorderRect.bottom = getHeight() - getPaddingBottom();

        if (mBorderRect.width() <= 0 || mBorderRect.height() <= 0) {
            mNoDisplay = true;
            return;
        }

        //
        // reserve space for the time labels below the border
        //
        if (mShowTimeLabel) {
            // Reserves a text line's height under the border for the time labels, which are drawn
            // at mBorderRect.bottom plus the ascent.
            FontMetrics fm = mTextPaint.getFontMetrics();
            int th = (int)Math.ceil(Math.abs(fm.top) + Math.abs(fm.bottom) + Math.abs(fm.leading));
            mBorderRect.bottom -= th;
        }

        //
        // compute vertical extent of chart/volume pane
        //
        if (mShowVolumePane) {
            // The volume pane gets a third of the inner height and the chart the rest. For
            // example, a 400-pixel border with width 1 and axis 1 leaves 397, so the volume pane
            // is 132, the chart 265, and the axis fills the row between them.
            int volumePaneHeight = (mBorderRect.height() - mBorderWidth * 2 - mAxisWidth) / 3;
            int chartHeight = mBorderRect.height() - mBorderWidth * 2 - mAxisWidth - volumePaneHeight;
            mChartRect.top = mBorderRect.top + mBorderWidth;
            mChartRect.bottom = mChartRect.top + chartHeight;
            mVolumePaneRect.bottom = mBorderRect.bottom - mBorderWidth;
            mVolumePaneRect.top = mVolumePaneRect.bottom - volumePaneHeight;
        }
        else {
            mChartRect.top = mBorderRect.top + mBorderWidth;
            mChartRect.bottom = mBorderRect.bottom - mBorderWidth;
        }

        //
        // compute horizontal extent of chart/info pane
        //
        int infoPaneWidth = 0;
        int volumeLabelWidth = 0;
        // Per-bar volume is the difference of cumulative totals. The largest value sets both the
        // label text and the room it needs in the info pane.
        if (mShowVolumePane && mChartDataList != null) {
            int total = 0;
            int maxVol = 0;
            for (ChartData e : mChartDataList) {
                int vol = e.totalVolume - total;
                maxVol = Math.max(maxVol, vol);
                total = e.totalVolume;
            }
            mMaxVolumeLabel = String.format("%d", maxVol);
            volumeLabelWidth = (int)Math.ceil(mTextPaint.measureText(mMaxVolumeLabel));
        }
        // Width of an eight-character HH:MM:SS sample, the widest text the info pane must fit.
        int timeLabelWidth = (int)Math.ceil(mTextPaint.measureText("14:20:30"));
        // The pane is as wide as the widest of the high-price label, the max-volume label and the
        // time sample. The full pane adds half again, so a 60-pixel need becomes 90.
        if (mShowInfoPane) {
            if (mChartDataList != null && mHighPriceIndex >= 0) {
                int labelWidth = (int)Math.ceil(mTextPaint.measureText(String.format("%.2f", mChartDataList.get(mHighPriceIndex).highPrice / 100.0)));
                infoPaneWidth = Math.max(infoPaneWidth, labelWidth);
            }
            infoPaneWidth = Math.max(Math.max(infoPaneWidth, volumeLabelWidth), timeLabelWidth);
            if (!mCompactInfoPane) {
                infoPaneWidth = infoPaneWidth * 3 / 2;
            }

            // The chart gets what remains after both border sides, one axis column and the info
            // pane. With the pane on the left, the chart is aligned to the right edge.
            int chartWidth = mBorderRect.width() - mBorderWidth * 2 - mAxisWidth - infoPaneWidth;
            if (mInfoPaneOnLeft) {
                mChartRect.right = mBorderRect.right - mBorderWidth;
                mChartRect.left = mChartRect.right - chartWidth;
                mInfoPaneRect.left = mBorderRect.left + mBorderWidth;
                mInfoPaneRect.right = mInfoPaneRect.left + infoPaneWidth;
            }
            else {
                mChartRect.left = mBorderRect.left + mBorderWidth;
                mChartRect.right = mChartRect.left + chartWidth;
                mInfoPaneRect.right = mBorderRect.right - mBorderWidth;
                mInfoPaneRect.left = mInfoPaneRect.right - infoPaneWidth;
            }
            mInfoPaneRect.top = mBorderRect.top + mBorderWidth;
            mInfoPaneRect.bottom = mBorderRect.bottom - mBorderWidth;
        }
        else {
            mChartRect.left = mBorderRect.left + mBorderWidth;
            mChartRect.right = mBorderRect.right - mBorderWidth;
        }
        // Volume bars share the chart's x scale, so the pane takes the chart's left and right
        // edges.
        mVolumePaneRect.left = mChartRect.left;
        mVolumePaneRect.right = mChartRect.right;

        recalcTimeLabel();
        recalcDrawData();

        invalidate();
    }

    /**
     * Spreads mNumTimeDividers lines evenly between open and close and labels each with its HH:MM
     * time in GMT. With an open of 09:00, a close of 15:00 and five dividers, the step is one hour
     * and lines fall at 10:00 through 14:00.
     */
    private void recalcTimeLabel() {
        mTimeDividerList.clear();

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if (mNumTimeDividers > 0) {
            long duration = mCloseTime - mOpenTime;
            long step = duration / (mNumTimeDividers + 1);
            long t = mOpenTime + step;
            // A full step must remain before the close, so a remainder left by the division adds
            // no divider at the close edge.
            while (t + step <= mCloseTime) {
                TimeDivider d = new TimeDivider();
                cal.setTimeInMillis(t);
                // %tT gives HH:MM:SS, and the first five characters keep HH:MM. Times past 24
                // hours wrap to the next day's clock time.
                d.label = String.format("%tT", cal).substring(0, 5);
                // x is the fraction of the session elapsed times the chart width, so 12:00 in a
                // 09:00 to 15:00 session sits at the chart's middle.
                d.x = mChartRect.left + mChartRect.width() * (float)(t - mOpenTime) / duration;
                mTimeDividerList.add(d);

                t += step;
            }
        }
    }

    /**
     * Turns the data into pixel coordinates on a price scale symmetric around mStartPrice, so the
     * start price always lies on the middle line. It also builds the horizontal price dividers and
     * the top and bottom labels. The lists are cleared first, so empty data leaves nothing to
     * draw.
     */
    private void recalcDrawData() {
        mChartDrawDataList.clear();
        mVolumeStartYList.clear();
        mPriceDividerList.clear();

        if (mChartDataList == null || mChartDataList.size() <= 0) {
            return;
        }

        // One x tick per minute of session. For example, a six-hour session has 360 ticks.
        int ticks = (int)((mCloseTime - mOpenTime) / TIME_SPAN_1_MINUTE);
        // The half-range is the larger distance from the start price to the session high or low.
        // The chart then spans start minus swing to start plus swing.
        int highSwing = Math.abs(mChartDataList.get(mHighPriceIndex).highPrice - mStartPrice);
        int lowSwing = Math.abs(mChartDataList.get(mLowPriceIndex).lowPrice - mStartPrice);
        int swing = Math.max(highSwing, lowSwing);
        // A flat session has no swing; 1 keeps the curves on the middle line.
        if (swing == 0) {
            swing = 1;
        }

        if (mShowHighLowMark) {
            // widen the price range so the high/low labels fit inside the chart
            FontMetrics fm = mTextPaint.getFontMetrics();
            float textHeight = Math.abs(fm.top) + Math.abs(fm.bottom) + Math.abs(fm.leading);
            float halfHeight = mChartRect.height() / 2;
            // Scales the range by halfHeight over halfHeight minus a text line, leaving a line of
            // room above the high and below the low. For example, a swing of 200 with a half
            // height of 200 and text 20 high becomes ceil(222.2), which is 223.
            swing = (int)Math.ceil(swing * halfHeight / (halfHeight - textHeight));
        }

        if (mNumHalfPriceDividers > 0) {
            float middleY = mChartRect.top + mChartRect.height() / 2.0f;
            // Lines sit at equal steps from the middle. With one divider per half and a 400-pixel
            // chart, the step is 100, giving lines at middle minus 100 and middle plus 100,
            // labelled start plus and minus swing/2.
            float step = mChartRect.height() / (float)(2 * (mNumHalfPriceDividers + 1));
            float dy = step;
            for (int i = 0; i < mNumHalfPriceDividers; ++i) {
                float dp = swing * dy * 2 / mChartRect.height();
                PriceDivider d = new PriceDivider();
                d.y = middleY - dy;
                d.label = String.format("%.2f", (mStartPrice + dp) / 100.0);
                mPriceDividerList.add(d);

                d = new PriceDivider();
                d.y = middleY + dy;
                d.label = String.format("%.2f", (mStartPrice - dp) / 100.0);
                mPriceDividerList.add(d);

                dy += step;
            }
        }
        mMaxLabel = String.format("%.2f", (mStartPrice + swing) / 100.0);
        mMinLabel = String.format("%.2f", (mStartPrice - swing) / 100.0);

        for (ChartData e : mChartDataList) {
            long t = e.time;
            // Only the time of day counts. Times before the open belong to the next day, matching
            // the shifted close from reloadData, so a 02:00 bar in a 22:00 session lands at minute
            // 240.
            t %= TIME_SPAN_1_DAY;
            if (t < mOpenTime) {
                t += TIME_SPAN_1_DAY;
            }
            int minute = (int)((t - mOpenTime) / TIME_SPAN_1_MINUTE);
            ChartDrawData d = new ChartDrawData();
            d.x = mChartRect.left + (float)mChartRect.width() * minute / ticks;
            // y runs linearly from the top at start plus swing to the bottom at start minus swing.
            // For example, with start 10000, swing 200, top 0 and height 400, a price of 10200
            // maps to 0, 10000 to 200, and 9800 to 400.
            d.y1 = mChartRect.top + (float)mChartRect.height() * (swing - e.lastPrice + mStartPrice) / (swing * 2);
            d.y2 = mChartRect.top + (float)mChartRect.height() * (swing - e.avgPrice + mStartPrice) / (swing * 2);

            d.yHigh = mChartRect.top + (float)mChartRect.height() * (swing - e.highPrice + mStartPrice) / (swing * 2);
            d.yLow = mChartRect.top + (float)mChartRect.height() * (swing - e.lowPrice + mStartPrice) / (swing * 2);

            mChartDrawDataList.add(d);
        }
        if (mShowVolumePane) {
            List<Integer> volumes = new ArrayList<Integer>();
            int total = 0;
            int maxVol = 0;
            for (ChartData e : mChartDataList) {
                int vol = e.totalVolume - total;
                maxVol = Math.max(maxVol, vol);
                volumes.add(vol);
                total = e.totalVolume;
            }

            for (int i = 0; i < volumes.size(); ++i) {
                ChartDrawData d = mChartDrawDataList.get(i);
                // Bars grow up from the bottom of the volume pane in proportion to the largest
                // single-bar volume. The largest bar reaches the pane top, and a zero-volume bar
                // has its top at the bottom.
                d.volumeY1 = mVolumePaneRect.top + mVolumePaneRect.height()
                        - volumes.get(i) * (float)mVolumePaneRect.height() / maxVol;
            }
        }
    }

    /**
     * Later layers paint over earlier ones. Grid lines, border and axes cover the curves, the
     * labels and current-price box go over those, and the crosshair with its overlay goes last.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mNoDisplay) {
            drawChart(canvas);
            drawGridLine(canvas);
            drawBorder(canvas);
            drawAxis(canvas);
            drawMinMaxLabel(canvas);
            drawCurrentPrice(canvas);
            drawCross(canvas);
        }
    }

    /**
     * Draws a line across the chart at the last bar's price and puts the price label in a white
     * box with black text. The box sits in the info pane, kept within the pane's height, or at the
     * chart's left edge when there is no pane.
     */
    private void drawCurrentPrice(Canvas canvas) {
        if (mChartDrawDataList == null || mChartDrawDataList.size() <= 0) {
            return;
        }
        ChartDrawData dd = mChartDrawDataList.get(mChartDrawDataList.size() - 1);
        canvas.drawLine(mChartRect.left, dd.y1, mChartRect.right, dd.y1, mCurrentPriceLinePaint);
        String label = String.format("%.2f", mChartDataList.get(mChartDataList.size() - 1).lastPrice / 100.0);
        FontMetrics fm = mTextPaint.getFontMetrics();
        // The box top sits half an ascent above the line and the baseline half an ascent below it,
        // so the text is vertically centred on the line.
        float y = dd.y1 - Math.abs(fm.top) / 2;
        float h1 = Math.abs(fm.top) + Math.abs(fm.bottom);
        float h2 = Math.abs(fm.top);
        mTextPaint.measureText(label);
        mTextPaint.setColor(0xFF000000);
        if (mShowInfoPane) {
            if (y < mInfoPaneRect.top) {
                y = mInfoPaneRect.top;
            }
            if (y + h1 > mInfoPaneRect.bottom) {
                y = mInfoPaneRect.bottom - h1;
            }
            // Erase the pane's full width behind the label so other labels under it are hidden.
            canvas.drawRect(mInfoPaneRect.left, y, mInfoPaneRect.right, y + h1, mCurrentPriceErasePaint);
            if (mInfoPaneOnLeft) {
                mTextPaint.setTextAlign(Align.RIGHT);
                canvas.drawText(label, mInfoPaneRect.right - 1, y + h2, mTextPaint);
            }
            else {
                mTextPaint.setTextAlign(Align.LEFT);
                canvas.drawText(label, mInfoPaneRect.left, y + h2, mTextPaint);
            }
        }
        else {
            mTextPaint.setTextAlign(Align.LEFT);
            canvas.drawText(label, mChartRect.left, y, mTextPaint);
        }
    }

    /**
     * Draws the middle line at the start price, the vertical time dividers with their labels under
     * the border, and the horizontal price dividers with their labels in the info pane or over the
     * chart's left edge.
     */
    private void drawGridLine(Canvas canvas) {
        float y = mChartRect.top + mChartRect.height() / 2.0f;
        canvas.drawLine(mChartRect.left, y, mChartRect.right, y, mGridLinePaint);
        FontMetrics fm = mTextPaint.getFontMetrics();
        float hh = Math.abs(fm.top);
        mTextPaint.setColor(mAxisTextColor);
        mTextPaint.setTextAlign(Align.CENTER);
        for (TimeDivider e : mTimeDividerList) {
            // Time lines span the whole inside of the border, through both the chart and the
            // volume pane.
            canvas.drawLine(e.x, mBorderRect.top + mBorderWidth, e.x, mBorderRect.bottom - mBorderWidth,
                    mGridLinePaint);
            if (mShowTimeLabel) {
                canvas.drawText(e.label, e.x, mBorderRect.bottom + hh, mTextPaint);
            }
        }
        mTextPaint.setColor(mAxisPriceTextColor);
        for (PriceDivider e : mPriceDividerList) {
            canvas.drawLine(mChartRect.left, e.y, mChartRect.right, e.y, mGridLinePaint);
            if (mShowInfoPane) {
                if (mInfoPaneOnLeft) {
                    mTextPaint.setTextAlign(Align.RIGHT);
                    // Adding half the ascent to the line's y roughly centres the label on its grid
                    // line.
                    canvas.drawText(e.label, mInfoPaneRect.right - 1, e.y + hh / 2, mTextPaint);
                }
                else {
                    mTextPaint.setTextAlign(Align.LEFT);
                    canvas.drawText(e.label, mInfoPaneRect.left, e.y + hh / 2, mTextPaint);
                }
            }
            else {
                mTextPaint.setTextAlign(Align.LEFT);
                canvas.drawText(e.label, mChartRect.left, e.y + hh / 2, mTextPaint);
            }
        }
    }

    /**
     * Paints four filled strips. Left and right cover the full height, and top and bottom fill
     * only the space between them, so the corners are painted once.
     */
    private void drawBorder(Canvas canvas) {
        if (mBorderWidth > 0) {
            Rect r = new Rect(mBorderRect.left, mBorderRect.top, mBorderRect.left + mBorderWidth, mBorderRect.bottom);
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
        }
    }

    /**
     * Draws the horizontal axis between chart and volume pane and the vertical axis column between
     * info pane and chart. With a volume pane, the vertical axis is split in two around the
     * horizontal one, which already covers the shared row.
     */
    private void drawAxis(Canvas canvas) {
        if (mAxisWidth > 0) {
            Rect r = new Rect();
            if (mShowVolumePane) {
                r.set(mBorderRect.left + mBorderWidth, mChartRect.bottom,
                        mBorderRect.right - mBorderWidth, mChartRect.bottom + mAxisWidth);
                canvas.drawRect(r, mAxisPaint);
                if (mShowInfoPane) {
                    int lineX;
                    if (mInfoPaneOnLeft) {
                        lineX = mInfoPaneRect.right;
                    }
                    else {
                        // When the pane is on the right, the axis column is the gap between the
                        // chart's right edge and the pane's left edge.
                        lineX = mChartRect.right;
                    }
                    r.set(lineX, mBorderRect.top + mBorderWidth, lineX + mAxisWidth, mChartRect.bottom);
                    canvas.drawRect(r, mAxisPaint);
                    r.set(lineX, mVolumePaneRect.top, lineX + mAxisWidth, mBorderRect.bottom - mBorderWidth);
                    canvas.drawRect(r, mAxisPaint);
                }
            }
            else if (mShowInfoPane) {
                int lineX;
                if (mInfoPaneOnLeft) {
                    lineX = mInfoPaneRect.right;
                }
                else {
                    lineX = mChartRect.right;
                }
                r.set(lineX, mBorderRect.top + mBorderWidth, lineX + mAxisWidth, mBorderRect.bottom - mBorderWidth);
                canvas.drawRect(r, mAxisPaint);
            }
        }
    }

    /**
     * Connects neighbouring bars with line segments for the price and average curves and draws one
     * volume bar per point from its top to the pane bottom. Fewer than two points means no
     * segment, so nothing is drawn, not even a lone volume bar.
     */
    private void drawChart(Canvas canvas) {
        if (mChartDrawDataList == null || mChartDrawDataList.size() <= 1) {
            return;
        }

        ChartDrawData p = mChartDrawDataList.get(0);
        if (mShowVolumePane) {
            // The first point's volume bar and mark are drawn before the loop, because the loop
            // handles each later point only once it becomes p.
            canvas.drawLine(p.x, p.volumeY1, p.x, mVolumePaneRect.bottom - 1, mVolumeBarPaint);
        }
        drawMark(canvas, 0);
        for (int i = 1; i < mChartDrawDataList.size(); ++i) {
            ChartDrawData d = mChartDrawDataList.get(i);
            canvas.drawLine(p.x, p.y1, d.x, d.y1, mCurvePaint);
            if (mShowAvgCurve) {
                canvas.drawLine(p.x, p.y2, d.x, d.y2, mAvgCurvePaint);
            }
            p = d;
            if (mShowVolumePane) {
                canvas.drawLine(p.x, p.volumeY1, p.x, mVolumePaneRect.bottom - 1, mVolumeBarPaint);
            }
            drawMark(canvas, i);
        }
    }

    /**
     * Draws the high or low price label at the given bar when that bar holds the session extreme.
     * Each label is centred on the bar but kept inside the chart's left and right edges by
     * clamping to half its width.
     */
    private void drawMark(Canvas canvas, int index) {
        if (!mShowHighLowMark || mChartDrawDataList == null || mChartDrawDataList.size() <= 0) {
            return;
        }

        if (index == mHighPriceIndex) {
            mTextPaint.setColor(mHighMarkColor);
            ChartData d = mChartDataList.get(index);
            ChartDrawData cd = mChartDrawDataList.get(index);
            String label = String.format("%.2f", d.highPrice / 100.0);
            float w = mTextPaint.measureText(label) / 2;
            float x = Math.min(Math.max(cd.x, mChartRect.left + w), mChartRect.right - 1 - w);
            float hh = Math.abs(mTextPaint.getFontMetrics().bottom);
            mTextPaint.setTextAlign(Align.CENTER);
            // The baseline sits one descent above the high point, so the label's lowest pixels
            // touch the high.
            canvas.drawText(label, x, cd.yHigh - hh, mTextPaint);
        }
        if (index == mLowPriceIndex) {
            mTextPaint.setColor(mLowMarkColor);
            ChartData d = mChartDataList.get(index);
            ChartDrawData cd = mChartDrawDataList.get(index);
            String label = String.format("%.2f", d.lowPrice / 100.0);
            float w = mTextPaint.measureText(label) / 2;
            float x = Math.min(Math.max(cd.x, mChartRect.left + w), mChartRect.right - 1 - w);
            float hh = Math.abs(mTextPaint.getFontMetrics().top);
            mTextPaint.setTextAlign(Align.CENTER);
            // The baseline sits one ascent below the low point, so the label's top touches the
            // low.
            canvas.drawText(label, x, cd.yLow + hh, mTextPaint);
        }
    }

    /**
     * Draws the price-range labels at the chart's top, bottom and middle, the max-volume label at
     * the volume pane's top, and the open and close times at the ends of the time axis. The same
     * text paint state is reset for each group.
     */
    private void drawMinMaxLabel(Canvas canvas) {
        if (mChartDrawDataList == null || mChartDrawDataList.size() <= 0) {
            return;
        }
        FontMetrics fm = mTextPaint.getFontMetrics();
        final float hh = Math.abs(fm.top);
        String startPriceLabel = String.format("%.2f", mStartPrice / 100.0);
        // Half the chart height plus half the ascent roughly centres the start-price label on the
        // middle grid line.
        float startPriceY = mChartRect.top + (mChartRect.height() + hh) / 2;
        mTextPaint.setColor(mAxisPriceTextColor);
        if (mShowInfoPane) {
            if (mInfoPaneOnLeft) {
                mTextPaint.setTextAlign(Align.RIGHT);
                canvas.drawText(mMaxLabel, mInfoPaneRect.right - 1, mChartRect.top + hh, mTextPaint);
                // The minimum label's baseline sits one pixel above the chart bottom, so it stays
                // inside the chart.
                canvas.drawText(mMinLabel, mInfoPaneRect.right - 1, mChartRect.bottom - 1, mTextPaint);
                canvas.drawText(startPriceLabel, mInfoPaneRect.right - 1, startPriceY, mTextPaint);
            }
            else {
                mTextPaint.setTextAlign(Align.LEFT);
                canvas.drawText(mMaxLabel, mInfoPaneRect.left, mChartRect.top + hh, mTextPaint);
                canvas.drawText(mMinLabel, mInfoPaneRect.left, mChartRect.bottom - 1, mTextPaint);
                canvas.drawText(startPriceLabel, mInfoPaneRect.left, startPriceY, mTextPaint);
            }
        }
        else {
            mTextPaint.setTextAlign(Align.LEFT);
            canvas.drawText(mMaxLabel, mChartRect.left, mChartRect.top + hh, mTextPaint);
            canvas.drawText(mMinLabel, mChartRect.left, mChartRect.bottom - 1, mTextPaint);
            canvas.drawText(startPriceLabel, mChartRect.left, startPriceY, mTextPaint);
        }
        if (mShowVolumePane) {
            if (mShowInfoPane) {
                if (mInfoPaneOnLeft) {
                    mTextPaint.setTextAlign(Align.RIGHT);
                    canvas.drawText(mMaxVolumeLabel, mInfoPaneRect.right - 1, mVolumePaneRect.top + hh, mTextPaint);
                }
                else {
                    mTextPaint.setTextAlign(Align.LEFT);
                    canvas.drawText(mMaxVolumeLabel, mInfoPaneRect.left, mVolumePaneRect.top + hh, mTextPaint);
                }
            }
            else {
                mTextPaint.setTextAlign(Align.LEFT);
                canvas.drawText(mMaxVolumeLabel, mChartRect.left, mVolumePaneRect.top + hh, mTextPaint);
            }
        }
        if (mShowTimeLabel) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            mTextPaint.setTextAlign(Align.LEFT);
            mTextPaint.setColor(mAxisTextColor);
            cal.setTimeInMillis(mOpenTime);
            canvas.drawText(String.format("%tT", cal).substring(0, 5), mChartRect.left, mBorderRect.bottom + hh,
                    mTextPaint);
            mTextPaint.setTextAlign(Align.RIGHT);
            // A close shifted past midnight by reloadData, such as 30:00, formats as the clock
            // time 06:00.
            cal.setTimeInMillis(mCloseTime);
            canvas.drawText(String.format("%tT", cal).substring(0, 5), mChartRect.right - 1, mBorderRect.bottom + hh,
                    mTextPaint);
        }
    }

    /**
     * Draws crosshair lines through the snapped point. The horizontal line spans the chart, and
     * the vertical line spans the full inside of the border. The overlay is clipped to the info
     * pane so long values cannot spill over the chart.
     */
    private void drawCross(Canvas canvas) {
        if (!mInteractive || !mDrawCross) {
            return;
        }

        canvas.drawLine(mChartRect.left, mCrossY, mChartRect.right, mCrossY, mCrossLinePaint);
        canvas.drawLine(mCrossX, mBorderRect.top + mBorderWidth, mCrossX, mBorderRect.bottom - mBorderWidth,
                mCrossLinePaint);

        if (mShowInfoPane) {
            canvas.save();
            canvas.clipRect(mInfoPaneRect);
            drawInfo(canvas);
            canvas.restore();
        }
    }

    /**
     * Fills the info pane with the background, then writes pairs of lines. Each label is
     * left-aligned on one line, and its value is right-aligned on the line below. There are three
     * pairs, or five when the volume pane is shown, which adds the average price and the bar
     * volume.
     */
    private void drawInfo(Canvas canvas) {
        Resources res = getResources();
        Rect r = mInfoPaneRect;
        if (mInfoOverlayBackground != null) {
            mInfoOverlayBackground.setBounds(r);
            mInfoOverlayBackground.draw(canvas);
        }
        FontMetrics fm = mTextPaint.getFontMetrics();
        float h1 = Math.abs(fm.bottom) + Math.abs(fm.top) + Math.abs(fm.leading);
        float hh = 2 * h1;
        // h3 is the distance from the pane top to the first baseline. Each label and value pair
        // then takes two text lines, hh.
        float h3 = Math.abs(fm.top) + Math.abs(fm.leading);

        float y = r.top + h3;
        mTextPaint.setColor(mInfoLabelTextColor);
        mTextPaint.setTextAlign(Align.LEFT);
        canvas.drawText(res.getText(R.string.ndc_label_time).toString(), r.left, y, mTextPaint);
        y += hh;

        canvas.drawText(res.getText(R.string.ndc_label_latest_price).toString(), r.left, y, mTextPaint);
        y += hh;

        canvas.drawText(res.getText(R.string.ndc_label_rise).toString(), r.left, y, mTextPaint);
        if (mShowVolumePane) {
            y += hh;
            canvas.drawText(res.getText(R.string.ndc_label_avg_price).toString(), r.left, y, mTextPaint);
            y += hh;
            canvas.drawText(res.getText(R.string.ndc_label_latest_number).toString(), r.left, y, mTextPaint);
        }

        // Values start one line below their labels, at the same two-line spacing.
        y = r.top + h3 + h1;
        mTextPaint.setTextAlign(Align.RIGHT);
        mTextPaint.setColor(mInfoTextColor);
        canvas.drawText(mOverlayTime, r.right, y, mTextPaint);
        y += hh;

        mTextPaint.setColor(mOverlayPriceColor);
        canvas.drawText(mOverlayPrice, r.right, y, mTextPaint);
        y += hh;

        mTextPaint.setColor(mOverlayPriceColor);
        canvas.drawText(mOverlayRise, r.right, y, mTextPaint);
        if (mShowVolumePane) {
            y += hh;
            mTextPaint.setColor(mOverlayAvgPriceColor);
            canvas.drawText(mOverlayAvgPrice, r.right, y, mTextPaint);
            y += hh;
            mTextPaint.setColor(mInfoTextColor);
            canvas.drawText(mOverlayVolume, r.right, y, mTextPaint);
        }
    }

    /**
     * When interactive, every touch is consumed. Down starts the crosshair, move follows it, up
     * hides it after one second, and cancel hides it at once. Non-interactive views pass touches
     * to the default View handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        if (!mInteractive) {
            handled = super.onTouchEvent(event);
        }
        else {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                enterInteractiveMode(event);
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                moveCross(event);
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                // The delayed hide can be called off by a new down or move within the second,
                // which lets the user lift and touch again without the crosshair flickering.
                postDelayed(cancelInteractiveOp, 1000);
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                leaveInteractiveMode();
                handled = true;
                break;
            default:
                handled = super.onTouchEvent(event);
                break;
            }
        }
        return handled;
    }

    /**
     * Any pending hide is dropped first. The crosshair starts only when the touch falls inside the
     * chart, horizontally no farther right than the last data point, so empty future minutes do
     * not start it.
     */
    private void enterInteractiveMode(MotionEvent event) {
        removeCallbacks(cancelInteractiveOp);
        if (!mIsInteractiveMode && mChartDataList != null && mChartDrawDataList != null
                && mChartDrawDataList.size() > 0) {
            ChartDrawData lastData = mChartDrawDataList.get(mChartDrawDataList.size() - 1);
            float x = event.getX();
            float y = event.getY();
            if (!mChartRect.isEmpty() && x >= mChartRect.left && x <= lastData.x && y >= mChartRect.top
                    && y < mChartRect.bottom) {
                mIsInteractiveMode = true;
                moveCross(event);
            }
        }
    }

    /**
     * Moves before a valid down do nothing, because mIsInteractiveMode stays false.
     */
    private void moveCross(MotionEvent event) {
        removeCallbacks(cancelInteractiveOp);
        if (mIsInteractiveMode) {
            recalcCross(event);
        }
    }

    /**
     * Removes any pending hide and, if a crosshair was active, clears it and redraws.
     */
    private void leaveInteractiveMode() {
        removeCallbacks(cancelInteractiveOp);
        if (mIsInteractiveMode) {
            mIsInteractiveMode = false;
            mDrawCross = false;
            invalidate();
        }
    }

    /**
     * Clamps the touch x between the chart's left edge and the last point's x. It then finds the
     * bar whose span holds x and builds the overlay strings and colours from that bar. The
     * vertical line follows the finger's clamped x, while the horizontal line snaps to that bar's
     * last price.
     */
    private void recalcCross(MotionEvent event) {
        mDrawCross = true;
        if (mIsInteractiveMode && mChartDataList != null && mChartDrawDataList != null && mChartDrawDataList.size() > 0) {
            ChartDrawData lastData = mChartDrawDataList.get(mChartDrawDataList.size() - 1);
            float x = event.getX();
            float y = event.getY();
            if (!mChartRect.isEmpty()) {
                if (x < mChartRect.left) {
                    x = mChartRect.left;
                }
                if (x >= lastData.x) {
                    x = lastData.x;
                }
                if (y < mChartRect.top) {
                    y = mChartRect.top;
                }
                if (y >= mChartRect.bottom) {
                    y = mChartRect.bottom - 1;
                }

                // Chooses the first i with x from point i up to, but not including, point i+1. If
                // none matches, x is at or past the last point and the last bar is used.
                int index = mChartDrawDataList.size() - 1;
                for (int i = 0; i < mChartDrawDataList.size() - 1; ++i) {
                    ChartDrawData d1 = mChartDrawDataList.get(i);
                    ChartDrawData d2 = mChartDrawDataList.get(i + 1);
                    if (x >= d1.x && x < d2.x) {
                        index = i;
                        break;
                    }
                }

                mCrossX = x;
                ChartDrawData cd = mChartDrawDataList.get(index);
                ChartData d = mChartDataList.get(index);
                mCrossY = cd.y1;

                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTimeInMillis(d.time);
                mOverlayTime = String.format("%tT", cal).substring(0, 5);
                mOverlayPrice = String.format("%.2f", d.lastPrice / 100.0);
                // Change from the start price as a percentage. For example, a start of 10000 and a
                // last of 10150 give 1.50%.
                double rise = (d.lastPrice - mStartPrice) * 100.0 / mStartPrice;
                mOverlayRise = String.format("%.2f%%", rise);
                mOverlayAvgPrice = String.format("%.2f", d.avgPrice / 100.0);
                int vol = d.totalVolume;
                // The first bar's own volume is its whole cumulative total. Later bars subtract
                // the previous total.
                if (index > 0) {
                    vol -= mChartDataList.get(index - 1).totalVolume;
                }
                mOverlayVolume = String.format("%d", vol);

                // Prices above the start use the increasing colour, those below the decreasing
                // colour, and equal ones the flat colour. The average price is coloured the same
                // way.
                if (d.lastPrice > mStartPrice) {
                    mOverlayPriceColor = mIncreasingTextColor;
                }
                else if (d.lastPrice < mStartPrice) {
                    mOverlayPriceColor = mDecreasingTextColor;
                }
                else {
                    mOverlayPriceColor = mFlatTextColor;
                }

                if (d.avgPrice > mStartPrice) {
                    mOverlayAvgPriceColor = mIncreasingTextColor;
                }
                else if (d.avgPrice < mStartPrice) {
                    mOverlayAvgPriceColor = mDecreasingTextColor;
                }
                else {
                    mOverlayAvgPriceColor = mFlatTextColor;
                }
            }
        }

        invalidate();
    }
}
