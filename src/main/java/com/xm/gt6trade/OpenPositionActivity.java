/*
 * Form for opening a buy or sell position in one product. It shows live quotes, lets the user pick
 * another product, and takes a price and a quantity. updatePrice refreshes the quotes on start, on
 * PUSH_ORDER broadcasts for the current product and on product change; while the sync switcher is
 * on, it also overwrites the price inputs. actionOpen validates the input, checks it with
 * AppSession, starts the request, then lets a timeout race the completion listener behind a modal
 * progress dialog. Both paths report through onActionOpenFinished.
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

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.widgets.Switcher;
import com.xm.util.ViewHelper;

import java.util.List;
import java.util.Map;

public class OpenPositionActivity extends NavChildActivity implements AppSession.BroadcastReceiver {	
	private Button mBuyButton;
	private Button mSellButton;
 
	private TextView mInputProduct;
	private TextView mPriceBuy;
	private TextView mPriceSell;
	/**
	 * When on, the price inputs follow the live quotes; when off, the user's typed prices are
	 * kept.
	 */
	private Switcher mSyncSwitcher;
	private EditText mInputBuyPrice;
	private EditText mInputSellPrice;	
	private EditText mInputNumber;
	
	/**
	 * Starts from the intent extra and is replaced by changeProduct.
	 */
	private String mProductCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_open_position);

		Bundle b = getIntent().getExtras();
		mProductCode = b.getString("com.xm.gt6trade.ProductCode");

		mInputProduct = (TextView)findViewById(R.id.inputProduct);
		mPriceBuy = (TextView)findViewById(R.id.priceBuy);
		mPriceSell = (TextView)findViewById(R.id.priceSell);
		mSyncSwitcher = (Switcher)findViewById(R.id.syncSwitcher);
		mInputBuyPrice = (EditText)findViewById(R.id.inputBuyPrice);
		mInputSellPrice = (EditText)findViewById(R.id.inputSellPrice);
		mInputNumber = (EditText)findViewById(R.id.inputNumber);
		mBuyButton = (Button)findViewById(R.id.buyButton);
		mSellButton = (Button)findViewById(R.id.sellButton);
		
		Merp merp = AppSession.getInstance().getMerp(mProductCode);

		if (merp != null) {
			mInputProduct.setText(merp.productName);
		}
		
		mSyncSwitcher.setOnChangeListener(new Switcher.OnChangeListener() {
			@Override
			public void OnChange(View v) {
				// Turning sync on refreshes the inputs at once; turning it off leaves them
				// unchanged.
				if (mSyncSwitcher.isOn()) {
					updatePrice();
				}
			}
		});
		
		mInputProduct.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final List<Merp> merpList = AppSession.getInstance().getMerpList();
				final CharSequence[] items = new CharSequence[merpList.size()];
				for (int i = 0; i < items.length; i++) {
					items[i] = merpList.get(i).productName;
				}
				
			    // The grandparent activity is the dialog context here and for the progress dialog,
			    // so this screen must be hosted two levels deep.
			    AlertDialog.Builder builder = new AlertDialog.Builder(getParent().getParent());
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// which indexes merpList, since items was filled in the same order.
			        	Merp m = merpList.get(which);
			        	changeProduct(m.productCode, m.productName);
			        }
			    });
			    builder.show();
			}
		});
		
		mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionOpen(true);
			}
		});
		
		mSellButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionOpen(false);
			}
		});
		
		// The filters limit entries to the product's price precision; without a product the price
		// inputs start unfiltered.
		if (merp != null) {
			ViewHelper.addCurrencyFilter(merp.pricePrecision, mInputBuyPrice);
			ViewHelper.addCurrencyFilter(merp.pricePrecision, mInputSellPrice);
		}
		// Quantity uses the session-wide number precision, not the product's.
		ViewHelper.addCurrencyFilter(AppSession.getInstance().getNumberPrecision(), mInputNumber);
		
		updatePrice();
	}
	
	/**
	 * Clears the entered prices so the previous product's prices are not submitted, and sets the
	 * price filters to its precision. updatePrice refills them when sync is on.
	 */
	private void changeProduct(String productCode, String productName) {
		mInputProduct.setText(productName);
		mProductCode = productCode;
		final int precision = AppSession.getInstance().getMerp(productCode).pricePrecision;
		for (EditText input : new EditText[] { mInputBuyPrice, mInputSellPrice }) {
			// The old filters are cleared first so the old product's precision filter does not
			// stay alongside the new one.
			input.setFilters(new InputFilter[0]);
			ViewHelper.addCurrencyFilter(precision, input);
		}
		
		mInputBuyPrice.setText("");
		mInputSellPrice.setText("");
		
		updatePrice();		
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
		if (!(msg instanceof Map)) {
			return;
		}

		Map<?, ?> map = (Map<?, ?>)msg;

		String messageType = map.get("messageType").toString();
		// Only a pushed order for the shown product refreshes the quotes.
		if (messageType.equalsIgnoreCase("PUSH_ORDER")) {
			MerpOrder order = AppSession.getInstance().getLastOrder();
			if (order != null) {
				if (order.productCode.equalsIgnoreCase(mProductCode)) {
					updatePrice();
				}
			}
		}
	}
	
	private void updatePrice() {
		// Quotes come from index 0 of the order's buyPrice and sellPrice arrays.
		final MerpOrder order = AppSession.getInstance().getOrder(mProductCode);
		if (null != order) {
			mPriceBuy.setText(AppSession.getInstance().formatCurrency(mProductCode, order.buyPrice[0]));
			mPriceSell.setText(AppSession.getInstance().formatCurrency(mProductCode, order.sellPrice[0]));

			final int colorId; 
			// Rising prices show red, falling prices green, and unchanged prices white.
			if (order.priceIncDecTrending > 0) {
				colorId = R.color.nm_red;
			} else if (order.priceIncDecTrending < 0) {
				colorId = R.color.nm_green;
			} else {
				colorId = R.color.nm_white;
			}
			
			int color = getResources().getColor(colorId);
			mPriceBuy.setTextColor(color);
			mPriceSell.setTextColor(color);
		} else {
			// With no order the quotes are blanked and the inputs are left untouched.
			mPriceBuy.setText("");
			mPriceSell.setText("");
		}
		
		if (mSyncSwitcher.isOn() && null != order) {
			// Crossed: the buy input is filled from sellPrice[0] and the sell input from
			// buyPrice[0].
			mInputBuyPrice.setText(AppSession.getInstance().formatCurrencyForInput(mProductCode, order.sellPrice[0]));
			mInputSellPrice.setText(AppSession.getInstance().formatCurrencyForInput(mProductCode, order.buyPrice[0]));
		}
	}
	
	
	void displayMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	private void actionOpen(boolean buy) {
		final EditText priceEdit;
		if (buy) {
			priceEdit = mInputBuyPrice;
		} else {
			priceEdit = mInputSellPrice;
		}
		
		// Empty or unparsable text leaves 0, so it fails the check below; for example "" gives 0
		// and the invalid price message.
		double price = 0;
		try {
			price = Double.parseDouble(priceEdit.getText().toString());
		} catch (NumberFormatException e) {
		}
		if (price <= 0) {
			priceEdit.requestFocus();
			displayMessage(getResources().getText(R.string.cc_invalid_price));
			return;
		}
		
		double number = 0;
		try {
			number = Double.parseDouble(mInputNumber.getText().toString());
		} catch (NumberFormatException e) {
		}
		if (number <= 0) {
			mInputNumber.requestFocus();
			displayMessage(getResources().getText(R.string.cc_invalid_number));
			return;
		}
		
		// The session can still reject the quantity; its message is shown and focus moves to the
		// quantity field.
		final AppSession.CheckOpenPositionResult checkResult = AppSession.getInstance().checkOpenPosition(getResources(), mProductCode, buy, number);
		if (!checkResult.succeeded) {
			mInputNumber.requestFocus();
			displayMessage(checkResult.message);
			return;
		}
		
		// The returned id links the request to both the timeout and the listener.
		final String id = AppSession.getInstance().beginOpenPosition(mProductCode, buy, number, price);
		final ProgressDialog dialog = new ProgressDialog(getParent().getParent());
        dialog.setMessage(getResources().getText(R.string.cc_please_wait));
        // Not cancelable, so the user cannot leave while the request is pending.
        dialog.setCancelable(false);
		
		// Start timeout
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
		
		// Start waiting callback
		AppSession.getInstance().listenOpenPosition(id, new AppSession.OnOpenPositionCompleteListener() {
			@Override
			public void onOpenPositionComplete(boolean sendOk, int result) {
				dialog.dismiss();
				
				onActionOpenFinished(false, sendOk, result);
			}
		});	
		
		dialog.show();
	}
	
	/**
	 * Maps known result codes to message strings and returns null for any other code.
	 */
	CharSequence findMessage(int result) {
		int mid = -1;
		switch (result) {
			case 1: mid = R.string.bs_1; break;
			case 2: mid = R.string.bs_2; break;
			case 3: mid = R.string.bs_3; break;
			case 4: mid = R.string.bs_4; break;
			case 5: mid = R.string.bs_5; break;
			case 20: mid = R.string.bs_20; break;
			case 21: mid = R.string.bs_21; break;
			case 22: mid = R.string.bs_22; break;
			case 23: mid = R.string.bs_23; break;
			case 25: mid = R.string.bs_25; break;
			case 26: mid = R.string.bs_26; break;
			case 27: mid = R.string.bs_27; break;
			case 30: mid = R.string.bs_30; break;
			case 31: mid = R.string.bs_31; break;
			case 32: mid = R.string.bs_32; break;
			case 51: mid = R.string.bs_51; break;
		}
		
		if (mid != -1) {
			return getResources().getText(mid);
		}
		
		return null;
	}

	/**
	 * A timeout shows its message and goes back, and a send failure stays on the form. Only result
	 * 1 goes back; other codes keep the form for another try. For example, result 99 has no
	 * mapping, so the message is built from cc_unknown_result_code with 99.
	 */
	private void onActionOpenFinished(boolean timedout, boolean sendOk, int result) {
		if (timedout) {
			displayMessage(getResources().getText(R.string.cc_timedout));
			goBack();
		} else if (!sendOk) {
			displayMessage(getResources().getText(R.string.cc_send_failed));
		} else {
			CharSequence msg = findMessage(result);
			if (msg == null) {
				msg = String.format(getResources().getText(R.string.cc_unknown_result_code).toString(), result);
			}
			
			displayMessage(msg);

			if (result == 1) {
				goBack();
			}
		}
	}
}
