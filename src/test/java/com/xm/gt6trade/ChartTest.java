/*
 * Opens the chart for the first product from its row menu, and checks that the intraday view shows
 * once daily data arrives. It then switches to five-minute bars and waits for the bar data.
 * Finally it presses the chart-type button three times and reads the bar chart's type after each
 * press.
 */
package com.xm.gt6trade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.widgets.NewKChart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChartTest extends UiTestBase {

    @Test
    public void chartShowsIntradayThenBarsAndCyclesTheChartType() throws Exception {
        login("mn001", "111111", "1001");
        final AppSession s = AppSession.getInstance();
        final ListView list = list(tab("product"), R.id.mainList);
        openRowMenu(list);
        press(row(list, 0), R.id.buttonMarketChart);
        // Robolectric only records the intent the host starts. The chart activity is therefore
        // built from that recorded intent and taken through setup, which creates, starts and
        // resumes it.
        final ActivityController<NewChartActivity> controller =
                Robolectric.buildActivity(NewChartActivity.class, shadowOf((Activity) mHost).getNextStartedActivity()).setup();
        final NewChartActivity chart = controller.get();
        // The intraday view is checked only after the session's daily list fills, since an empty
        // list means the data has not arrived yet.
        waitFor(() -> !s.getDailyChartDataList().isEmpty());
        assertEquals(View.VISIBLE, chart.findViewById(R.id.DailyChartView).getVisibility());
        click(chart, R.id.chartTypeM5Button);
        waitFor(() -> !s.getKChartDataList().isEmpty());
        final NewKChart bars = (NewKChart) chart.findViewById(R.id.KChartView);
        assertEquals(View.VISIBLE, bars.getVisibility());
        // The expected values show the type moving 1, 2, then back to 0, a cycle of three that
        // wraps around.
        for (int type : new int[] { 1, 2, 0 }) {
            click(chart, R.id.chartTypeButton);
            assertEquals(type, bars.getChartType());
        }
        controller.pause();
    }
}
