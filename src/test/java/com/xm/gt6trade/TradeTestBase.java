package com.xm.gt6trade;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

/** Trading screens: an account made ready on the stand-in, and the row menus that lead to the screens. */
public abstract class TradeTestBase extends UiTestBase {

    /** Opens a list row's menu on a tab and presses one of its buttons; returns the screen shown. */
    protected Activity rowMenu(String tag, int row, int buttonId) {
        final Activity screen = tab(tag);
        tapRow(list(screen, R.id.mainList), row);
        assertTrue(list(screen, R.id.mainList).getChildAt(row).findViewById(buttonId).performClick());
        return top(tag);
    }

    /** Opens a screen on a tab as the row menus do, for a product code, a buy position and an id. */
    protected Activity open(String tag, Class<? extends Activity> screen, String code, int id) {
        tab(tag);
        final Intent intent = new Intent(mHost, screen).putExtra("com.xm.gt6trade.ProductCode", code)
                .putExtra("com.xm.gt6trade.IsBuy", true).putExtra("com.xm.gt6trade.PositionId", id);
        ((NavActivity) ((MainActivity) current(mHost)).getLocalActivityManager().getActivity(tag)).navigateTo(intent);
        return top(tag);
    }

    /** Waits for a toast with this text. */
    protected void expectToast(int resId, Object... args) throws Exception {
        final String text = mHost.getString(resId, args);
        waitFor(() -> text.equals(toast()));
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static int rows(Activity a) {
        final ListView list = list(a, R.id.mainList);
        return list.getAdapter().getCount();
    }
}
