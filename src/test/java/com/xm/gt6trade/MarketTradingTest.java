/*
 * Runs market-mode trading screens against the stub "market" trade server. Each test resets
 * account Mmn001 with fresh, optionally seeds it with positions, and logs in. It then works a
 * screen reached from a tab or a row menu. After each toast it checks the stub account's
 * positions, orders or balance directly, which makes the stub's state the source of truth for each
 * result.
 */
package com.xm.gt6trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.xm.gt6trade.core.AppSession;

import org.junit.Test;

import stubs.TradeServer;

/** Market mode (1001, mn001): open, pending orders, positions, close, stop prices, delivery. */
public class MarketTradingTest extends TradeTestBase {
    private static final String LOGIN = "Mmn001";

    /**
     * Resets the account, then adds the requested number of AG buy positions with ids 901, 902 and
     * so on, each of quantity 2. This must happen before login so the app's first query sees them.
     */
    private TradeServer.Account loginWith(int positions) throws Exception {
        final TradeServer.Account a = fresh("market", LOGIN);
        for (int i = 0; i < positions; i++)
            hold("market", LOGIN, 901 + i, "AG", true, 2, 5000);
        login("mn001", "111111", "1001");
        return a;
    }

    @Test
    public void openAtMarket() throws Exception {
        final TradeServer.Account a = loginWith(0);
        // Opens product row 0's menu and presses its market-trade button, returning the screen
        // that opens.
        final Activity open = rowMenu("product", 0, R.id.buttonMarketTrade);
        assertTrue(open instanceof MarketOpenPositionActivity);
        click(open, R.id.buyButton);
        // With no quantity typed, the buy is refused before any position appears.
        expectToast(R.string.cc_invalid_number);
        type(open, R.id.inputNumber, "1");
        click(open, R.id.buyButton);
        expectToast(R.string.bs_1);
        // After a successful open, the screen closes and the product tab is on top again.
        assertTrue(top("product") instanceof ProductActivity);
        assertEquals(1, a.mPositions.size());
        assertTrue(a.mPositions.get(0).mIsBuy);
        // The new position holds exactly the one unit typed.
        assertEquals(1, a.mPositions.get(0).mNumber, 0);
    }

    @Test
    public void openForAnUnknownProductShowsNoProduct() throws Exception {
        loginWith(0);
        // An unknown product code leaves the product field empty instead of failing the screen.
        assertEquals("", text(open("product", MarketOpenPositionActivity.class, "XX", 0), R.id.inputProduct));
    }

    @Test
    public void openPendingOrderWithStops() throws Exception {
        final TradeServer.Account a = loginWith(0);
        final Activity open = rowMenu("product", 0, R.id.buttonMarketTrade);
        click(open, R.id.openOrderButton);
        // The order button shows the price and stop fields, which a market open does not use.
        assertEquals(View.VISIBLE, open.findViewById(R.id.orderPart).getVisibility());
        type(open, R.id.inputNumber, "2");
        type(open, R.id.inputPrice, "5000");
        type(open, R.id.inputStopLossPrice, "4990");
        click(open, R.id.buyButton);
        final AppSession s = AppSession.getInstance();
        // A stop loss of 4990, 10 below the 5000 order price, is refused with a toast carrying 10
        // and 20 formatted for AG. The next attempt uses 4900 and 5300.
        expectToast(R.string.cc_price_loss_span, s.formatCurrency("AG", 10), s.formatCurrency("AG", 20));
        type(open, R.id.inputStopLossPrice, "4900");
        type(open, R.id.inputStopProfitPrice, "5300");
        click(open, R.id.buyButton);
        expectToast(R.string.bs_1);
        assertEquals(0, a.mPositions.size());
        // A pending order adds to the account's orders and leaves its positions empty.
        assertEquals(1, a.mOrders.size());
        assertEquals(5000, a.mOrders.get(0).mPrice, 0);
        assertEquals(4900, a.mOrders.get(0).mLoss, 0);
        assertEquals(5300, a.mOrders.get(0).mProfit, 0);
    }

