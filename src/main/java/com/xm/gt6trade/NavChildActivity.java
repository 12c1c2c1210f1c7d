/*
 * Base class for screens hosted inside a NavActivity. Back presses and the layout's back button
 * step back through that parent when it can go back; otherwise the activity's own handling takes
 * over. Resume and pause are logged to standard output.
 */
package com.xm.gt6trade;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

public class NavChildActivity extends Activity {

	private final boolean mBackButtonChecked = false;

	@Override
	protected void onResume() {
		System.out.println("onResume: " + this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		System.out.println("onPause: " + this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		NavActivity nav = getNav();
		if (nav != null && nav.canGoBack())
			nav.goBack();
		else
			super.onBackPressed();
	}

	/**
	 * Unlike onBackPressed, this falls back to finish(), so a screen without a parent that can
	 * navigate closes itself.
	 */
	public void goBack() {
		NavActivity nav = getNav();
		if (nav != null && nav.canGoBack())
			nav.goBack();
		else
			finish();
	}

	public NavActivity getNav() {
		Activity parent = getParent();
		if (parent != null && parent instanceof NavActivity)
			return (NavActivity) parent;
		else
			return null;
	}

	/**
	 * This runs after setContentView, so any subclass layout with a navBackButton Button gets that
	 * button wired to goBack.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();

		View btnBack = findViewById(R.id.navBackButton);
		if (btnBack != null && btnBack instanceof Button) {
			Button b = (Button) btnBack;
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goBack();
				}
			});
		}
	}
}
