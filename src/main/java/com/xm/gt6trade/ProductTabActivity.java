/*
 * Tab container that sets its layout and then immediately navigates to ProductActivity as its
 * first screen.
 */
package com.xm.gt6trade;

import android.content.Intent;
import android.os.Bundle;

public class ProductTabActivity extends NavActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_product_tab);

	    navigateTo(new Intent(this, ProductActivity.class));
	}
}
