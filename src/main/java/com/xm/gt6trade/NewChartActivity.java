/*
 * Shows a price chart for the one product named by the intent extra, using an intraday line view
 * for time code "S1" and a bar view (NewKChart) for every other period. onCreate restores the
 * period and chart style, then wires either a popup picker or a row of toggle buttons to
 * changeTimeCode and finishes with applyTimeCode. changeTimeCode asks AppSession to restart the
 * chart data and reapplies the views. Chart broadcasts from AppSession make updateChart copy the
 * session's data lists into the widget types and reload whichever chart is visible. Broadcasts are
 * received only between onResume and onPause.
 */
package com.xm.gt6trade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.core.Calc;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.widgets.CandlestickChart;
import com.xm.gt6trade.widgets.DailyChart;
import com.xm.gt6trade.widgets.NewDailyChart;
import com.xm.gt6trade.widgets.NewKChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewChartActivity extends NavChildActivity implements AppSession.BroadcastReceiver {
	private String mProductCode;
	/**
	 * "S1" selects the intraday view; any other code selects the K chart with that period. It is
	 * compared case-insensitively everywhere.
	 */
	private String mCurrentTimeCode;
	private NewKChart mKChartView;
	private NewDailyChart mDailyChartView;
	private Button mChartTypeButton;
	/**
	 * Chart style for the K chart: 0 candle, 1 OHLC, 2 curve, as shown by the icons in
	 * applyChartType.
	 */
	private int mChartType;
	private ToggleButton[] mChartTypeSwitchButtons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_chart);
        
        if (!AppSession.getInstance().isConnected()) {
        	finish();
        }

		Bundle b = getIntent().getExtras();
		mProductCode = b.getString("com.xm.gt6trade.ProductCode");
		
		Merp product = AppSession.getInstance().getMerp(mProductCode);
		// An unknown product code closes the screen before any view is wired.
		if (product == null) {
			finish();
			return;
		}
		
		TextView productNameTitle = (TextView)findViewById(R.id.productNameTitle);
		productNameTitle.setText(product.productName);
		
		mDailyChartView = (NewDailyChart)findViewById(R.id.DailyChartView);
		mKChartView = (NewKChart)findViewById(R.id.KChartView);
		
		mChartTypeButton = (Button)findViewById(R.id.chartTypeButton);
		
		// In market mode the intraday chart hides its volume pane and average curve.
		if (AppSession.getInstance().isMarketMode()) {
			mDailyChartView.setShowVolumePane(false);
			mDailyChartView.setShowAvgCurve(false);
		}
			
		// Values saved in onSaveInstanceState keep the period and style across recreation; a first
		// launch starts on intraday with style 0.
		if (savedInstanceState != null) {
			mCurrentTimeCode = savedInstanceState.getString("currentTimeCode");
			mChartType = savedInstanceState.getInt("chartType");
		} else {
			mCurrentTimeCode = "S1";
			
			mChartType = 0;
		}
		
		// codes, btnIds, faceIds and the dialog's ids are parallel arrays, so index i in each refers
		// to the same time code. Keep them in the same order: the dialog's "which" indexes codes
		// and faceIds directly.
		final String[] codes = new String[] { "S1", "D1", "W1", "MN", "M1", "M5", "M15", "M30", "H1", "H4" };
		int[] btnIds = new int[] { R.id.chartTypeS1Button, R.id.chartTypeD1Button, R.id.chartTypeW1Button, R.id.chartTypeMNButton,
				R.id.chartTypeM1Button, R.id.chartTypeM5Button, R.id.chartTypeM15Button, R.id.chartTypeM30Button,
				R.id.chartTypeH1Button, R.id.chartTypeH4Button };
		int[] faceIds = new int[] { R.string.chart_face_s1, R.string.chart_face_d1, R.string.chart_face_w1, R.string.chart_face_mn,
				R.string.chart_face_m1, R.string.chart_face_m5, R.string.chart_face_m15, R.string.chart_face_m30,
				R.string.chart_face_h1, R.string.chart_face_h4 };

		final Button popupButton = (Button)findViewById(R.id.chartTypePopupButton);
		final Resources res = getResources();
		// The layout offers either a popup button or a row of toggles, and the presence of
		// chartTypePopupButton picks the popup form.
		if (popupButton != null) {
			popupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(NewChartActivity.this);
					
					// Labels are read from resources on each click, in the same order as codes.
					int[] ids = new int[] { R.string.chart_s1, R.string.chart_d1, R.string.chart_w1, R.string.chart_mn,
							R.string.chart_m1, R.string.chart_m5, R.string.chart_m15, R.string.chart_m30,
							R.string.chart_h1, R.string.chart_h4 };
					final CharSequence[] items = new CharSequence[ids.length];
					for (int i = 0; i < items.length; i++) {
						items[i] = res.getText(ids[i]);
					}
					
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// For example, picking the fifth item (which = 4) sets the M1 face on
							// the button and calls changeTimeCode("M1").
							popupButton.setText(res.getText(faceIds[which]));
							changeTimeCode(codes[which]);
						}
					});
					
				    AlertDialog dlg = builder.create();
				    dlg.show();
				}
			});
		
			// Shows the face for the restored period; if no code matches, the button keeps its
			// layout text.
			for (int i = 0; i < btnIds.length; i++) {
				if (mCurrentTimeCode.equalsIgnoreCase(codes[i])) {
					popupButton.setText(res.getText(faceIds[i]));
					break;
				}
			}
		} else {	
			// The toggles act as one radio group, one per entry in codes.
			mChartTypeSwitchButtons = new ToggleButton[btnIds.length];
			for (int i = 0; i < btnIds.length; i++) {
				mChartTypeSwitchButtons[i] = (ToggleButton)findViewById(btnIds[i]);
				final int btnIndex = i;
				mChartTypeSwitchButtons[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						// A ToggleButton flips itself on click, so the clicked one is re-checked
						// and all others unchecked to keep exactly one checked.
						for (int k = 0; k < mChartTypeSwitchButtons.length; k++) {
							if (k == btnIndex) {
								mChartTypeSwitchButtons[k].setChecked(true);
							} else {
								mChartTypeSwitchButtons[k].setChecked(false);
							}
						}
						
						changeTimeCode(codes[btnIndex]);
					}
				});
			}
			
			// Sets the checked toggle to match the restored period.
			for (int i = 0; i < btnIds.length; i++) {
				if (mCurrentTimeCode.equalsIgnoreCase(codes[i])) {
					mChartTypeSwitchButtons[i].setChecked(true);
				} else {
					mChartTypeSwitchButtons[i].setChecked(false);
				}
			}
		}
		
		mChartTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles 0 → 1 → 2 → 0.
				mChartType++;
				if (mChartType > 2)
					mChartType = 0;
				
				applyChartType();
			}
		});
		
		// Shows the right view and loads whatever data the session already holds, without
		// restarting the data feed.
		applyTimeCode();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the unregister in onPause so broadcasts reach the screen only while it is in
		// front.
		AppSession.getInstance().registerBroadcastReceiver(this);
	}

	@Override
	protected void onPause() {
		AppSession.getInstance().unregisterBroadcastReceiver(this);
		
		super.onPause();
	}

	@Override
	public void onBroadcastMessage(AppSession session, Object msg) {
		if (!(msg instanceof Map)) {
			return;
		}

		Map<?, ?> m = (Map<?, ?>)msg;

		String messageType = m.get("messageType").toString();
		if (messageType.equalsIgnoreCase("LOGOUT")) {
			Object reason = m.get("reason");
			
			CharSequence reasonMessage = null;
			
			// Only DISCONNECTED and KICKED show a dialog; any other or missing reason leaves the
			// screen as it is.
			if (reason instanceof String) {
				String reasonStr = (String)reason;
				if (reasonStr.equalsIgnoreCase("DISCONNECTED")) {
					reasonMessage = getText(R.string.logout_reason_disconnect);
				} else if (reasonStr.equalsIgnoreCase("KICKED")) {
					reasonMessage = getText(R.string.logout_reason_other_in);
				}
			}
			
			if (reasonMessage != null) {
				AlertDialog.Builder emergencyExitDialogBuilder = new AlertDialog.Builder(this);
				emergencyExitDialogBuilder.setMessage(reasonMessage);
				
				// Both OK and cancel close the activity, so the dialog cannot be dismissed while
				// staying on this screen.
				emergencyExitDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				
				emergencyExitDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				
				AlertDialog emergencyExitDialog = emergencyExitDialogBuilder.create();
				
				emergencyExitDialog.show();
			}
		} else if (messageType.equalsIgnoreCase("INIT_CHART")) {
			updateChart(true);
		} else if (messageType.equalsIgnoreCase("UPDATE_CHART")) {
			updateChart(false);
		} else if (messageType.equalsIgnoreCase("RESET_CHART")) {
			// A reset clears only the K chart; the intraday view keeps its data.
			resetChart();
		}
	}
	
	/**
	 * Switches which chart is visible. The style button is shown only for the K chart. The K chart
	 * gets the new code and the current style before the reload.
	 */
	private void applyTimeCode() {
		if (mCurrentTimeCode.equalsIgnoreCase("S1")) {
			mDailyChartView.setVisibility(View.VISIBLE);
			mKChartView.setVisibility(View.GONE);
			mChartTypeButton.setVisibility(View.GONE);
		} else {
			mDailyChartView.setVisibility(View.GONE);
			mKChartView.setVisibility(View.VISIBLE);
			
			mKChartView.changeTimeCode(mCurrentTimeCode);
			
			mChartTypeButton.setVisibility(View.VISIBLE);
			applyChartType();
		}
		
		// Reloads so the chart that has just become visible shows current data.
		updateChart(false);
	}

	/**
	 * Pushes the style to the K chart and sets the matching icon on the style button.
	 */
	private void applyChartType() {
		mKChartView.setChartType(mChartType);
		
		int cid;
		if (mChartType == 0) {
			cid = R.drawable.ic_chart_type_candle;
		} else if (mChartType == 1) {
			cid = R.drawable.ic_chart_type_ohlc;
		} else {
			cid = R.drawable.ic_chart_type_curve;
		}
		
		mChartTypeButton.setCompoundDrawablesWithIntrinsicBounds(cid, 0, 0, 0);
	}

	/**
	 * Selecting the current code again does nothing, so the data feed is not restarted. The field
	 * is set first because applyTimeCode reads it.
	 */
	private void changeTimeCode(String timeCode) {
		if (mCurrentTimeCode == null || !mCurrentTimeCode.equalsIgnoreCase(timeCode)) {
			mCurrentTimeCode = timeCode;

			AppSession.getInstance().restartChartData(mProductCode, timeCode);
		
			applyTimeCode();
		}
	}
	
	/**
	 * Rebuilds the visible chart from AppSession's current list, converting each session record
	 * into the widget's ChartData.
	 */
	private void updateChart(boolean init) {
		AppSession app = AppSession.getInstance();

		if (mCurrentTimeCode.equalsIgnoreCase("S1")) {
			int startPrice = 0;
			final MerpOrder curOrder = app.getOrder(mProductCode);
			if (null != curOrder) {
				// The start price is the order's close price passed through Calc.fixCurrency and
				// truncated to int; it stays 0 when the product has no order.
				startPrice = (int)Calc.fixCurrency(curOrder.closePrice);
			}
			
			List<DailyChart.GraphData> graphDataList = app.getDailyChartDataList();
			List<NewDailyChart.ChartData> chartDataList = new ArrayList<NewDailyChart.ChartData>();
			for (final DailyChart.GraphData e : graphDataList) {
				final NewDailyChart.ChartData d = new NewDailyChart.ChartData();
				d.time = e.mTime;
				d.lastPrice = e.mLastPrice / 1;
				d.avgPrice = e.mAvgPrice / 1;
				d.highPrice = e.mHighPrice / 1;
				d.lowPrice = e.mLowPrice / 1;
				d.totalVolume = e.mCount;
				chartDataList.add(d);
			}

			// The server's open and close times are passed along with the points.
			mDailyChartView.reloadData(startPrice, app.getServerOpenTime(), app.getServerCloseTime(), chartDataList);
		} else {
			List<CandlestickChart.GraphData> graphDataList = AppSession.getInstance().getKChartDataList();
			List<NewKChart.ChartData> chartDataList = new ArrayList<NewKChart.ChartData>();
			// Only time and open, close, high and low prices are copied for the K chart; no
			// volume.
			for (final CandlestickChart.GraphData e : graphDataList) {
				final NewKChart.ChartData d = new NewKChart.ChartData();
				d.time = e.mTime;
				d.openPrice = e.mOpenPrice / 1;
				d.closePrice = e.mClosePrice / 1;
				d.highPrice = e.mHighPrice / 1;
				d.lowPrice = e.mLowPrice / 1;
				chartDataList.add(d);
			}
			
			mKChartView.reloadData(chartDataList);
		}
	}
	
	private void resetChart() {
		mKChartView.clearData();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read back in onCreate.
        outState.putString("currentTimeCode", mCurrentTimeCode);
        outState.putInt("chartType", mChartType);
    }
}
