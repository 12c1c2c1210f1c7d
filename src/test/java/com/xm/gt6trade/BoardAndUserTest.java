/*
 * Drives the board and user tabs through the UiTestBase helpers against stub servers. One test
 * loads the board list, reloads it, and opens a message. The other reads the account rows and
 * checks that a balance change on the stub trade server appears after a reload. It then logs off.
 */
package com.xm.gt6trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.xm.gt6trade.core.AppSession;
import com.xm.gt6trade.pojo.BoardMessage;

import java.util.List;

import org.junit.Test;

import stubs.TradeServer;

public class BoardAndUserTest extends UiTestBase {

    @Test
    public void boardListsReloadsAndReadsAMessage() throws Exception {
        login("mn001", "111111", "1001");
        final AppSession s = AppSession.getInstance();
        final Activity board = tab("board");
        final ListView list = list(board, R.id.mainList);
        // Waits until the first load fills the list. Without this, `before` could be taken before
        // any messages arrive.
        waitFor(() -> list.getCount() > 0);
        final List<BoardMessage> before = s.getBoardMessageList();
        click(board, R.id.reloadButton);
        // This compares references, not contents. The reload counts as seen once the session holds
        // a new list object, even if the messages in it are the same.
        waitFor(() -> s.getBoardMessageList() != before);
        // The old list's size is compared with the new row count, so this passes only while the
        // stub answers the reload with the same number of messages.
        assertEquals(before.size(), list.getCount());
        final BoardMessage first = s.getBoardMessageList().get(0);
        // Row 0 of the list is expected to show the session's first message, which ties the list's
        // order to the session list's order.
        assertEquals(first.mTitle, text(row(list, 0), R.id.messageTitle));
        tapRow(list, 0);
        final Activity detail = top("board");
        assertTrue(detail instanceof BoardDetailActivity);
        assertEquals(first.mTitle, text(detail.getWindow().getDecorView(), R.id.messageTitle));
        assertEquals(first.mContent, text(detail.getWindow().getDecorView(), R.id.messageBody));
    }

    @Test
    public void userTabShowsReloadsTheAccountAndLogsOff() throws Exception {
        login("mn001", "111111", "1001");
        final AppSession s = AppSession.getInstance();
        final TradeServer trade = sStubs.trade("market");
        final TradeServer.Account account = trade.account("Mmn001");
        final ListView rows = list(tab("user"), R.id.mainList);
        // Row 2 of the user list holds the balance, formatted with no product code. Waiting on it
        // makes sure the account query has answered before row 0's name is read.
        waitFor(() -> s.formatCurrency(null, account.mBalance).equals(text(row(rows, 2), R.id.cellValue)));
        assertEquals(s.getUserInfo().name, text(row(rows, 0), R.id.cellValue));
        final double balance = account.mBalance;
        try {
            // The stub account is changed while holding the stub server's monitor, the same lock
            // MarketTradingTest holds when it adds orders.
            synchronized (trade) {
                account.mBalance = balance + 1000;
            }
            click(tab("user"), R.id.reloadButton);
            waitFor(() -> s.formatCurrency(null, balance + 1000).equals(text(row(rows, 2), R.id.cellValue)));
        } finally {
            synchronized (trade) {
                account.mBalance = balance;
            }
        }
        logOff();
        assertFalse(s.isConnected());
    }
}
