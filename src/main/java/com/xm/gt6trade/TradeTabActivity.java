/*
 * Tab container that sets its layout and then immediately navigates to TradeActivity, the
 * pending-order screen.
 */
package com.xm.gt6trade;

import android.content.Intent;
import android.os.Bundle;

public class TradeTabActivity extends NavActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_tab);

		navigateTo(new Intent(this, TradeActivity.class));
	}
}
