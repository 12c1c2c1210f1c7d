package com.xm.gt6trade;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import stubs.TradeServer;

/** Trading screens: an account made ready on the stand-in, and the row menus that lead to the screens. */
public abstract class TradeTestBase extends UiTestBase {

    /** The account emptied of positions and pending orders. */
    protected static TradeServer.Account fresh(String mode, String login) {
        final TradeServer t = sStubs.trade(mode);
        synchronized (t) {
            final TradeServer.Account a = t.account(login);
            a.mPositions.clear();
            a.mOrders.clear();
            return a;
        }
    }

    protected static TradeServer.Position hold(String mode, String login, int id, String code, boolean buy,
            double number, double price) {
        final TradeServer.Position p = new TradeServer.Position();
        p.mId = id;
        p.mCode = code;
        p.mIsBuy = buy;
        p.mNumber = number;
        p.mPrice = price;
        p.mTime = "2026-01-05 10:00:00";
        synchronized (sStubs.trade(mode)) {
            sStubs.trade(mode).account(login).mPositions.add(p);
        }
        return p;
    }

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