    @Test
    public void deletePendingOrderAfterConfirming() throws Exception {
        // The pending order is built straight into the stub account, not through the UI, so this
        // test only covers deleting it.
        final TradeServer.Account a = fresh("market", LOGIN);
        final TradeServer.Order o = new TradeServer.Order();
        o.mId = 950;
        o.mCode = "AG";
        o.mIsBuy = true;
        o.mOpen = true;
        o.mNumber = 1;
        o.mPrice = 5000;
        o.mTime = "2026-01-05 10:00:00";
        synchronized (sStubs.trade("market")) {
            a.mOrders.add(o);
        }
        login("mn001", "111111", "1001");
        final Activity trade = tab("trade");
        waitFor(() -> rows(trade) == 1);
        tapRow(list(trade, R.id.mainList), 0);
        // The confirmation names the order id, 950.
        assertEquals(mHost.getString(R.string.cc_confirm_delete_pending_order, 950), shadowOf(alert()).getMessage());
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // The negative button cancels, so the stub still holds the order.
        assertEquals(1, a.mOrders.size());
        tapRow(list(trade, R.id.mainList), 0);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectToast(R.string.dpo_1);
        assertEquals(0, a.mOrders.size());
        waitFor(() -> rows(trade) == 0);
    }

    @Test
    public void positionsListWithSummary() throws Exception {
        final TradeServer.Account a = loginWith(1);
        final Activity order = tab("order");
        waitFor(() -> rows(order) == 1);
        // The balance field must show the stub balance formatted with no product code.
        assertEquals(AppSession.getInstance().formatCurrency(null, a.mBalance), text(order, R.id.balanceField));
        assertEquals("2,400.00", text(order, R.id.usedMarginField));
        // Grouping commas are removed before parsing. For example, "2,400.00" parses as 2400.
        assertTrue(Double.parseDouble(text(order, R.id.netValueField).replace(",", "")) > a.mBalance);
        final View row = list(order, R.id.mainList).getChildAt(0);
        // The row shows the product code and the position id joined by a slash.
        assertEquals("AG/901", ((TextView) row.findViewById(R.id.productCodeSNValue)).getText().toString());
        tapRow(list(order, R.id.mainList), 0);
        // Tapping a position row opens its menu in place instead of starting a screen.
        assertEquals(View.VISIBLE, list(order, R.id.mainList).getChildAt(0).findViewById(R.id.menuPart).getVisibility());
    }

    @Test
    public void closeAtMarket() throws Exception {
        final TradeServer.Account a = loginWith(1);
        final double balance = a.mBalance;
        final Activity close = rowMenu("order", 0, R.id.buttonClosePosition);
        assertTrue(close instanceof MarketClosePositionActivity);
        // The field is emptied so the missing-quantity check is the one hit.
        type(close, R.id.inputNumber, "");
        click(close, R.id.confirmButton);
        expectToast(R.string.cc_invalid_number);
        type(close, R.id.inputNumber, "1");
        click(close, R.id.confirmButton);
        expectToast(R.string.bs_1);
        // Closing 1 of the seeded 2 leaves 1 open, and the balance must rise.
        assertEquals(1, a.mPositions.get(0).mNumber, 0);
        assertTrue(a.mBalance > balance);
    }

    @Test
    public void changeStopPrices() throws Exception {
        final TradeServer.Account a = loginWith(1);
        final Activity modify = rowMenu("order", 0, R.id.buttonModifyPrice);
        assertTrue(modify instanceof MarketModifyPriceActivity);
        // An empty stop loss is refused as an invalid price before anything reaches the server.
        type(modify, R.id.inputStopLossPrice, "");
        click(modify, R.id.modifyButton);
        expectToast(R.string.cc_invalid_price);
        type(modify, R.id.inputStopLossPrice, "5500");
        type(modify, R.id.inputStopProfitPrice, "6200");
        click(modify, R.id.modifyButton);
        expectToast(R.string.cp_0);
        // Both new stops are stored on the single position.
        assertEquals(5500, a.mPositions.get(0).mLoss, 0);
        assertEquals(6200, a.mPositions.get(0).mProfit, 0);
    }

    @Test
    public void deliver() throws Exception {
        final TradeServer.Account a = loginWith(2);
        // With two positions seeded, row 1 is delivered. Only 901 survives, which shows row 1 held
        // 902.
        final Activity deliver = rowMenu("order", 1, R.id.buttonDelivery);
        assertTrue(deliver instanceof DeliveryActivity);
        type(deliver, R.id.inputNumber, "");
        click(deliver, R.id.deliveryButton);
        expectToast(R.string.cc_invalid_number);
        // 2 is the position's whole quantity, so the delivery removes it entirely.
        type(deliver, R.id.inputNumber, "2");
        click(deliver, R.id.deliveryButton);
        expectToast(R.string.dl_0);
        assertEquals(1, a.mPositions.size());
        assertEquals(901, a.mPositions.get(0).mId);
        // The order tab refreshes down to the one remaining row.
        waitFor(() -> rows(top("order")) == 1);
    }
}
