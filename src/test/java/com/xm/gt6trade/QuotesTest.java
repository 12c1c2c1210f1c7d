/*
 * Drives the product (quotes) tab through the UiTestBase helpers after a real login against the
 * stub servers. It checks that list rows, their expandable menus and the screens those menus open
 * show figures formatted from the AppSession singleton. Rows are rebuilt from the adapter on each
 * read, so every assertion compares a freshly made view with the session's current order data. The
 * mn001 account covers market quotes, and matchQuotes logs in as mn002 for the depth and detail
 * screens.
 */
package com.xm.gt6trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.MerpOrder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class QuotesTest extends UiTestBase {

    @Test
    public void marketRowsShowLiveSellAndBuyPricesAndOpenTheirMenu() throws Exception {
        login("mn001", "111111", "1001");
        final AppSession s = AppSession.getInstance();
        final ListView list = list(tab("product"), R.id.mainList);
        // Rows exist only once the list holds one entry per product in the session's list, so
        // comparing the counts avoids reading an empty adapter.
        waitFor(() -> list.getCount() == s.getMerpList().size());
        final String first = text(row(list, 0), R.id.sellPrice);
        // Waiting for the sell price text to differ from its first value shows that pushed quotes
        // reach the list, not just the first snapshot.
        waitFor(() -> !text(row(list, 0), R.id.sellPrice).equals(first));
        final MerpOrder order = s.getOrder(text(row(list, 0), R.id.productCode));
        assertEquals(s.formatCurrency(order.productCode, order.sellPriceMarket), text(row(list, 0), R.id.sellPrice));
        assertEquals(s.formatCurrency(order.productCode, order.buyPriceMarket), text(row(list, 0), R.id.buyPrice));
        openRowMenu(list);
        // The expanded state survives a rebuild from the adapter, so the freshly made row reports
        // menuMarketPart as visible.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.menuMarketPart).getVisibility());
    }

    @Test
    public void matchDetailShowsTheProductsFigures() throws Exception {
        final ListView list = matchQuotes();
        final AppSession s = AppSession.getInstance();
        final String code = text(row(list, 0), R.id.productCode);
        assertEquals(s.formatCurrency(code, s.getOrder(code).lastPrice), text(row(list, 0), R.id.lastPrice));
        openRowMenu(list);
        press(row(list, 0), R.id.buttonMatchDetail);
        final Activity detail = top("product");
        assertTrue(detail instanceof ProductDetailActivity);
        final ListView rows = list(detail, R.id.detailListView);
        assertEquals(code, text(row(rows, 0), R.id.cellValue));
        // Row 0 of the detail list holds the product code and row 2 its last price, formatted the
        // same way as in the quotes list.
        assertEquals(s.formatCurrency(code, s.getOrder(code).lastPrice), text(row(rows, 2), R.id.cellValue));
        final MerpOrder untraded = new MerpOrder();
        final Map<String, Object> push = new HashMap<>();
        push.put("messageType", "PUSH_ALL");
        push.put("orderMap", Collections.singletonMap(code, untraded));
        ((ProductDetailActivity) detail).onBroadcastMessage(s, push);
        // With the empty order, row 7 shows an empty string rather than keeping its earlier
        // figure.
        assertEquals("", text(row(rows, 7), R.id.cellValue));
    }

    @Test
    public void matchPriceDepthShowsThreeLevelsEachSide() throws Exception {
        final ListView list = matchQuotes();
        final AppSession s = AppSession.getInstance();
        openRowMenu(list);
        press(row(list, 0), R.id.buttonMatchPrice);
        final Activity depth = top("product");
        assertTrue(depth instanceof PriceActivity);
        final ListView rows = list(depth, R.id.priceListView);
        // Six rows: three sell levels, then three buy levels. Row 2 holds the best sell level
        // sellPrice[0] and row 3 the best buy level buyPrice[0], meeting in the middle.
        assertEquals(6, rows.getCount());
        final MerpOrder order = s.getOrder(text(row(list, 0), R.id.productCode));
        assertEquals(s.formatCurrency(order.productCode, order.sellPrice[0]), text(row(rows, 2), R.id.cellPrice));
        assertEquals(s.formatCurrency(order.productCode, order.buyPrice[0]), text(row(rows, 3), R.id.cellPrice));
    }

    @Test
    public void backStepsThroughTheTabThenAsksToQuit() throws Exception {
        final ListView list = matchQuotes();
        openRowMenu(list);
        press(row(list, 0), R.id.buttonMatchDetail);
        // The first back press pops the detail screen off the tab's stack. The second, on the
        // quotes screen itself, asks for confirmation instead of leaving.
        top("product").onBackPressed();
        final Activity quotes = top("product");
        assertTrue(quotes instanceof ProductActivity);
        quotes.onBackPressed();
        settle();
        assertEquals(mHost.getString(R.string.really_quit), message(alert()));
        assertTrue(alert().isShowing());
    }

    /**
     * Logs in as mn002, the account AppSessionTest shows in match mode, and returns the laid-out
     * quotes list.
     */
    private ListView matchQuotes() throws Exception {
        login("mn002", "222222", "2002");
        return list(tab("product"), R.id.mainList);
    }
}
