/*
 * Tabbed main screen: onCreate sets the layout and adds five tabs, each backed by its own activity
 * started through an Intent and marked by an inflated indicator with a label and an icon. showTab
 * lets callers hide or show the tab strip.
 */
package com.xm.gt6trade;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The deprecation warning being suppressed comes from TabActivity and TabHost.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setupTabs();
    }

    @Override
    public void onResume(){
        System.out.println("onResume: "+this);
        super.onResume();
    }

    @Override
    public void onPause(){
        System.out.println("onPause: "+this);
        super.onPause();
    }

    /**
     * 获得navhost布局（将其从父布局中移除），找不到时返回DecorView
     *
     * @param w 窗口
     * @return layout
     */
    private View getRootView(Window w) {
        View v;
        v = w.findViewById(R.id.navhost);
        if (v != null) {
            ViewParent vp = v.getParent();
            if (vp instanceof ViewGroup) {
                ((ViewGroup)vp).removeView(v);
                return v;
            }
        }
        // A navhost whose parent is not a ViewGroup also falls through to the decor view, and in
        // that case it stays where it is.
        v = w.getDecorView();
        return v;
    }

    /**
     * The tag names the tab inside TabHost, and the content Intent starts clz as that tab's
     * activity.
     */
    private void addTab(String tag, int labelId, int imageId, Class<?> clz) {
        final TabHost tabHost = getTabHost();
        final TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        final View v = LayoutInflater.from(this).inflate(R.layout.layout_tabitem, null);
        final TextView tv = (TextView)v.findViewById(R.id.tabsText);
        tv.setText(getText(labelId));
        tabSpec.setIndicator(v);
        tabSpec.setContent(new Intent(this, clz));
        tabHost.addTab(tabSpec);
        // The icon is set after addTab, on the same indicator view object that was passed to
        // setIndicator, so it still shows in the tab.
        final ImageView iv = (ImageView)v.findViewById(R.id.tabsImage);
        iv.setImageResource(imageId);
    }

    /**
     * Tabs appear in the order they are added here; TabHost makes the first added tab, product,
     * the current one.
     */
    private void setupTabs() {
        addTab("product", R.string.tab_product, R.drawable.ic_tab_product, ProductTabActivity.class);
        addTab("trade", R.string.tab_trade, R.drawable.ic_tab_trade, TradeTabActivity.class);
        addTab("order", R.string.tab_order, R.drawable.ic_tab_order, OrderTabActivity.class);
        addTab("board", R.string.tab_board, R.drawable.ic_tab_board, BoardTabActivity.class);
        addTab("user", R.string.tab_user, R.drawable.ic_tab_user, UserTabActivity.class);
    }

    /**
     * GONE removes the tab strip from the layout entirely, so the tab content can use the freed
     * space.
     */
    public void showTab(boolean show) {
        findViewById(android.R.id.tabs).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
