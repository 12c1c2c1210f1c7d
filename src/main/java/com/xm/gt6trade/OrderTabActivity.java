/*
 * Sets the order tab layout, then opens OrderActivity as the first screen through navigateTo.
 */
package com.xm.gt6trade;

import android.content.Intent;
import android.os.Bundle;

public class OrderTabActivity extends NavActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_tab);
		
		navigateTo(new Intent(this, OrderActivity.class));
	}
}
