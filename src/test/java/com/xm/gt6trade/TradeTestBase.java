package com.xm.gt6trade;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
