/*
 * Lets the user request delivery of one held position. onCreate picks the position from intent
 * extras, by position id in market mode or for trade server type 0x52 and otherwise by product
 * code and side, then loads its product record and prefills the quantity; if either lookup fails
 * it goes back at once. actionDelivery checks the quantity, starts the delivery through
 * AppSession, and shares one progress dialog between a completion listener and a timeout runnable.
 * The listener dismisses the dialog, and the timeout acts only if the dialog is still showing.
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
import com.xm.gt6trade.pojo.Position;
import com.xm.util.ViewHelper;

public class DeliveryActivity extends NavChildActivity {
	private String mProductCode;
	private boolean mIsBuy;
	private int mPositionId; // used in market mode and for trade server type 0x52
	private EditText mInputNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery);
		
		Position pos;
		// Both branches read the position id. The other branch also reads code and side, which
		// choose the position unless the server type is 0x52.
		if (AppSession.getInstance().isMarketMode()) {
			mPositionId = getIntent().getExtras().getInt("com.xm.gt6trade.PositionId");
			pos = AppSession.getInstance().getPosition(mPositionId);
		} else {
			mPositionId = getIntent().getExtras().getInt("com.xm.gt6trade.PositionId");
			mProductCode = getIntent().getExtras().getString("com.xm.gt6trade.ProductCode");
			mIsBuy = getIntent().getExtras().getBoolean("com.xm.gt6trade.IsBuy");
			if (AppSession.getInstance().getTradeServerType() == 0x52) {
				pos = AppSession.getInstance().getPosition(mPositionId);
			} else {
				pos = AppSession.getInstance().getPositionByProductCode(mProductCode, mIsBuy);
			}
		}
		// With no position or product record there is nothing to deliver, so the screen returns
		// before any view is bound.
		if (pos == null) {
			goBack();
			return;
		}
		
		Merp merp = AppSession.getInstance().getMerp(pos.mProductCode);
		if (merp == null) {
			goBack();
			return;
		}
		// Side and code are taken from the position that was found, so later requests match what
		// is actually held.
		mIsBuy = pos.mIsBuy;
		mProductCode = merp.productCode;
		
		TextView productCode = (TextView)findViewById(R.id.productCode);
		TextView productName = (TextView)findViewById(R.id.productName);
		TextView dealType = (TextView)findViewById(R.id.dealType);
		mInputNumber = (EditText)findViewById(R.id.inputNumber);
		Button deliveryButton = (Button)findViewById(R.id.deliveryButton);
		
		productCode.setText(merp.productCode);
		productName.setText(merp.productName);
		dealType.setText((pos.mIsBuy) ? getResources().getText(R.string.order_buy) : getResources().getText(R.string.order_sell));
		
		int numberPrecision = AppSession.getInstance().getNumberPrecision();		
		// The doubled percent escapes to a literal one, so precision 2 gives the pattern "%.2f"
		// and a holding of 5 shows as "5.00".
		String numberFormat = String.format("%%.%df", numberPrecision);
		mInputNumber.setText(String.format(numberFormat, pos.mNumber));
		ViewHelper.addCurrencyFilter(numberPrecision, mInputNumber);		
		
		deliveryButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				actionDelivery();				
			}});
	}
	
	void displayMessage(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();		
	}

	private void actionDelivery() {
		// Unparseable text leaves number at 0, so empty or malformed input gets the same
		// invalid-number message as zero or a negative value.
		double number = 0;
		try {
			number= Double.parseDouble(mInputNumber.getText().toString());
		} catch (NumberFormatException ex) {
			
		}
		if (number <= 0.0) {
			mInputNumber.requestFocus();
			displayMessage(getResources().getText(R.string.cc_invalid_number));
		} else {		
			String deliveryId;
			// Market mode and server type 0x52 also pass the position id. Other modes send only
			// code, side and quantity.
			if (AppSession.getInstance().isMarketMode()) {
				deliveryId = AppSession.getInstance().beginDelivery(mProductCode, mIsBuy, number, mPositionId);
			} else if (AppSession.getInstance().getTradeServerType() == 0x52) {
				deliveryId = AppSession.getInstance().beginDelivery(mProductCode, mIsBuy, number, mPositionId);
			} else {
				deliveryId = AppSession.getInstance().beginDelivery(mProductCode, mIsBuy, number);
			}
			final ProgressDialog dialog = new ProgressDialog(getParent().getParent());
			dialog.setMessage(getResources().getText(R.string.cc_please_wait));
			dialog.setCancelable(false);
			
			// If the dialog is still showing after TRADE_TIMEOUT_MS, no completion has arrived, so
			// the delivery is ignored and reported as timed out. If the listener already dismissed
			// it, this does nothing.
			mInputNumber.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialog.isShowing()) {
						dialog.dismiss();
						AppSession.getInstance().ignoreDelivery(deliveryId);
						onActionDeliveryFinished(true, false, 0);
					}
				}
			}, Constants.TRADE_TIMEOUT_MS);
			
			// The listener is registered before dialog.show(). Dismissing the dialog here is what
			// turns the timeout runnable into a no-op.
			AppSession.getInstance().listenDelivery(deliveryId, new AppSession.OnDeliveryCompleteListener(){
				@Override
				public void onDeliveryComplete(boolean sendOk, int resultCode) {
					dialog.dismiss();
					onActionDeliveryFinished(false, sendOk, resultCode);
				}});
			
			dialog.show();
		}		
	}

	/**
	 * Codes 0, 2, 3, 4, 5 and 8 have their own strings. Any other code returns null, so the caller
	 * builds the unknown-code message instead.
	 */
	CharSequence findMessage(int result) {
		int id;
		switch (result) {
		case 0:
			id = R.string.dl_0;
			break;
		case 2:
			id = R.string.dl_2;
			break;
		case 3:
			id = R.string.dl_3;
			break;
		case 4:
			id = R.string.dl_4;
			break;		 
		case 5:
			id = R.string.dl_5;
			break;
		case 8:
			id = R.string.dl_8;
			break;
		default:
			return null;
		}
		return getResources().getText(id);
	}
	
	/**
	 * A timeout leaves the screen. A send failure or a non-zero result keeps it open for a retry,
	 * and only result 0 goes back. For example, result 7 shows the unknown-code text with 7 and
	 * stays.
	 */
	private void onActionDeliveryFinished(boolean timedout, boolean sendOk, int result) {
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
			if (result == 0) {
				goBack();
			}
		}
	}
}
