/*
 * Lets the user change the stop-loss price of one open position while watching the product's last
 * price. onCreate finds the position by id or by product code and side, depending on the session's
 * trade server type, and leaves the screen if the position or its product is missing. Tapping
 * modify checks the typed price, starts the change through AppSession and shows a modal dialog
 * until the completion listener or a timeout calls onActionChangePriceFinished. Between onResume
 * and onPause, quote pushes for the product refresh the last-price field.
 */
package com.xm.gt6trade;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.Position;
import com.xm.util.ViewHelper;

import java.util.Map;

public class ModifyPriceActivity extends NavChildActivity implements AppSession.BroadcastReceiver {
	private EditText mInputStopLossPrice;
	private TextView mLastPrice;
	private String mProductCode;
	private boolean mIsBuy;
	/**
	 * Used only when the trade server type is 82; otherwise the product code and side identify the
	 * position.
	 */
	private int mPositionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_price);

		Bundle extras = getIntent().getExtras();
		mPositionId = extras.getInt("com.xm.gt6trade.PositionId");
		mProductCode = extras.getString("com.xm.gt6trade.ProductCode");
		mIsBuy = extras.getBoolean("com.xm.gt6trade.IsBuy");

		Position p;
		// The same server-type test picks the request in actionModify, so the two branches must
		// change together.
		if (AppSession.getInstance().getTradeServerType() == 82) {
			p = AppSession.getInstance().getPosition(mPositionId);
		} else {
			p = AppSession.getInstance().getPositionByProductCode(mProductCode, mIsBuy);
		}
		if (p == null) {
			goBack();
			return;
		}

		Merp m = AppSession.getInstance().getMerp(p.mProductCode);
		if (m == null) {
			goBack();
			return;
		}

		TextView productCode = (TextView) findViewById(R.id.productCode);
		TextView productName = (TextView) findViewById(R.id.productName);
		TextView dealType = (TextView) findViewById(R.id.dealType);
		mLastPrice = (TextView) findViewById(R.id.lastPrice);
		TextView priceSpan = (TextView) findViewById(R.id.priceSpan);
		mInputStopLossPrice = (EditText) findViewById(R.id.inputStopLossPrice);
		Button modifyButton = (Button) findViewById(R.id.modifyButton);

		productCode.setText(m.productCode);
		productName.setText(m.productName);
		dealType.setText(getResources().getText(p.mIsBuy ? R.string.order_buy : R.string.order_sell));
		// The span is only displayed; actionModify does not check the new price against it.
		priceSpan.setText(AppSession.getInstance().formatCurrency(m.productCode, m.span));

		// The field starts with the position's current stop loss.
		mInputStopLossPrice
				.setText(AppSession.getInstance().formatCurrency(m.productCode, p.mStopLossPrice));

		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionModify();
			}
		});

		ViewHelper.addCurrencyFilter(m.pricePrecision, mInputStopLossPrice);

		updatePrice();
	}

	void displayMessage(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void actionModify() {
		double price = 0;
		try {
			price = Double.parseDouble(mInputStopLossPrice.getText().toString());
		} catch (NumberFormatException e) {
		}
		// Zero is refused here, unlike on the open-position screen, where a zero stop means none;
		// empty or unparsable text stays 0 and fails too.
		if (price <= 0) {
			mInputStopLossPrice.requestFocus();
			displayMessage(getResources().getText(R.string.cc_invalid_price));
			return;
		}

		String id;
		if (AppSession.getInstance().getTradeServerType() == 82) {
			id = AppSession.getInstance().beginChangePrice(mPositionId, price, 0.0);
		} else {
			id = AppSession.getInstance().beginChangePrice(mProductCode, mIsBuy, price);
		}

		final ProgressDialog dialog = new ProgressDialog(this.getParent().getParent());
		dialog.setMessage(getResources().getText(R.string.cc_please_wait));
		dialog.setCancelable(false);

		final String changeId = id;
		// If the dialog is still showing after TRADE_TIMEOUT_MS, the request is dropped by its id
		// and reported as a timeout; once the listener has dismissed the dialog, this does
		// nothing.
		mInputStopLossPrice.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
					AppSession.getInstance().ignoreChangePrice(changeId);
					onActionChangePriceFinished(true, false, 0);
				}
			}
		}, Constants.TRADE_TIMEOUT_MS);

		AppSession.getInstance().listenChangePrice(id, new AppSession.OnChangePriceCompleteListener() {
			@Override
			public void onChangePriceComplete(boolean sendOk, int result) {
				dialog.dismiss();
				onActionChangePriceFinished(false, sendOk, result);
			}
		});

		dialog.show();
	}

	/**
	 * Any code not listed gives null and is reported with the generic unknown-code text.
	 */
	private CharSequence findMessage(int result) {
		int resStrId;
		switch (result) {
		case 0:
			resStrId = R.string.cp_0;
			break;
		case 2:
			resStrId = R.string.cp_2;
			break;
		case 3:
			resStrId = R.string.cp_3;
			break;
		case 22:
			resStrId = R.string.cp_22;
			break;
		default:
			return null;
		}

		return getResources().getText(resStrId);
	}

	/**
	 * A timeout closes the screen, a send failure keeps it open for another try, and only result 0
	 * closes it after a reply.
	 */
	private void onActionChangePriceFinished(boolean timedout, boolean sendOk, int result) {
		if (timedout) {
			displayMessage(getResources().getText(R.string.cc_timedout));
			goBack();
			return;
		}

		if (!sendOk) {
			displayMessage(getResources().getText(R.string.cc_send_failed));
			return;
		}

		CharSequence message = findMessage(result);
		if (message == null)
			message = String.format(getResources().getText(R.string.cc_unknown_result_code).toString(), result);

		displayMessage(message);
		switch (result) {
		case 0:
			goBack();
			break;
		default:
			break;
		}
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
	public void onBroadcastMessage(AppSession session, Object msg) {
		if (msg instanceof Map) {
			Map map = (Map) msg;
			if (map.get("messageType").toString().equalsIgnoreCase("PUSH_ORDER")) {
				MerpOrder o = AppSession.getInstance().getLastOrder();
				if (o != null && o.productCode.equalsIgnoreCase(mProductCode)) {
					updatePrice();
				}
			}
		}
	}

	/**
	 * Red for a positive trend value, green for a negative one, white at zero; the field is
	 * cleared while the session has no quote.
	 */
	private void updatePrice() {
		MerpOrder o = AppSession.getInstance().getOrder(mProductCode);
		if (o != null) {
			mLastPrice.setText(AppSession.getInstance().formatCurrency(mProductCode, o.lastPrice));

			int colorId;
			if (o.priceIncDecTrending > 0)
				colorId = R.color.nm_red;
			else if (o.priceIncDecTrending < 0)
				colorId = R.color.nm_green;
			else
				colorId = R.color.nm_white;

			int color = getResources().getColor(colorId);
			mLastPrice.setTextColor(color);
		} else {
			mLastPrice.setText("");
		}
	}
}
