/*
 * Tests chart and switch widgets without a window. Each view gets a fixed layout and is drawn on a
 * Canvas subclass that keeps only coordinates. Gestures are built as MotionEvents while
 * Robolectric's clock is advanced by hand. The assertions read the recorded shapes or widget state
 * such as bar width, view data lists and saved instance state.
 */
package com.xm.gt6trade.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.xm.gt6trade.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The chart and switch widgets, laid out alone and drawn on a canvas that records the shapes. */
@RunWith(RobolectricTestRunner.class)
public class ChartWidgetsTest {
    /**
     * Robolectric's application context; it builds every widget and gives access to the switcher
     * drawable.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Keeps the lines, rects and bitmap sources drawn on it. */
    private static class Recorder extends Canvas {
        /**
         * One entry per drawLine call, in call order: x1, y1, x2, y2.
         */
        final List<float[]> mLines = new ArrayList<>();
        /**
         * One entry per drawRect call: left, top, right, bottom.
         */
        final List<float[]> mRects = new ArrayList<>();
        /**
         * Holds copies, so each entry keeps the value it had at its call even if the caller
         * changes its Rect later.
         */
        final List<Rect> mSources = new ArrayList<>();

        /**
         * Nothing is passed on to the real canvas, and each paint is ignored.
         */
        @Override
        public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
            mLines.add(new float[] { x1, y1, x2, y2 });
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            mRects.add(new float[] { left, top, right, bottom });
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            mSources.add(new Rect(src));
        }
    }

    private static <T extends View> T laidOut(T view) {
        // Every chart is 480 by 320 px; an unlaid view has zero width and height.
        view.layout(0, 0, 480, 320);
        return view;
    }

    private static Recorder draw(View view) {
        final Recorder canvas = new Recorder();
        // View.draw runs the view's own drawing against the recorder.
        view.draw(canvas);
        return canvas;
    }

    /** A touch event with one pointer per x, all at y 100; time moves on by half a second. */
    private static MotionEvent touch(int action, float... xs) {
        final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids match the indices, so the second finger is id 1.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Each event is stamped 500 ms after the one before.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        final long t = SystemClock.uptimeMillis();
        // Down time and event time are both t. metaState, buttonState, deviceId, edgeFlags and
        // flags are 0, and the x and y precision are 1.
        return MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** One finger holds at 100 while the other spreads from 300 to 500, a frame after each move. */
    private static void pinch(View view) {
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 300));
        // Moves to 350, 400, 450 and 500, widening the gap between the fingers from 200 px to 400
        // px.
        for (int x = 350; x <= 500; x += 50) {
            view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, x));
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            // Calls computeScroll as a frame would, so any scroll or scale in progress can
            // advance.
            view.computeScroll();
        }
        // The second finger lifts before the first, ending the gesture in the usual order.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 100, 500));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 100));
    }

    /**
     * Arguments run open, high, low, close, while the fields are set one by one.
     */
    private static NewKChart.ChartData bar(int open, int high, int low, int close) {
        final NewKChart.ChartData d = new NewKChart.ChartData();
        d.openPrice = open;
        d.highPrice = high;
        d.lowPrice = low;
        d.closePrice = close;
        return d;
    }

    private CandlestickChart candles(int n) {
        final CandlestickChart chart = laidOut(new CandlestickChart(mContext));
        for (int i = 0; i < n; i++) {
            // Adds n equal bars a minute (60000 ms) apart.
            chart.addData(i * 60000L, 100, 110, 120, 90);
        }
        return chart;
    }

    /** A laid-out bar chart of n rising bars, which scrolls to the newest. */
    private NewKChart kChart(int n) {
        final NewKChart chart = laidOut(new NewKChart(mContext));
        // Replaces the data with n copies of one bar: open 100, high 120, low 90, close 110.
        chart.reloadData(Collections.nCopies(n, bar(100, 120, 90, 110)));
        return chart;
    }

    private static void assertNoNaN(List<float[]> shapes) {
        // An empty list also fails, so a chart that drew no shapes cannot pass.
        assertFalse(shapes.isEmpty());
        for (float[] s : shapes) {
            for (float f : s) {
                assertFalse(Float.isNaN(f));
            }
        }
    }

    @Test
    public void pinchWidensTheBars() {
        final CandlestickChart candles = candles(100);
        // The first rect drawn is compared; its width is right minus left.
        final float[] before = draw(candles).mRects.get(0);
        pinch(candles);
        final float[] after = draw(candles).mRects.get(0);
        // Spreading the fingers must widen that rect.
        assertTrue(after[2] - after[0] > before[2] - before[0]);

        final NewKChart bars = kChart(100);
        final float width = bars.getBarWidth();
        pinch(bars);
        // For NewKChart the bar width is read from the chart itself rather than from the drawing.
        assertTrue(bars.getBarWidth() > width);
    }

    @Test
    public void clearedCandlesShowNewBarsAfterAScroll() {
        final CandlestickChart chart = candles(100);
        // A drag from x 400 to x 100 scrolls the chart before its data is cleared.
        chart.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400));
        chart.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100));
        chart.onTouchEvent(touch(MotionEvent.ACTION_UP, 100));
        // The chart is cleared after the scroll and refilled with only three bars; the offset left
        // by the drag must not push them out of view.
        chart.resetData();
        for (int i = 0; i < 3; i++) {
            chart.addData(i * 60000L, 100, 110, 120, 90);
        }
        // the border and three bars
        assertEquals(4, draw(chart).mRects.size());
    }

    @Test
    public void flatSessionKeepsItsLinesOnTheChart() {
        final List<DailyChart.GraphData> points = new ArrayList<>();
        final List<NewDailyChart.ChartData> bars = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final DailyChart.GraphData p = new DailyChart.GraphData();
            p.mTime = i * 60000L;
            // Every price is 10000, so high equals low and the price range is zero.
            p.mLastPrice = p.mHighPrice = p.mLowPrice = p.mAvgPrice = 10000;
            p.mCount = i + 1;
            points.add(p);
            final NewDailyChart.ChartData b = new NewDailyChart.ChartData();
            b.time = i * 60000L;
            b.lastPrice = b.highPrice = b.lowPrice = b.avgPrice = 10000;
            b.totalVolume = i + 1;
            bars.add(b);
        }
        final DailyChart daily = laidOut(new DailyChart(mContext));
        daily.loadFullData(points, 10000, 0, 3600000);
        // Even with a zero price range, no line coordinate may be NaN.
        assertNoNaN(draw(daily).mLines);

        final NewDailyChart newDaily = laidOut(new NewDailyChart(mContext));
        newDaily.reloadData(10000, 0, 3600000, bars);
        assertNoNaN(draw(newDaily).mLines);
    }

    @Test
    public void barChartStateSurvivesAParcel() {
        final NewKChart chart = kChart(10);
        chart.setBarWidth(31);
        final Parcel parcel = Parcel.obtain();
        // Writes the state into a Parcel and reads it back from position 0, so it must survive
        // real parcelling.
        parcel.writeParcelable(chart.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        // The chart's class loader lets the parcel find the chart's own state class.
        final Parcelable state = parcel.readParcelable(NewKChart.class.getClassLoader());
        // A fresh chart with the same data must take the width of 31 from the state alone.
        final NewKChart restored = kChart(10);
        restored.onRestoreInstanceState(state);
        assertEquals(31f, restored.getBarWidth(), 0f);
    }

    @Test
    public void barChartShowsBarsAfterItsContentNarrows() {
        final NewKChart chart = kChart(100);
        // After narrowing the bars to 3 px, the view data list must still be built.
        chart.setBarWidth(3);
        assertNotNull(chart.mChartViewDataList);

        final NewKChart reloaded = kChart(100);
        // After a reload from 100 bars down to 10, the view data list must be rebuilt.
        reloaded.reloadData(Collections.nCopies(10, bar(100, 120, 90, 110)));
        assertNotNull(reloaded.mChartViewDataList);
    }

    @Test
    public void highLowMarksShowAsSoonAsTheyAreTurnedOn() {
        final NewKChart chart = kChart(10);
        // The call alone must set the mark text, with no further draw or data load.
        chart.setShowHighLowMark(true);
        assertNotNull(chart.mViewHighPriceText);
    }

    @Test
    public void flatBarsDrawTheirWholeWicks() {
        final NewKChart chart = laidOut(new NewKChart(mContext));
        // flat bars with both wicks, only an upper one and only a lower one
        chart.reloadData(Arrays.asList(bar(150, 200, 100, 150), bar(100, 200, 100, 100), bar(200, 200, 100, 200)));
        // Chart types 0 and 1 are each checked against the same three bars.
        for (int type = 0; type <= 1; type++) {
            chart.setChartType(type);
            final List<Float> wicks = new ArrayList<>();
            for (float[] l : draw(chart).mLines) {
                // A line with the same x at both ends counts as a wick; its length is y2 minus y1.
                if (l[0] == l[2]) {
                    wicks.add(l[3] - l[1]);
                }
            }
            // each bar's wick runs from the high of 200 to the low of 100
            assertEquals(3, wicks.size());
            assertEquals(wicks.get(0), wicks.get(1));
            assertEquals(wicks.get(0), wicks.get(2));
        }
    }

    @Test
    public void cancelledDragLeavesTheSwitchDrawnAtItsState() {
        final Switcher switcher = new Switcher(mContext);
        switcher.layout(0, 0, 100, 40);
        // Drags from 10 to 40 and then cancels, so the switch must not stay drawn where the drag
        // left it.
        switcher.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        switcher.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 40));
        switcher.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 40));
        // off shows the right end of the content
        final int end = mContext.getResources().getDrawable(R.drawable.switcher).getIntrinsicWidth() - 100;
        // The second bitmap drawn is the one whose source rect is compared.
        assertEquals(end, draw(switcher).mSources.get(1).left);
    }
}
