/*
 * Runs match-mode trading screens against two stub servers. On "match" with 2002/mn002, positions
 * are found by product and side. On "matchr" with 8282/mn003, they are found by id. Helpers reset
 * the stub account and seed positions before login. tap() drives the sync switch with raw touch
 * events. Each test checks the stub account directly after the app's toast.
 */
package com.xm.gt6trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.widgets.Switcher;

import org.junit.Test;

import stubs.TradeServer;

/** Match mode: type 2 (2002, mn002) looks positions up by product and side, type 82 (8282, mn003) by id. */
public class MatchTradingTest extends TradeTestBase {

    private TradeServer.Account loginMatch(boolean holding) throws Exception {
        final TradeServer.Account a = fresh("match", "mn002");
        if (holding)
            hold("match", "mn002", 901, "TEA01", true, 2, 100);
        login("mn002", "222222", "2002");
        return a;
    }

    /** Two STAMP01 buy positions, 901 (2) and 902 (3); row 1 is 902. */
    private TradeServer.Account loginById() throws Exception {
        final TradeServer.Account a = fresh("matchr", "mn003");
        hold("matchr", "mn003", 901, "STAMP01", true, 2, 45);
        hold("matchr", "mn003", 902, "STAMP01", true, 3, 45);
        login("mn003", "333333", "8282");
        return a;
    }

    /** Taps the switch once its last animation, timed by the wall clock, has ended. */
    private static void tap(Switcher v) throws InterruptedException {
        // The sleep lets real time pass. settle then runs whatever the main looper has queued
        // before the touch arrives.
        Thread.sleep(250);
        settle();
        // A down and an up at the same point, with zero times, make a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void openWithPickerAndSync() throws Exception {
        final TradeServer.Account a = loginMatch(false);
        final Activity open = rowMenu("product", 2, R.id.buttonMatchTrade);
        assertTrue(open instanceof OpenPositionActivity);
        click(open, R.id.inputProduct);
        // Picker item 1 is WINE01, which the next assertion confirms by its product name.
        shadowOf(alert()).clickOnItem(1);
        settle();
        assertEquals(AppSession.getInstance().getMerp("WINE01").productName, text(open, R.id.inputProduct));
        final Switcher sync = (Switcher) open.findViewById(R.id.syncSwitcher);
        tap(sync);
        final AppSession s = AppSession.getInstance();
        // With sync on, the buy price follows the first sell price in the session's WINE01 order
        // data, formatted for input.
        assertEquals(s.formatCurrencyForInput("WINE01", s.getOrder("WINE01").sellPrice[0]), text(open, R.id.inputBuyPrice));
        click(open, R.id.buyButton);
        // With sync on but no quantity, the buy is refused for the quantity.
        expectToast(R.string.cc_invalid_number);
        tap(sync);
        // The second tap turns sync off, so the price typed next is not overwritten.
        assertTrue(sync.isOff());
        type(open, R.id.inputBuyPrice, "620");
        type(open, R.id.inputNumber, "1.5");
        click(open, R.id.buyButton);
        expectToast(R.string.bs_1);
        assertEquals(1, a.mPositions.size());
        assertEquals("WINE01", a.mPositions.get(0).mCode);
        // Fractional quantities are kept exactly, here 1.5.
        assertEquals(1.5, a.mPositions.get(0).mNumber, 0);
        // The stored price must come out below the 620 typed for the buy.
        assertTrue(a.mPositions.get(0).mPrice < 620);
    }

    @Test
    public void screensForAnUnknownProductOrAGonePositionDoNotFail() throws Exception {
        fresh("match", "mn002");
        hold("match", "mn002", 903, "GONE01", true, 1, 10);
        login("mn002", "222222", "2002");
        // An unknown product code leaves the open screen's product field empty.
        assertEquals("", text(open("product", OpenPositionActivity.class, "XX", 0), R.id.inputProduct));
        // No position, then a position whose product is unknown: the screen steps back and fails in nothing.
        // The stepped-back screen stays resumed on this host, so its code is one the price feed never quotes.
        open("order", ModifyPriceActivity.class, "XX", 0);
        open("order", ModifyPriceActivity.class, "GONE01", 903);
    }

