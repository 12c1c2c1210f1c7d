/*
 * Lets the user open a position on one product, either at the current market quote or as an order
 * at a typed price, and shows that product's live buy and sell quotes. onCreate reads the product
 * code from the intent, wires the widgets and starts in market mode. Between onResume and onPause,
 * quote pushes from the AppSession broadcast refresh the prices through updatePrice. A buy or sell
 * tap runs actionOpen, which checks the inputs against the session's current quote and product
 * data and starts the request through AppSession. It then waits on a modal dialog until the
 * completion listener or a timeout calls onActionOpenFinished.
 */
package com.xm.gt6trade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.core.Calc;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.util.ViewHelper;

import java.util.List;
import java.util.Map;

public class MarketOpenPositionActivity extends NavChildActivity implements AppSession.BroadcastReceiver {

	private View mOrderPart;
	private TextView mPriceBuy;
	private EditText mInputStopLossPrice;
	private EditText mInputStopProfitPrice;
	private EditText mInputNumber;
	private EditText mInputDiff;
	private EditText mInputPrice;
	private TextView mInputProduct;
	private TextView mPriceSell;
	/**
	 * Product that every check and display uses; changeProduct replaces it, and each method looks
	 * up its quote and product data again from this code.
	 */
	private String mProductCode;

	private ToggleButton mOpenMarketButton;
	private ToggleButton mOpenOrderButton;
	private Button mSellButton;
	private Button mBuyButton;
	/**
	 * True in market mode, where the price, stop and span checks are skipped and the quote is used
	 * as the price; switchMarketType keeps it in step with the two toggles.
	 */
	private boolean mIsMarketType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_open_position);

		Bundle extras = getIntent().getExtras();
		mProductCode = extras.getString("com.xm.gt6trade.ProductCode");

		mOpenMarketButton = (ToggleButton) findViewById(R.id.openMarketButton);
		mOpenOrderButton = (ToggleButton) findViewById(R.id.openOrderButton);
		mOrderPart = findViewById(R.id.orderPart);

		mPriceBuy = (TextView) findViewById(R.id.priceBuy);
		mPriceSell = (TextView) findViewById(R.id.priceSell);
		mInputDiff = (EditText) findViewById(R.id.inputDiff);
		mInputStopProfitPrice = (EditText) findViewById(R.id.inputStopProfitPrice);
		mInputStopLossPrice = (EditText) findViewById(R.id.inputStopLossPrice);
		mInputProduct = (TextView) findViewById(R.id.inputProduct);
		mInputPrice = (EditText) findViewById(R.id.inputPrice);
		mInputNumber = (EditText) findViewById(R.id.inputNumber);
		mBuyButton = (Button) findViewById(R.id.buyButton);
		mSellButton = (Button) findViewById(R.id.sellButton);

		// If the product is unknown, the name and the price precision filters are skipped, but the
		// rest of the screen is still built.
		Merp merp = AppSession.getInstance().getMerp(mProductCode);
		if (merp != null)
			mInputProduct.setText(merp.productName);

		// Stop fields start at a formatted zero, which actionOpen reads as no stop; the diff field
		// defaults to 20.
		mInputStopLossPrice.setText(AppSession.getInstance().formatCurrency(mProductCode, 0.0));
		mInputStopProfitPrice.setText(AppSession.getInstance().formatCurrency(mProductCode, 0.0));
		mInputDiff.setText("20");

		mOpenMarketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchMarketType(true);
			}
		});

		mOpenOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchMarketType(false);
			}
		});

		mInputProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<Merp> merpList = AppSession.getInstance().getMerpList();
				CharSequence[] items = new CharSequence[merpList.size()];
				for (int i = 0; i < items.length; i++)
					items[i] = merpList.get(i).productName;

				// The chooser is built on the grandparent activity rather than on this child
				// activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(MarketOpenPositionActivity.this.getParent()
						.getParent());
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the same list the labels were built from, so the tapped
						// item maps back to its Merp.
						Merp m = merpList.get(which);
						changeProduct(m.productCode, m.productName);
					}
				});
				builder.show();
			}
		});

		mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionOpen(true);
			}
		});

		mSellButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionOpen(false);
			}
		});

		// Input precision filters follow the product shown; changeProduct sets them anew.
		if (merp != null) {
			ViewHelper.addCurrencyFilter(merp.pricePrecision, mInputDiff);
			ViewHelper.addCurrencyFilter(merp.pricePrecision, mInputStopProfitPrice);
			ViewHelper.addCurrencyFilter(merp.pricePrecision, mInputStopLossPrice);
			ViewHelper.addCurrencyFilter(merp.pricePrecision, mInputPrice);
		}

		// Quantity precision comes from the session, not from the product, so changeProduct leaves
		// this filter alone.
		ViewHelper.addCurrencyFilter(AppSession.getInstance().getNumberPrecision(), mInputNumber);

		// Starts in a known state, with the market toggle checked and the order section hidden,
		// then fills the quotes if the session already has one.
		switchMarketType(true);
		updatePrice();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppSession.getInstance().registerBroadcastReceiver(this);
	}

	@Override
	protected void onPause() {
		// Unregistering before super.onPause keeps quote pushes away from a paused screen;
		// onResume registers again.
		AppSession.getInstance().unregisterBroadcastReceiver(this);
		super.onPause();
	}

	/**
	 * Typed prices belong to the previous product, so they are cleared (stops back to a formatted
	 * zero); the number and diff fields are kept.
	 */
	private void changeProduct(String productCode, String productName) {
		mInputProduct.setText(productName);
		mProductCode = productCode;
		final int precision = AppSession.getInstance().getMerp(productCode).pricePrecision;
		// Each field's filters are cleared before the new precision is added, so the previous
		// product's precision does not remain in force.
		for (EditText input : new EditText[] { mInputDiff, mInputStopProfitPrice, mInputStopLossPrice, mInputPrice }) {
			input.setFilters(new InputFilter[0]);
			ViewHelper.addCurrencyFilter(precision, input);
		}
		mInputStopProfitPrice.setText(AppSession.getInstance().formatCurrency(mProductCode, 0.0));
		mInputStopLossPrice.setText(AppSession.getInstance().formatCurrency(mProductCode, 0.0));
		mInputPrice.setText("");
		updatePrice();
	}

	private void switchMarketType(boolean marketType) {
		if (marketType) {
			mOpenMarketButton.setChecked(true);
			mOpenOrderButton.setChecked(false);
			// INVISIBLE rather than GONE keeps the order section's space, so the layout does not
			// shift when the mode is toggled.
			mOrderPart.setVisibility(View.INVISIBLE);
		} else {
			mOpenMarketButton.setChecked(false);
			mOpenOrderButton.setChecked(true);
			mOrderPart.setVisibility(View.VISIBLE);
		}

		mIsMarketType = marketType;
	}

	@Override
	public void onBroadcastMessage(AppSession session, Object msg) {
		if (msg instanceof Map) {
			Map map = (Map) msg;
			// Only quote pushes matter, and only when the session's last pushed quote is for this
			// screen's product; every other message is ignored.
			if (map.get("messageType").toString().equalsIgnoreCase("PUSH_ORDER")) {
				MerpOrder order = AppSession.getInstance().getLastOrder();
				if (order != null && order.productCode.equalsIgnoreCase(mProductCode)) {
					updatePrice();
				}
			}
		}
	}

	/**
	 * Both prices take one colour: red for a positive trend value, green for a negative one, white
	 * at zero. Both are blank while the session has no quote.
	 */
	private void updatePrice() {
		MerpOrder order = AppSession.getInstance().getOrder(mProductCode);
		if (order != null) {
			mPriceBuy.setText(AppSession.getInstance().formatCurrency(mProductCode, order.buyPriceMarket));
			mPriceSell.setText(AppSession.getInstance().formatCurrency(mProductCode, order.sellPriceMarket));

			int colorId;
			if (order.priceIncDecTrending > 0)
				colorId = R.color.nm_red;
			else if (order.priceIncDecTrending < 0)
				colorId = R.color.nm_green;
			else
				colorId = R.color.nm_white;

			int color = getResources().getColor(colorId);
			mPriceBuy.setTextColor(color);
			mPriceSell.setTextColor(color);
		} else {
			mPriceBuy.setText("");
			mPriceSell.setText("");
		}
	}

	void displayMessage(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, focusing the field at fault and
	 * showing a toast. The order is quote and product present, quantity above zero and accepted by
	 * checkOpenPosition, diff not negative, and then, in order mode, price, stop loss, stop profit
	 * and distance from the quote.
	 */
	private void actionOpen(final boolean buy) {
		// check price
		MerpOrder order = AppSession.getInstance().getOrder(mProductCode);
		if (order == null) {
			displayMessage(getResources().getText(R.string.cc_invalid_price));
			return;
		}

		Merp merp = AppSession.getInstance().getMerp(mProductCode);
		if (merp == null) {
			displayMessage(getResources().getText(R.string.cc_invalid_price));
			return;
		}

		// check number
		double number = 0;
		try {
			// Empty or unparsable text leaves the quantity at 0, which is refused like any
			// negative value.
			number = Double.parseDouble(mInputNumber.getText().toString());
		} catch (NumberFormatException e) {
		}
		if (number <= 0) {
			mInputNumber.requestFocus();
			displayMessage(getResources().getText(R.string.cc_invalid_number));
			return;
		}

		AppSession.CheckOpenPositionResult checkResult = AppSession.getInstance()
				.checkOpenPosition(getResources(), mProductCode, buy, number);
		if (!checkResult.succeeded) {
			mInputNumber.requestFocus();
			displayMessage(checkResult.message);
			return;
		}

		// check diff
		double diffPrice = -1;
		// Because diff starts at -1, an empty or unparsable value is refused, while "0" passes.
		try {
			diffPrice = Double.parseDouble(mInputDiff.getText().toString());
		} catch (NumberFormatException e) {
		}
		if (diffPrice < 0) {
			mInputDiff.requestFocus();
			displayMessage(getResources().getText(R.string.cc_invalid_price));
			return;
		}

		// validate order
		double price, stopLossPrice = 0, stopProfitPrice = 0;
		int makerType, udtype;
		// Market mode sends the chosen side's current quote as the price and leaves both stops at
		// 0.
		if (mIsMarketType) {
			makerType = 1;
			udtype = 0;

			if (buy)
				price = order.buyPriceMarket;
			else
				price = order.sellPriceMarket;
		} else {
			makerType = 0;

			// minimum distance between prices
			long spanMM = Calc.fixCurrency(merp.span);
			// Distances are compared as the long values from Calc.fixCurrency; dividing by 100f
			// turns them back into an amount for the messages.
			String spanText = AppSession.getInstance().formatCurrency(mProductCode, spanMM / 100f);

			// check price
			price = -1;
			try {
				price = Double.parseDouble(mInputPrice.getText().toString());
			} catch (NumberFormatException e) {
			}
			if (price <= 0) {
				mInputPrice.requestFocus();
				displayMessage(getResources().getText(R.string.cc_invalid_price));
				return;
			}
			long priceMM = Calc.fixCurrency(price);

			// check stop loss
			stopLossPrice = -1;
			try {
				stopLossPrice = Double.parseDouble(mInputStopLossPrice.getText().toString());
			} catch (NumberFormatException e) {
			}
			if (stopLossPrice < 0) {
				mInputStopLossPrice.requestFocus();
				displayMessage(getResources().getText(R.string.cc_invalid_price));
				return;
			}
			long stopLossPriceMM = Calc.fixCurrency(stopLossPrice);
			// A zero stop means none, so the span rule applies only to a nonzero stop. For
			// example, fixed price 1000, fixed stop 995 and fixed span 10 give a distance of 5,
			// which is below 10, so the order is refused.
			if (stopLossPriceMM != 0) {
				long distanceMM = Math.abs(priceMM - stopLossPriceMM);
				if (distanceMM < spanMM) {
					mInputStopLossPrice.requestFocus();
					displayMessage(getResources().getString(R.string.cc_price_loss_span,
							AppSession.getInstance().formatCurrency(mProductCode, distanceMM / 100f), spanText));
					return;
				}
			}

			// check stop profit
			stopProfitPrice = -1;
			try {
				stopProfitPrice = Double.parseDouble(mInputStopProfitPrice.getText().toString());
			} catch (NumberFormatException e) {
			}
			if (stopProfitPrice < 0) {
				mInputStopProfitPrice.requestFocus();
				displayMessage(getResources().getText(R.string.cc_invalid_price));
				return;
			}
			long stopProfitPriceMM = Calc.fixCurrency(stopProfitPrice);
			if (stopProfitPriceMM != 0) {
				long distanceMM = Math.abs(priceMM - stopProfitPriceMM);
				if (distanceMM < spanMM) {
					mInputStopProfitPrice.requestFocus();
					displayMessage(getResources().getString(R.string.cc_price_profit_span,
							AppSession.getInstance().formatCurrency(mProductCode, distanceMM / 100f), spanText));
					return;
				}
			}

			// check price vs quote
			double quotePrice;
			// The typed price must also sit at least one span away from the current quote for the
			// chosen side.
			if (buy)
				quotePrice = order.buyPriceMarket;
			else
				quotePrice = order.sellPriceMarket;
			long quotePriceMM = Calc.fixCurrency(quotePrice);
			long distanceMM = Math.abs(priceMM - quotePriceMM);
			if (distanceMM < spanMM) {
				mInputPrice.requestFocus();
				displayMessage(getResources().getString(R.string.cc_price_quote_span,
						AppSession.getInstance().formatCurrency(mProductCode, distanceMM / 100f), spanText));
				return;
			}

			// 0 when the typed price is below the quote, 1 otherwise; with a quote of 10.50, a
			// price of 10.00 gives 0 and a price of 11.00 gives 1.
			udtype = (quotePrice > price) ? 0 : 1;
		}

		// The returned id ties the timeout and the completion listener to this one request.
		final String id = AppSession.getInstance().beginOpenPosition(mProductCode, buy, number, price, makerType,
				udtype, stopLossPrice, stopProfitPrice, diffPrice);

		final ProgressDialog dialog = new ProgressDialog(this.getParent().getParent());
		dialog.setMessage(getResources().getText(R.string.cc_please_wait));
		dialog.setCancelable(false);

		// If the dialog is still showing after TRADE_TIMEOUT_MS, no completion has arrived, so the
		// request is dropped with ignoreOpenPosition and reported as timed out. If the listener
		// has already dismissed the dialog, this does nothing.
		mInputProduct.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
					AppSession.getInstance().ignoreOpenPosition(id);
					onActionOpenFinished(true, false, 0);
				}
			}
		}, Constants.TRADE_TIMEOUT_MS);

		AppSession.getInstance().listenOpenPosition(id, new AppSession.OnOpenPositionCompleteListener() {
			@Override
			public void onOpenPositionComplete(boolean sendOk, int result) {
				// Dismissing the dialog here is what makes the later timeout check do nothing.
				dialog.dismiss();
				onActionOpenFinished(false, sendOk, result);
			}
		});

		dialog.show();
	}

	/**
	 * Maps a server result code to its string resource; any code not listed gives null, which the
	 * caller turns into the generic unknown-code message.
	 */
	CharSequence findMessage(int result) {
		int resStrId;
		switch (result) {
		case 1:
			resStrId = R.string.bs_1;
			break;
		case 2:
			resStrId = R.string.bs_2;
			break;
		case 3:
			resStrId = R.string.bs_3;
			break;
		case 4:
			resStrId = R.string.bs_4;
			break;
		case 5:
			resStrId = R.string.bs_5;
			break;
		case 20:
			resStrId = R.string.bs_20;
			break;
		case 21:
			resStrId = R.string.bs_21;
			break;
		case 22:
			resStrId = R.string.bs_22;
			break;
		case 23:
			resStrId = R.string.bs_23;
			break;
		case 25:
			resStrId = R.string.bs_25;
			break;
		case 26:
			resStrId = R.string.bs_26;
			break;
		case 27:
			resStrId = R.string.bs_27;
			break;
		case 30:
			resStrId = R.string.bs_30;
			break;
		case 31:
			resStrId = R.string.bs_31;
			break;
		case 32:
			resStrId = R.string.bs_32;
			break;
		case 51:
			resStrId = R.string.bs_51;
			break;
		default:
			return null;
		}

		return getResources().getText(resStrId);
	}

	/**
	 * A timeout leaves the screen, and a send failure keeps it open so the user can retry.
	 * Otherwise the result message is shown, and only result 1 leaves the screen.
	 */
	private void onActionOpenFinished(boolean timedout, boolean sendOk, int result) {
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
		case 1:
			goBack();
			break;
		default:
			break;
		}
	}
}
