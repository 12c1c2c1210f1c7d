/*
 * Shows a live price chart for the product code passed in the launching intent, using one of two
 * chart widgets chosen by the selected period code. "S1" shows the daily chart, and every other
 * code shows the candlestick chart. Choosing a period in the dialog asks AppSession to restart
 * chart data for that product and period. The chart is redrawn from the session's data lists in
 * onStart and whenever an INIT_CHART or UPDATE_CHART broadcast arrives, while RESET_CHART clears
 * the candlestick chart. A LOGOUT broadcast with a known reason shows a prompt that closes the
 * screen, and the period code survives recreation through the saved instance state.
 */
package com.xm.gt6trade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.widgets.CandlestickChart;
import com.xm.gt6trade.widgets.DailyChart;

import java.util.Map;

public class ChartActivity extends NavChildActivity implements AppSession.BroadcastReceiver {
    private String mProductCode;
    private DailyChart mDailyChart;
    private CandlestickChart mKChart;
    private TextView mProductNameTitle;
    /**
     * Selected period code; it decides which chart is visible and which session list updateChart
     * reads, so it must be set before updateChart runs in onStart.
     */
    private String mCurrentTimeCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        mProductCode = getIntent().getExtras().getString("com.xm.gt6trade.ProductCode");
        if (!AppSession.getInstance().isConnected()) {
            finish();
        }
        mKChart = (CandlestickChart) findViewById(R.id.kchart);
        mDailyChart = (DailyChart) findViewById(R.id.dailyChart);
        mProductNameTitle = (TextView) findViewById(R.id.productNameTitle);
        Merp merp = AppSession.getInstance().getMerp(mProductCode);
        if (merp != null) {
            mProductNameTitle.setText(merp.productName);
        }

        Button chartTypeButton = (Button) findViewById(R.id.chartTypeButton);
        chartTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChartActivity.this);
                // ids and codes are parallel arrays: the index of the tapped dialog item picks the
                // code, so the third entry maps to "M5" and both arrays must keep the same order
                // and length.
                int[] ids = new int[] { R.string.chart_s1, R.string.chart_m1, R.string.chart_m5,
                        R.string.chart_m15, R.string.chart_m30, R.string.chart_h1, R.string.chart_h4,
                        R.string.chart_d1, R.string.chart_w1, R.string.chart_mn };

                final String[] codes = new String[] { "S1", "M1", "M5", "M15", "M30", "H1", "H4",
                        "D1", "W1", "MN" };
                CharSequence[] items = new CharSequence[ids.length];
                Resources res = getResources();

                for (int i = 0; i < ids.length; i++) {
                    items[i] = res.getText(ids[i]);
                }

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeChartType(codes[which]);
                    }
                });
                builder.create().show();
            }
        });

        long openTime = AppSession.getInstance().getServerOpenTime();
        long closeTime = AppSession.getInstance().getServerCloseTime();
        System.out.println(String.format("Server open %d,  close %d", openTime, closeTime));

        // After recreation the saved period is restored; a fresh start begins on "S1", the daily
        // chart.
        if (savedInstanceState != null) {
            mCurrentTimeCode = savedInstanceState.getString("currentTimeCode");
        } else {
            mCurrentTimeCode = "S1";
        }
        updateUIState(mCurrentTimeCode);
    }

    private void changeChartType(String timeCode) {
        // The code is stored before the restart so any later updateChart call already reads the
        // new period.
        mCurrentTimeCode = timeCode;
        AppSession.getInstance().restartChartData(mProductCode, timeCode);
        updateUIState(timeCode);
    }

    private void updateUIState(String timeCode) {
        if (timeCode.equalsIgnoreCase("S1")) {
            mDailyChart.setVisibility(View.VISIBLE);
            mKChart.setVisibility(View.GONE);
        } else {
            mDailyChart.setVisibility(View.GONE);
            mKChart.setVisibility(View.VISIBLE);

            // Daily, weekly and monthly candles turn off the full time display, while shorter
            // periods such as "H4" keep it on.
            if (timeCode.equalsIgnoreCase("D1") || timeCode.equalsIgnoreCase("W1")
                    || timeCode.equalsIgnoreCase("MN")) {
                mKChart.setShowFullTime(false);
            } else {
                mKChart.setShowFullTime(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Draws whatever data the session already holds each time the screen becomes visible, so
        // returning to it does not wait for the next broadcast.
        updateChart(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSession.getInstance().registerBroadcastReceiver(this);
    }

    @Override
    protected void onPause() {
        AppSession.getInstance().unregisterBroadcastReceiver(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onBroadcastMessage(AppSession session, Object msg) {
        if (msg instanceof Map) {
            Map m = (Map) msg;
            String messageType = m.get("messageType").toString();
            if (messageType.equalsIgnoreCase("LOGOUT")) {
                Object reason = m.get("reason");
                CharSequence prompt = null;

                // Only a string reason of DISCONNECTED or KICKED produces a prompt; any other
                // reason leaves the screen open without a message.
                if (reason instanceof String) {
                    String s = (String) reason;
                    if (s.equalsIgnoreCase("DISCONNECTED")) {
                        prompt = getText(R.string.logout_reason_disconnect);
                    } else if (s.equalsIgnoreCase("KICKED")) {
                        prompt = getText(R.string.logout_reason_other_in);
                    }
                }

                if (prompt != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(prompt);
                    // Confirming and cancelling both finish the screen, so dismissing the prompt
                    // either way closes the chart.
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    builder.create().show();
                }
            } else if (messageType.equalsIgnoreCase("INIT_CHART")) {
                updateChart(true);
            } else if (messageType.equalsIgnoreCase("UPDATE_CHART")) {
                updateChart(false);
            } else if (messageType.equalsIgnoreCase("RESET_CHART")) {
                resetChart();
            }
        }
    }

    /**
     * Rounds a price to hundredths and scales it into an integer; for 1.25, 125 + 0.5 gives 125.5,
     * the cast drops it to 125, and the result is 1250000.
     */
    static int fixCurrency(double currency) {
        return (int) ((currency * 100 + 0.5)) * 10000;
    }

    private void updateChart(boolean init) {
        AppSession app = AppSession.getInstance();

        if (mCurrentTimeCode.equalsIgnoreCase("S1")) {
            int startPrice = 0;
            MerpOrder order = app.getOrder(mProductCode);
            // With no order for the product the start price stays 0.
            if (order != null) {
                startPrice = fixCurrency(order.closePrice);
            }
            // The daily chart is reloaded in full from the session list together with the server's
            // open and close times.
            mDailyChart.loadFullData(app.getDailyChartDataList(), startPrice,
                    app.getServerOpenTime(), app.getServerCloseTime());
        } else {
            // Every non-S1 period replaces the candlestick data with the session's current K chart
            // list.
            mKChart.resetData(AppSession.getInstance().getKChartDataList());
        }
    }

    private void resetChart() {
        // Uses the argument-free resetData, unlike updateChart, which passes the session's list.
        mKChart.resetData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the chosen period survives rotation or process recreation.
        outState.putString("currentTimeCode", mCurrentTimeCode);
    }
}