    @Test
    public void closeAtPrice() throws Exception {
        final TradeServer.Account a = loginMatch(true);
        final double balance = a.mBalance;
        final Activity close = rowMenu("order", 0, R.id.buttonClosePosition);
        assertTrue(close instanceof ClosePositionActivity);
        // Nothing is typed yet, so the price is what gets reported missing.
        click(close, R.id.confirmButton);
        expectToast(R.string.cc_invalid_price);
        type(close, R.id.inputPrice, "100");
        type(close, R.id.inputNumber, "1");
        click(close, R.id.confirmButton);
        expectToast(R.string.bs_1);
        // Closing 1 of the 2 held leaves 1 open, and the balance rises.
        assertEquals(1, a.mPositions.get(0).mNumber, 0);
        assertTrue(a.mBalance > balance);
    }

    @Test
    public void changeStopPrice() throws Exception {
        final TradeServer.Account a = loginMatch(true);
        final Activity modify = rowMenu("order", 0, R.id.buttonModifyPrice);
        assertTrue(modify instanceof ModifyPriceActivity);
        type(modify, R.id.inputStopLossPrice, "");
        click(modify, R.id.modifyButton);
        expectToast(R.string.cc_invalid_price);
        type(modify, R.id.inputStopLossPrice, "110");
        click(modify, R.id.modifyButton);
        expectToast(R.string.cp_0);
        // Only the stop loss is sent. The single TEA01 position carries it.
        assertEquals(110, a.mPositions.get(0).mLoss, 0);
    }

    @Test
    public void deliver() throws Exception {
        final TradeServer.Account a = loginMatch(true);
        final Activity deliver = rowMenu("order", 0, R.id.buttonDelivery);
        assertTrue(deliver instanceof DeliveryActivity);
        type(deliver, R.id.inputNumber, "");
        click(deliver, R.id.deliveryButton);
        expectToast(R.string.cc_invalid_number);
        type(deliver, R.id.inputNumber, "2");
        click(deliver, R.id.deliveryButton);
        expectToast(R.string.dl_0);
        // Delivering both held units removes the position.
        assertEquals(0, a.mPositions.size());
    }

    @Test
    public void closeByIdOnType82() throws Exception {
        final TradeServer.Account a = loginById();
        final Activity close = rowMenu("order", 1, R.id.buttonClosePosition);
        // Row 1 is position 902, so the quantity field starts at that position's whole quantity,
        // 3.
        assertEquals("3.00", text(close, R.id.inputNumber));
        type(close, R.id.inputPrice, "40");
        type(close, R.id.inputNumber, "");
        click(close, R.id.confirmButton);
        expectToast(R.string.cc_invalid_number);
        type(close, R.id.inputNumber, "1");
        click(close, R.id.confirmButton);
        expectToast(R.string.bs_1);
        // Closing 1 by id cuts only 902 from 3 to 2, while 901 keeps its 2.
        assertEquals(2, a.mPositions.get(0).mNumber, 0);
        assertEquals(2, a.mPositions.get(1).mNumber, 0);
        assertEquals(902, a.mPositions.get(1).mId);
    }

    @Test
    public void changeStopPriceByIdOnType82() throws Exception {
        final TradeServer.Account a = loginById();
        final Activity modify = rowMenu("order", 1, R.id.buttonModifyPrice);
        type(modify, R.id.inputStopLossPrice, "42");
        click(modify, R.id.modifyButton);
        expectToast(R.string.cp_0);
        assertEquals(0, a.mPositions.get(0).mLoss, 0);
        // Only 902 takes the stop loss of 42, and 901 stays at 0.
        assertEquals(42, a.mPositions.get(1).mLoss, 0);
    }

    @Test
    public void deliverByIdOnType82() throws Exception {
        final TradeServer.Account a = loginById();
        final Activity deliver = rowMenu("order", 1, R.id.buttonDelivery);
        type(deliver, R.id.inputNumber, "5");
        click(deliver, R.id.deliveryButton);
        // Asking for 5 while holding 3 comes back as a toast for result code 1.
        expectToast(R.string.cc_unknown_result_code, 1);
        type(deliver, R.id.inputNumber, "3");
        click(deliver, R.id.deliveryButton);
        expectToast(R.string.dl_0);
        assertEquals(1, a.mPositions.size());
        // Delivering all 3 removes 902 and leaves only 901.
        assertEquals(901, a.mPositions.get(0).mId);
    }
}
