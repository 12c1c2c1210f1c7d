package com.xm.gt6trade;

import android.app.ActivityGroup;
import android.content.Intent;

import com.xm.gt6trade.widgets.NavHost;

/**
 * A tab's activity group: its layout holds the NavHost (R.id.navhost) that stacks the tab's screens.
 */
@SuppressWarnings("deprecation")
public class NavActivity extends ActivityGroup {

	private NavHost mNavHost;

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		mNavHost = (NavHost) findViewById(R.id.navhost);
		mNavHost.setup(getLocalActivityManager());
	}

	public void navigateTo(Intent intent) {
		mNavHost.navigateTo(intent);
	}

	public boolean canGoBack() {
		return mNavHost.canGoBack();
	}

	public void goBack() {
		mNavHost.goBack();
	}
}
