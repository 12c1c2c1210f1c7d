/*
 * Hosts a stack of activities inside one FrameLayout, each started through the
 * LocalActivityManager passed to setup, which must be called before navigateTo. Every page gets a
 * fresh tag and its window's decor view is added as a full-size child. The first page is shown
 * directly; later pages slide in and hide the page beneath when the animation ends. goBack pops
 * the top page at once, slides it out, and when the animation ends starts the page beneath again
 * under its tag, destroys the popped activity and removes its view.
 */
package com.xm.gt6trade.widgets;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/** This class implements a navigation host
 *
 */
public class NavHost extends FrameLayout
{
	private LocalActivityManager mLocalActivityManager = null;

	/* for internal use */
	private int mCount = 0;
	/**
	 * One stack entry: the tag the manager knows the activity by, the activity, its decor view,
	 * and the intent that started it, which goBack reuses.
	 */
	class NavItem {
		String mTag;
		Activity mActivity;
		View mRootView;
		Intent mIntent;
	}

	/**
	 * Navigation stack; the last element is the page on screen.
	 */
	private final List<NavItem> mNavList = new ArrayList<NavItem>();

	public NavHost(Context context)
	{
		super(context);
		initNavHost();
	}

	public NavHost(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initNavHost();
	}

	public NavHost(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initNavHost();
	}

	private void initNavHost()
	{
		mLocalActivityManager = null;
	}

	public void setup(LocalActivityManager localActivityManager)
	{
		mLocalActivityManager = localActivityManager;
	}

	private NavItem getPrevNavItem()
	{
		return mNavList.isEmpty() ? null : mNavList.get(mNavList.size() - 1);
	}

	public void navigateTo(Intent intent)
	{
		if (mNavList.isEmpty()) {
			setupRoot(intent);
		} else {
			navWithAnimation(intent);
		}
	}

	private View getRootView(Window w)
	{
		return w.getDecorView();
	}

	private void setupRoot(Intent intent)
	{
		final NavItem navItem = new NavItem();
		Formatter formatter = new Formatter();
		// The counter only grows, so every tag stays unique for the host's lifetime even after
		// pages are popped.
		formatter.format("nav%d", mCount++);
		navItem.mTag = formatter.toString();
		formatter.close();

		Window window = mLocalActivityManager.startActivity(navItem.mTag, intent);
		navItem.mRootView = getRootView(window);
		navItem.mActivity = mLocalActivityManager.getCurrentActivity();
		navItem.mIntent = intent;
		mNavList.add(navItem);

		navItem.mRootView.setVisibility(View.VISIBLE);
		navItem.mRootView.setFocusableInTouchMode(true);

		// FOCUS_AFTER_DESCENDANTS lets a child take focus first; the page itself gets it only when
		// no descendant accepts it.
		if (navItem.mRootView instanceof ViewGroup)
			((ViewGroup) navItem.mRootView).setDescendantFocusability(
					ViewGroup.FOCUS_AFTER_DESCENDANTS);

		addView(navItem.mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		navItem.mRootView.requestFocus();
	}

	private void navWithAnimation(Intent intent)
	{
		final NavItem navItem = new NavItem();
		Formatter formatter = new Formatter();
		formatter.format("nav%d", mCount++);
		navItem.mTag = formatter.toString();
		formatter.close();

		Window window = mLocalActivityManager.startActivity(navItem.mTag, intent);
		navItem.mRootView = getRootView(window);
		navItem.mActivity = mLocalActivityManager.getCurrentActivity();
		navItem.mIntent = intent;

		// Read before the new item is pushed, so this is the page being covered.
		final NavItem prevItem = getPrevNavItem();
		mNavList.add(navItem);

		if (navItem.mRootView != null) {
			navItem.mRootView.setVisibility(View.VISIBLE);
			navItem.mRootView.setFocusableInTouchMode(true);

			if (navItem.mRootView instanceof ViewGroup)
				((ViewGroup) navItem.mRootView).setDescendantFocusability(
						ViewGroup.FOCUS_AFTER_DESCENDANTS);

			addView(navItem.mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			// false makes the page slide in from the right.
			Animation ani = AnimationUtils.makeInAnimation(getContext(), false);

			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation)
				{
					navItem.mRootView.setVisibility(View.VISIBLE);
					navItem.mRootView.requestFocus();
					// The covered page is hidden with GONE rather than removed, so goBack can show
					// it again.
					prevItem.mRootView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});

			navItem.mRootView.startAnimation(ani);
		}
	}

	public boolean canGoBack()
	{
		// The root page is never popped.
		return mNavList.size() >= 2;
	}

	public void goBack()
	{
		if (mNavList.size() >= 2) {
			final NavItem currItem = mNavList.get(mNavList.size() - 1);
			final NavItem prevItem = mNavList.get(mNavList.size() - 2);

			// Popped before the animation runs, so a second goBack during it acts on the next
			// pair.
			mNavList.remove(mNavList.size() - 1);

			// Shown first so it is visible beneath the page sliding out to the right.
			prevItem.mRootView.setVisibility(View.VISIBLE);

			Animation ani = AnimationUtils.makeOutAnimation(getContext(), true);

			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The page beneath is started again under its own tag so it becomes the
					// manager's current activity before the popped one is finished and its view
					// removed.
					mLocalActivityManager.startActivity(prevItem.mTag, prevItem.mIntent);
					mLocalActivityManager.destroyActivity(currItem.mTag, true);
					removeView(currItem.mRootView);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});

			currItem.mRootView.startAnimation(ani);
		}
	}
}
