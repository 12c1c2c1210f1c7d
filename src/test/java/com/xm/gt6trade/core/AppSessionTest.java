/*
 * Exercises the AppSession singleton without the screens, against the stub trade servers. It logs
 * in through startLogin and records every broadcast message type in mMessages. It then places,
 * changes, delivers and closes trades in market and match mode. Each trade request takes two
 * calls: a begin call whose return value is handed to the matching listen call with a callback.
 * done stores the callback's code and clears mMessages, and await then waits for a fresh
 * LOAD_USER_INFO, so assertions run after the session reloads. The tests also cover the version
 * check, codes for unknown ids, a kick by a second login, a dropped connection and
 * checkOpenPosition's rules.
 */
package com.xm.gt6trade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.xm.gt6trade.Constants;
import com.xm.gt6trade.UiTestBase;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.PendingOrder;
import com.xm.gt6trade.pojo.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppSessionTest extends UiTestBase {
    /**
     * Holds each message type as received, with ":reason" appended when the message carries one,
     * for example "LOGOUT:KICKED".
     */
    private final List<String> mMessages = new ArrayList<String>();
    /**
     * Slot 0 holds the login result as a Boolean and slot 1 the reason. Slot 0 is reset to null
     * before each login so the wait can see the callback.
     */
    private final Object[] mResult = new Object[2];

    private AppSession sessionLogin(String account, String password, String regcode) throws Exception {
        final AppSession session = AppSession.getInstance();
        session.registerBroadcastReceiver(new AppSession.BroadcastReceiver() {
            @Override
            public void onBroadcastMessage(AppSession s, Object msg) {
                Map<?, ?> map = (Map<?, ?>) msg;
                mMessages.add(map.get("messageType") + (map.containsKey("reason") ? ":" + map.get("reason") : ""));
            }
        });
        mResult[0] = null;
        session.startLogin(account, password, regcode, new AppSession.LoginListener() {
            @Override
            public void onLoginFinished(boolean succeeded, String reason) {
                mResult[0] = succeeded;
                mResult[1] = reason;
            }
        });
        waitFor(() -> mResult[0] != null);
        return session;
    }

    private AppSession loginAndLoad(String account, String password, String regcode) throws Exception {
        final AppSession session = sessionLogin(account, password, regcode);
        assertEquals(String.valueOf(mResult[1]), true, mResult[0]);
        // A successful login does not yet mean data has loaded, so this waits until both the user
        // info load and an order push have been broadcast.
        waitFor(() -> mMessages.contains("LOAD_USER_INFO") && mMessages.contains("PUSH_ORDER"));
        return session;
    }

    /** Waits for a trade request's result code, then for the user info that follows it. */
    private int await(final int[] result) throws Exception {
        // done clears mMessages when the result arrives, so the LOAD_USER_INFO seen here is one
        // that arrived after the result, not the one from login.
        waitFor(() -> result[0] != Integer.MIN_VALUE && mMessages.contains("LOAD_USER_INFO"));
        return result[0];
    }

    private void done(int[] result, boolean sendOk, int code) {
        // A failed send is recorded as -99 so it cannot match any expected code; otherwise the
        // server's code is kept.
        result[0] = sendOk ? code : -99;
        mMessages.clear();
    }

    private static int[] pending() {
        // Integer.MIN_VALUE marks a request that has not yet been answered.
        return new int[] { Integer.MIN_VALUE };
    }

    private static MerpOrder quote(AppSession session, String code) throws Exception {
        // Quotes arrive by push after login, so the product's order may not exist yet.
        waitFor(() -> session.getOrder(code) != null);
        return session.getOrder(code);
    }

    @Test
    public void loginReachesQuotesUserInfoAndBoard() throws Exception {
        // mn001 logs in to market mode, with trade server type 1.
        final AppSession session = loginAndLoad("mn001", "111111", "1001");
        assertTrue(session.isConnected());
        assertTrue(session.isMarketMode());
        assertEquals(1, session.getTradeServerType());
        assertFalse(session.getMerpList().isEmpty());
        assertTrue(session.getUserInfo().balance > 0);
        MerpOrder last = session.getLastOrder();
        assertEquals(last, session.getOrder(last.productCode));
        waitFor(() -> !session.getBoardMessageList().isEmpty());
    }

    @Test
    public void wrongPasswordGivesTheServersReason() throws Exception {
        sessionLogin("mn001", "wrong", "1001");
        assertEquals(false, mResult[0]);
        assertNotNull(mResult[1]);
        assertFalse(AppSession.getInstance().isConnected());
    }

    @Test
    public void newerVersionStopsTheLogin() throws Exception {
        sStubs.setServedVersion(Constants.APP_VERSION_DOUBLE + 0.1);
        try {
            sessionLogin("mn001", "111111", "1001");
        } finally {
            sStubs.setServedVersion(Constants.APP_VERSION_DOUBLE);
        }
        assertEquals(false, mResult[0]);
        assertEquals("$NEW_VERSION_AVAILABLE", mResult[1]);
    }

    @Test
    public void marketModeTrades() throws Exception {
        final AppSession session = loginAndLoad("mn001", "111111", "1001");
        final String code = session.getMerpList().get(0).productCode;
        final MerpOrder q = quote(session, code);
        final int positions = session.getPositionList().size();

        final int[] open = pending();
        // Opens a market buy of 1 at the current market buy price. Code 1 comes with exactly one
        // more position in the list.
        session.listenOpenPosition(session.beginOpenPosition(code, true, 1, q.buyPriceMarket, 1, 0, 0, 0, 0),
                (ok, r) -> done(open, ok, r));
        assertEquals(1, await(open));
        assertEquals(positions + 1, session.getPositionList().size());
        final Position p = session.getPositionByProductCode(code, true);

        final int[] change = pending();
        // The stop loss is half the market sell price rounded down, so 104 gives 52, and the
        // position shows that value after the change.
        final double loss = Math.floor(q.sellPriceMarket / 2);
        session.listenChangePrice(session.beginChangePrice(p.mId, loss, 0), (ok, r) -> done(change, ok, r));
        assertEquals(0, await(change));
        assertEquals(loss, session.getPosition(p.mId).mStopLossPrice, 1e-6);

        final int[] order = pending();
        // This sell, priced at three times the market sell price, leaves a pending order, which is
        // read as the last entry of the list.
        session.listenOpenPosition(session.beginOpenPosition(code, false, 1, q.sellPriceMarket * 3, 0, 1, 0, 0, 0),
                (ok, r) -> done(order, ok, r));
        assertEquals(1, await(order));
        final PendingOrder po = session.getPendingOrderList().get(session.getPendingOrderList().size() - 1);

        final int[] delete = pending();
        session.listenDeletePendingOrder(session.beginDeletePendingOrder(po.mOrderId), (ok, r) -> done(delete, ok, r));
        assertEquals(1, await(delete));
        // After the delete, no remaining pending order keeps the removed id.
        for (PendingOrder e : session.getPendingOrderList()) {
            assertFalse(e.mOrderId == po.mOrderId);
        }

        final int[] delivery = pending();
        // Delivers half of the position. The close that follows reads the remaining number from
        // the session, so it covers whatever the delivery left.
        session.listenDelivery(session.beginDelivery(code, true, 0.5 * p.mNumber, p.mId), (ok, r) -> done(delivery, ok, r));
        assertEquals(0, await(delivery));

        final int[] close = pending();
        session.listenClosePosition(session.beginClosePosition(code, false, session.getPosition(p.mId).mNumber,
                q.sellPriceMarket, p.mId), (ok, r) -> done(close, ok, r));
        assertEquals(1, await(close));
        // Closing the full remainder removes the position, so looking up its id gives null.
        assertNull(session.getPosition(p.mId));
    }

    @Test
    public void matchModeTrades() throws Exception {
        final AppSession session = loginAndLoad("mn002", "222222", "2002");
        assertFalse(session.isMarketMode());
        final String code = session.getMerpList().get(0).productCode;
        final MerpOrder q = quote(session, code);

        final int[] open = pending();
        // Match mode takes the shorter begin forms. The buy of 2 is priced at twice the best sell
        // level.
        session.listenOpenPosition(session.beginOpenPosition(code, true, 2, q.sellPrice[0] * 2), (ok, r) -> done(open, ok, r));
        assertEquals(1, await(open));
        final Position p = session.getPositionByProductCode(code, true);
        assertNotNull(p);

        final int[] change = pending();
        // A match-mode price change names the position by product code and side rather than by id.
        session.listenChangePrice(session.beginChangePrice(code, true, 1.0), (ok, r) -> done(change, ok, r));
        assertEquals(0, await(change));
        assertEquals(1.0, session.getPositionByProductCode(code, true).mStopLossPrice, 1e-6);

        final int[] delivery = pending();
        session.listenDelivery(session.beginDelivery(code, true, 1), (ok, r) -> done(delivery, ok, r));
        assertEquals(0, await(delivery));

        final int[] close = pending();
        final double held = session.getPositionByProductCode(code, true).mNumber;
        // The sell is priced at half the best buy level and covers the whole held number, after
        // which no buy position remains for the code.
        session.listenClosePosition(session.beginClosePosition(code, false, held, q.buyPrice[0] / 2), (ok, r) -> done(close, ok, r));
        assertEquals(1, await(close));
        assertNull(session.getPositionByProductCode(code, true));
    }

    @Test
    public void failedRequestsReportTheirCode() throws Exception {
        final AppSession session = loginAndLoad("mn003", "333333", "8282");
        // mn003 uses trade server type 82. Both requests name id 999999, which no position or
        // order holds, and the expected codes are 1 for the change and 0 for the delete.
        assertEquals(82, session.getTradeServerType());
        final int[] change = pending();
        session.listenChangePrice(session.beginChangePrice(999999, 1, 0), (ok, r) -> done(change, ok, r));
        assertEquals(1, await(change));
        final int[] delete = pending();
        session.listenDeletePendingOrder(session.beginDeletePendingOrder(999999), (ok, r) -> done(delete, ok, r));
        assertEquals(0, await(delete));
    }

    @Test
    public void secondLoginKicksTheFirst() throws Exception {
        final AppSession session = loginAndLoad("mn001", "111111", "1001");
        // Builds the config query and login operations directly, outside the session, so a second
        // connection logs in to the same account.
        final QueryServerConfigOp config = new QueryServerConfigOp("http://" + sStubs.configServer() + "/app/code.plist", "mn001", "1001", 5000);
        config.execute();
        final LoginOp other = new LoginOp(config.getUsername(), "111111", config.getServerList().get(0), 5000);
        other.execute();
        assertTrue(other.isSucceeded());
        // The first session learns of the kick through a LOGOUT message with reason KICKED and
        // then reports no connection.
        waitFor(() -> mMessages.contains("LOGOUT:KICKED"));
        assertFalse(session.isConnected());
        // The second login's sockets are closed by hand because no session owns them.
        other.getLoginSocket().close();
        other.getPriceSocket().close();
    }

    @Test
    public void droppedConnectionLogsOut() throws Exception {
        final AppSession session = loginAndLoad("mn002", "222222", "2002");
        // Drops the match server's connection for mn002 on the server side; the session answers
        // with LOGOUT and reason DISCONNECTED.
        sStubs.trade("match").dropConnection("mn002");
        waitFor(() -> mMessages.contains("LOGOUT:DISCONNECTED"));
        assertFalse(session.isConnected());
    }

    @Test
    public void checkOpenPositionAppliesTheTradeRules() throws Exception {
        // Empties the market account and gives it one sell of AG before login, so the session
        // loads exactly that position.
        fresh("market", "Mmn001");
        hold("market", "Mmn001", 901, "AG", false, 1, 5800);
        final AppSession session = loginAndLoad("mn001", "111111", "1001");
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        // The rules need quotes for both AG and AU before any check runs.
        quote(session, "AG");
        quote(session, "AU");
        // Adding to the side already held, a sell of AG, passes.
        assertTrue(session.checkOpenPosition(res, "AG", false, 1).succeeded);
        // rule3: no buy while a sell of the product is held
        assertEquals(res.getString(com.xm.gt6trade.R.string.cc_op_rule3_msg), session.checkOpenPosition(res, "AG", true, 1).message);
        // rule1 of the market config: at most 50 per order
        AppSession.CheckOpenPositionResult r = session.checkOpenPosition(res, "AG", false, 51);
        assertFalse(r.succeeded);
        assertEquals(res.getString(com.xm.gt6trade.R.string.cc_op_rule1_msg, "50"), r.message);
        // the market config's number precision is 0
        r = session.checkOpenPosition(res, "AG", false, 1.5);
        assertEquals(res.getString(com.xm.gt6trade.R.string.cc_number, 0), r.message);
        // 20 lots of AU would freeze more than the balance holds
        r = session.checkOpenPosition(res, "AU", true, 20);
        assertFalse(r.succeeded);
        assertTrue(r.message, r.message.startsWith(res.getString(com.xm.gt6trade.R.string.cc_max_number, "").trim()));
    }
}
