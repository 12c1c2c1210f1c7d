/*
 * Keeps one process-wide trading session and the state the screens read from it. A login thread
 * runs the version check, the server config query and the login in that order; startSession then
 * stores the results on the main thread and starts two reader threads, one on the trade socket and
 * one on the price socket. Readers hand each parsed packet to the main-thread Handler through
 * post, which drops work tagged with an older generation, so packets from an ended session never
 * touch a newer one. Trade requests are written by a single-thread executor, and each waits in
 * mPendingReplies for the next reply with its Bc, which then fires the listener registered under
 * its key. Screens learn of changes through broadcast maps whose messageType names the event.
 */
package com.xm.gt6trade.core;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.xm.gt6trade.Constants;
import com.xm.gt6trade.R;
import com.xm.gt6trade.core.response.LoadUserInfoResponse;
import com.xm.gt6trade.pojo.BoardMessage;
import com.xm.gt6trade.pojo.DailyPriceData;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.PendingOrder;
import com.xm.gt6trade.pojo.Position;
import com.xm.gt6trade.pojo.PriceGraphData;
import com.xm.gt6trade.pojo.ServerInfo;
import com.xm.gt6trade.pojo.UserInfo;
import com.xm.gt6trade.widgets.CandlestickChart;
import com.xm.gt6trade.widgets.DailyChart;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The logged-in session: the connections to the trade and price servers, the account's state,
 * the trade requests and the broadcasts that the screens listen to. Every field that the screens
 * read is changed on the main thread only.
 */
public class AppSession {

    /**
     * msg is a Map whose "messageType" key names the event, for example LOGOUT with a "reason"
     * key, or PUSH_ALL with the live order map under "orderMap".
     */
    public interface BroadcastReceiver {
        void onBroadcastMessage(AppSession session, Object msg);
    }

    /**
     * Called on the main thread once per login attempt; reason is null on success,
     * "$NEW_VERSION_AVAILABLE" when the server's version is higher, the login's reason or the
     * exception's message on failure, and null when a cancel ended the login by an exception.
     */
    public interface LoginListener {
        void onLoginFinished(boolean succeeded, String reason);
    }

    /**
     * Shared by the five completion listeners: sendOk false means the request could not be written
     * and result is 0; otherwise result is the reply's "rst" field.
     */
    public interface OnOpenPositionCompleteListener {
        void onOpenPositionComplete(boolean sendOk, int result);
    }

    public interface OnClosePositionCompleteListener {
        void onClosePositionComplete(boolean sendOk, int result);
    }

    public interface OnChangePriceCompleteListener {
        void onChangePriceComplete(boolean sendOk, int result);
    }

    public interface OnDeliveryCompleteListener {
        void onDeliveryComplete(boolean sendOk, int result);
    }

    public interface OnDeletePendingOrderCompleteListener {
        void onDeletePendingOrderComplete(boolean sendOk, int result);
    }

    /**
     * message is null exactly when succeeded is true; otherwise it holds the text of the first
     * check that failed.
     */
    public static class CheckOpenPositionResult {
        public boolean succeeded;
        public String message;
    }

    /** The setting that points the config server at another host, e.g. "127.0.0.1:8080". */
    public static final String CONFIG_SERVER_PROPERTY = "gt6trade.configServer";

    /**
     * Given to every network step started here: the login steps, the board query and the chart
     * query.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * How many history points or bars restartChartData asks the chart server for.
     */
    private static final int CHART_COUNT = 200;
    /**
     * Indexes into mListeners, one map per kind of trade request; DELETE is the highest, so the
     * constructor's loop up to DELETE makes five maps.
     */
    private static final int OPEN = 0, CLOSE = 1, CHANGE = 2, DELIVERY = 3, DELETE = 4;

    private static final AppSession sInstance = new AppSession();

    public static AppSession getInstance() {
        return sInstance;
    }

    /**
     * Everything that changes session state from a worker thread goes through this handler, so
     * those fields are only written on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    private final Random mRandom = new Random();
    /**
     * One thread, so requests reach the trade socket one at a time and in the order they were
     * made.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    /**
     * Each entry is {Bc, kind, key}: the reply Bc it waits for, the index into mListeners and the
     * request's key. Entries are in send order, so the oldest waiting request of a Bc takes the
     * next reply of that Bc.
     */
    private final List<Object[]> mPendingReplies = new LinkedList<Object[]>();
    /**
     * Per kind, key to listener; keys are "opN" strings for most kinds and Integer order ids for
     * DELETE.
     */
    private final List<Map<Object, Object>> mListeners = new ArrayList<Map<Object, Object>>();
    /**
     * Source of the "op1", "op2", ... keys; it is not reset between sessions, so keys stay
     * distinct across logins.
     */
    private int mNextId = 1;

    private Thread mLoginThread;
    /**
     * Read under the lock by cancelLogin so it can cancel whichever step is running.
     */
    private AbstractOp mLoginStep;
    /**
     * Set by cancelLogin; setLoginStep checks it before every step, and finishLogin uses it to
     * drop a result that arrives after the cancel.
     */
    private boolean mLoginCancelled;

    /**
     * Bumped by startSession and by logout; threads capture it when they start, and post drops
     * their work once it has moved on.
     */
    private int mGeneration = 0;
    private boolean mConnected;
    private Socket mLoginSocket;
    private Socket mPriceSocket;
    private String mUsername;
    private ServerInfo mServerInfo;
    private boolean mMarketMode;
    private int mTradeServerType;
    private int mNumberPrecision;
    /**
     * "1" freezes both sides' margins, as calcTotalPositionFreeze reads it.
     */
    private String mFreezeMode = "1";
    private List<String> mTradeRuleNames = new ArrayList<String>();
    private Map<String, Object> mTradeRuleDict = new HashMap<String, Object>();
    private String mBoardHost;
    /**
     * Both times are filled in from price packets and stay 0 until one arrives.
     */
    private long mServerOpenTime;
    private long mServerCloseTime;

    private List<Merp> mMerpList = new ArrayList<Merp>();
    private Map<String, Merp> mMerpMap = new HashMap<String, Merp>();
    private final Map<String, MerpOrder> mOrderMap = new HashMap<String, MerpOrder>();
    private MerpOrder mLastOrder;
    private UserInfo mUserInfo = new UserInfo();
    private List<PendingOrder> mPendingOrderList = new ArrayList<PendingOrder>();
    private List<Position> mPositionList = new ArrayList<Position>();
    private List<BoardMessage> mBoardMessageList = new ArrayList<BoardMessage>();

    /**
     * Non-null while a history load is in flight; onQuote holds back live chart updates until it
     * clears.
     */
    private QueryChartHistoryDataOp mChartOp;
    private String mChartProductCode;
    private String mChartTimeCode;
    private List<DailyChart.GraphData> mDailyChartDataList = new ArrayList<DailyChart.GraphData>();
    private List<CandlestickChart.GraphData> mKChartDataList = new ArrayList<CandlestickChart.GraphData>();

    private AppSession() {
        for (int i = 0; i <= DELETE; i++) {
            mListeners.add(new HashMap<Object, Object>());
        }
    }

    // ---- login ----

    public void startLogin(final String account, final String password, final String regcode, final LoginListener listener) {
        // Reset first so a cancel from an earlier attempt does not stop this one at its first
        // step.
        mLoginCancelled = false;
        mLoginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLogin(account, password, regcode, listener);
            }
        });
        mLoginThread.start();
    }

    /**
     * Blocks the caller until the login thread ends. The flag is set before taking the lock that
     * setLoginStep also holds, so a step is either cancelled here or refused by setLoginStep when
     * it tries to start.
     */
    public void cancelLogin() {
        mLoginCancelled = true;
        synchronized (this) {
            if (mLoginStep != null) {
                mLoginStep.cancel();
            }
        }
        try {
            if (mLoginThread != null) {
                mLoginThread.join();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Throwing here lands in runLogin's catch, which reports a null reason because the flag is
     * set.
     */
    private synchronized void setLoginStep(AbstractOp op) throws InterruptedException {
        if (mLoginCancelled) {
            throw new InterruptedException("Cancelled");
        }
        mLoginStep = op;
    }

    private void runLogin(String account, String password, String regcode, final LoginListener listener) {
        final String base = "http://" + System.getProperty(CONFIG_SERVER_PROPERTY, Constants.APP_CONFIG_SERVER) + "/app/";
        try {
            final QueryVersionOp versionOp = new QueryVersionOp(base + "version.plist", TIMEOUT_MS);
            setLoginStep(versionOp);
            versionOp.execute();
            // A newer server version stops the login before any account lookup; the listener gets
            // false with "$NEW_VERSION_AVAILABLE".
            if (versionOp.getVersion() > Constants.APP_VERSION_DOUBLE) {
                finishLogin(listener, null, null, "$NEW_VERSION_AVAILABLE");
                return;
            }

            final QueryServerConfigOp configOp = new QueryServerConfigOp(base + "code.plist", account, regcode, TIMEOUT_MS);
            setLoginStep(configOp);
            configOp.execute();
            // The thrown message becomes the login's failure reason through the catch below.
            if (configOp.getServerList().isEmpty()) {
                throw new RuntimeException("No server for this account");
            }

            // Only the first server in the list is tried, and startSession stores that same entry
            // as mServerInfo.
            final LoginOp loginOp = new LoginOp(configOp.getUsername(), password, configOp.getServerList().get(0), TIMEOUT_MS);
            setLoginStep(loginOp);
            loginOp.execute();
            finishLogin(listener, configOp, loginOp, loginOp.isSucceeded() ? null : loginOp.getReason());
        } catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null exception message into the text "null" rather than a
            // null reason, which would read as a cancel.
            finishLogin(listener, null, null, mLoginCancelled ? null : String.valueOf(e.getMessage()));
        }
    }

    private void finishLogin(final LoginListener listener, final QueryServerConfigOp config, final LoginOp login, final String reason) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A cancel that came after LoginOp finished would leave its sockets open with no
                // session to own them, so they are closed here.
                if (mLoginCancelled && login != null) {
                    closeQuietly(login.getLoginSocket());
                    closeQuietly(login.getPriceSocket());
                }
                if (mLoginCancelled || reason != null) {
                    listener.onLoginFinished(false, reason);
                    return;
                }
                // The session is set up before the listener runs, so the listener already sees the
                // account's state and isConnected true.
                startSession(config, login);
                listener.onLoginFinished(true, null);
            }
        });
    }

    private void startSession(QueryServerConfigOp config, LoginOp login) {
        // Any post still queued from an earlier session now carries an old number and is dropped.
        final int generation = ++mGeneration;
        mConnected = true;
        mLoginSocket = login.getLoginSocket();
        mPriceSocket = login.getPriceSocket();
        mUsername = config.getUsername();
        mServerInfo = config.getServerList().get(0);
        mMarketMode = config.isMarketMode();
        mTradeServerType = config.getTradeServerType();
        mNumberPrecision = config.getNumberPrecision();
        mFreezeMode = config.getFreezeMode();
        mTradeRuleNames = config.getTradeRuleNames();
        mTradeRuleDict = config.getTradeRuleDict();
        mBoardHost = config.getBoardHost();
        mMerpList = login.getMerpList();
        // Lookup by product code; if two products share a code the later one wins.
        mMerpMap = new HashMap<String, Merp>();
        for (Merp merp : mMerpList) {
            mMerpMap.put(merp.productCode, merp);
        }
        mUserInfo = login.getUserInfo();
        // Cleared rather than replaced: the map is final and screens may hold it through
        // getOrderMap or a PUSH_ALL extra.
        mOrderMap.clear();
        mLastOrder = null;
        mPendingOrderList = new ArrayList<PendingOrder>();
        mPositionList = new ArrayList<Position>();
        mBoardMessageList = new ArrayList<BoardMessage>();
        // Replies still awaited from an earlier session would otherwise take this session's
        // replies.
        mPendingReplies.clear();

        // Readers start before reloadUserInfo so the load_userinfo answer is read; reloadUserInfo
        // also needs mConnected, which was set above.
        startTradeReader(generation, login.getLoginReader());
        startPriceReader(generation, login.getPriceReader());
        reloadUserInfo();
        reloadBoardMessages();
    }

    /**
     * Each packet is JSON whose "Para" field is itself a JSON string. The loop ends only on a
     * kickout or an exception.
     */
    private void startTradeReader(final int generation, final JSONReader reader) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final JSONObject obj = reader.readNext();
                        final String bc = obj.getString("Bc");
                        final JSONObject para = new JSONObject(obj.getString("Para"));
                        // After a kickout the thread returns without calling disconnected, so only
                        // the KICKED logout is posted.
                        if (bc.equalsIgnoreCase("kickout")) {
                            post(generation, new Runnable() {
                                @Override
                                public void run() {
                                    logout("KICKED");
                                }
                            });
                            return;
                        } else if (bc.equalsIgnoreCase("load_userinfo")) {
                            // Parsing stays on the reader thread; only applying the result runs on
                            // the main thread.
                            final LoadUserInfoResponse res = LoadUserInfoResponse.parse(para);
                            post(generation, new Runnable() {
                                @Override
                                public void run() {
                                    // Only the balance is taken from the reply; the other UserInfo
                                    // fields keep their login values.
                                    mUserInfo.balance = res.getUserInfo().balance;
                                    mPendingOrderList = res.getPendingOrderList();
                                    mPositionList = res.getPositionList();
                                    broadcast("LOAD_USER_INFO", null);
                                }
                            });
                        } else {
                            // Any other Bc is treated as a trade reply; a packet with no "rst"
                            // throws, which ends the reader and logs the session out.
                            final int result = para.getInt("rst");
                            post(generation, new Runnable() {
                                @Override
                                public void run() {
                                    onTradeReply(bc, result);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any read or parse failure ends the session, unless it has already ended.
                    disconnected(generation);
                }
            }
        }).start();
    }

    private void startPriceReader(final int generation, final PriceReader reader) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        reader.readNext();
                        // Only quote packets and the packet that carries the open and close times
                        // are acted on; other types are read and skipped.
                        if (reader.getPacketType() == PriceReader.PACKET_PRICE) {
                            final MerpOrder order = reader.getLastOrder();
                            post(generation, new Runnable() {
                                @Override
                                public void run() {
                                    onQuote(order);
                                }
                            });
                        } else if (reader.getPacketType() == 6) {
                            final long open = reader.getOpenTime();
                            final long close = reader.getCloseTime();
                            post(generation, new Runnable() {
                                @Override
                                public void run() {
                                    mServerOpenTime = open;
                                    mServerCloseTime = close;
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    disconnected(generation);
                }
            }
        }).start();
    }

    /**
     * Posted with the reader's generation, so a failure caused by logout closing the sockets
     * reaches no one, since logout already moved the generation on.
     */
    private void disconnected(int generation) {
        post(generation, new Runnable() {
            @Override
            public void run() {
                logout("DISCONNECTED");
            }
        });
    }

    /** Runs r on the main thread unless the session it belongs to has ended by then. */
    private void post(final int generation, final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == mGeneration && mConnected) {
                    r.run();
                }
            }
        });
    }

    public void requestLogout() {
        logout("USER");
    }

    private void logout(String reason) {
        // A second logout, for example a reader failing right after a user logout, broadcasts
        // nothing more.
        if (!mConnected) {
            return;
        }
        mConnected = false;
        // Bumped before closing the sockets, so whatever the readers post after the close is
        // dropped.
        ++mGeneration;
        closeQuietly(mLoginSocket);
        closeQuietly(mPriceSocket);
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("reason", reason);
        broadcast("LOGOUT", extra);
    }

    /**
     * Accepts null for a socket that was never set; close errors are only printed.
     */
    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    // ---- broadcasts ----

    public void registerBroadcastReceiver(BroadcastReceiver receiver) {
        // Registering twice has no effect, so a receiver gets each broadcast once.
        if (!mReceivers.contains(receiver)) {
            mReceivers.add(receiver);
        }
    }

    public void unregisterBroadcastReceiver(BroadcastReceiver receiver) {
        mReceivers.remove(receiver);
    }

    /**
     * Every call builds a fresh map; messageType is put last, so it wins over a "messageType" key
     * in extra.
     */
    private void broadcast(String messageType, Map<String, Object> extra) {
        final Map<String, Object> msg = new HashMap<String, Object>();
        if (extra != null) {
            msg.putAll(extra);
        }
        msg.put("messageType", messageType);
        // Iterates a copy, so a receiver may register or unregister during delivery without
        // breaking the loop.
        for (BroadcastReceiver receiver : new ArrayList<BroadcastReceiver>(mReceivers)) {
            receiver.onBroadcastMessage(this, msg);
        }
    }

    /**
     * Each quote replaces the last one for its product, then PUSH_ORDER and PUSH_ALL go out; the
     * PUSH_ALL extra carries the live map, not a copy.
     */
    private void onQuote(MerpOrder order) {
        mOrderMap.put(order.productCode, order);
        mLastOrder = order;
        broadcast("PUSH_ORDER", null);
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("orderMap", mOrderMap);
        broadcast("PUSH_ALL", extra);
        // Live quotes are folded in only while no history load is running, so a point is not added
        // before loadChart appends the history behind it. mChartProductCode is null until a chart
        // starts, so no quote matches then.
        if (order.productCode.equals(mChartProductCode) && mChartOp == null && updateChart(order)) {
            broadcast("UPDATE_CHART", null);
        }
    }

    // ---- user info, board ----

    public void reloadUserInfo() {
        // A bare load request with no pending entry; the answer comes back as a load_userinfo
        // packet, not as a trade reply.
        if (!mConnected) {
            return;
        }
        // Read on the calling thread so the executor writes the id the session had when the
        // request was made.
        final int user = mUserInfo.userId;
        send(null, new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                RequestBuilder.sendLoadUserInfo(out, user, 0);
            }
        });
    }

    public void reloadBoardMessages() {
        // Captured so a board answer from an ended session is dropped.
        final int generation = mGeneration;
        final QueryBoardMessageOp op = new QueryBoardMessageOp(mBoardHost, mUsername, TIMEOUT_MS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    op.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even after a failure, so a broadcast still goes out with whatever list
                // the op holds.
                post(generation, new Runnable() {
                    @Override
                    public void run() {
                        mBoardMessageList = op.getList();
                        broadcast("BOARD_MESSAGE_UPDATE", null);
                    }
                });
            }
        }).start();
    }

    public List<BoardMessage> getBoardMessageList() {
        return mBoardMessageList;
    }

    // ---- chart ----

    public void restartChartData(String productCode, String timeCode) {
        // Cancelling the old load is backed by the mChartOp == op check below, which drops its
        // result if it still finishes.
        if (mChartOp != null) {
            mChartOp.cancel();
        }
        mChartProductCode = productCode;
        mChartTimeCode = timeCode;
        // New lists rather than clearing, so lists handed out before the reset stay as they were.
        mDailyChartDataList = new ArrayList<DailyChart.GraphData>();
        mKChartDataList = new ArrayList<CandlestickChart.GraphData>();
        broadcast("RESET_CHART", null);

        final int generation = mGeneration;
        final QueryChartHistoryDataOp op = new QueryChartHistoryDataOp(mServerInfo.chartIp, mServerInfo.chartPort,
                productCode, timeCode, null, CHART_COUNT, TIMEOUT_MS, mMerpMap);
        mChartOp = op;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    op.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                post(generation, new Runnable() {
                    @Override
                    public void run() {
                        // Only the latest load's result is applied; a replaced load finds mChartOp
                        // pointing at a newer op.
                        if (mChartOp == op) {
                            mChartOp = null;
                            loadChart(op);
                            broadcast("INIT_CHART", null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Appends history to the lists that restartChartData just emptied. Prices go through
     * Calc.fixCurrency and the int cast drops any fraction; a null list, as after a failed query,
     * is skipped and leaves that chart empty.
     */
    private void loadChart(QueryChartHistoryDataOp op) {
        if (op.getDailyPriceDataList() != null) {
            for (DailyPriceData e : op.getDailyPriceDataList()) {
                DailyChart.GraphData d = new DailyChart.GraphData();
                d.mTime = e.time;
                d.mLastPrice = (int) Calc.fixCurrency(e.lastPrice);
                d.mHighPrice = (int) Calc.fixCurrency(e.maxPrice);
                d.mLowPrice = (int) Calc.fixCurrency(e.minPrice);
                d.mAvgPrice = (int) Calc.fixCurrency(e.avgPrice);
                d.mCount = e.allTranNum;
                mDailyChartDataList.add(d);
            }
        }
        if (op.getPriceGraphDataList() != null) {
            for (PriceGraphData e : op.getPriceGraphDataList()) {
                CandlestickChart.GraphData d = new CandlestickChart.GraphData();
                d.mTime = e.time;
                d.mOpenPrice = (int) Calc.fixCurrency(e.firstPrice);
                d.mClosePrice = (int) Calc.fixCurrency(e.lastPrice);
                d.mHighPrice = (int) Calc.fixCurrency(e.maxPrice);
                d.mLowPrice = (int) Calc.fixCurrency(e.minPrice);
                mKChartDataList.add(d);
            }
        }
    }

    /** Folds a quote into the chart's last point or bar, or starts a new one; true when changed. */
    private boolean updateChart(MerpOrder order) {
        // The same conversion as loadChart, so live prices match the history's scale.
        final int price = (int) Calc.fixCurrency(order.lastPrice);
        // S1 is the intraday line with one point per minute; a quote at time 125000 ms floors to
        // minute 120000.
        if (mChartTimeCode.equalsIgnoreCase("S1")) {
            final long minute = order.time / 60000 * 60000;
            DailyChart.GraphData last = mDailyChartDataList.isEmpty() ? null : mDailyChartDataList.get(mDailyChartDataList.size() - 1);
            // A new point starts when the list is empty or the quote falls in a later minute; a
            // quote for the same or an earlier minute updates the last point.
            if (last == null || last.mTime < minute) {
                last = new DailyChart.GraphData();
                last.mTime = minute;
                last.mHighPrice = price;
                last.mLowPrice = price;
                mDailyChartDataList.add(last);
            }
            last.mLastPrice = price;
            last.mHighPrice = Math.max(last.mHighPrice, price);
            last.mLowPrice = Math.min(last.mLowPrice, price);
            // The average is total traded value over traded count, for example 5000 / 10 = 500;
            // with no trades yet the last price stands in.
            last.mAvgPrice = (int) Calc.fixCurrency(order.totalTranNumber > 0 ? order.totalTranPrice / order.totalTranNumber : order.lastPrice);
            last.mCount = order.totalTranNumber;
            return true;
        }
        // Bars are only extended from loaded history, so an empty bar list reports no change.
        if (mKChartDataList.isEmpty()) {
            return false;
        }
        final CandlestickChart.GraphData last = mKChartDataList.get(mKChartDataList.size() - 1);
        final long period = periodOf(mChartTimeCode);
        // A period of 0 never starts a bar, so day, week and month charts only update their last
        // bar. For M5 the period is 300000 ms, and a quote at 1000000 ms starts a bar at 900000.
        if (period > 0 && order.time >= last.mTime + period) {
            final CandlestickChart.GraphData bar = new CandlestickChart.GraphData();
            bar.mTime = order.time / period * period;
            bar.mOpenPrice = price;
            bar.mClosePrice = price;
            bar.mHighPrice = price;
            bar.mLowPrice = price;
            mKChartDataList.add(bar);
        } else {
            last.mClosePrice = price;
            last.mHighPrice = Math.max(last.mHighPrice, price);
            last.mLowPrice = Math.min(last.mLowPrice, price);
        }
        return true;
    }

    /** A bar's length for the minute and hour codes; 0 for days, weeks and months. */
    private static long periodOf(String timeCode) {
        // "M15" gives 15 × 60000 = 900000 ms and "H1" gives 3600000; "MN" and codes of any other
        // unit give 0. A suffix that is not a number throws NumberFormatException.
        final char unit = timeCode.charAt(0);
        if (timeCode.equalsIgnoreCase("MN") || (unit != 'M' && unit != 'H')) {
            return 0;
        }
        return Long.parseLong(timeCode.substring(1)) * (unit == 'M' ? 60000L : 3600000L);
    }

    public List<DailyChart.GraphData> getDailyChartDataList() {
        return mDailyChartDataList;
    }

    public List<CandlestickChart.GraphData> getKChartDataList() {
        return mKChartDataList;
    }

    public long getServerOpenTime() {
        return mServerOpenTime;
    }

    public long getServerCloseTime() {
        return mServerCloseTime;
    }

    // ---- trade requests ----

    private interface Request {
        void send(OutputStream out, String id) throws Exception;
    }

    /**
     * Sends off the main thread. A request with a key waits for the next reply of its Bc; a failed
     * send completes it at once with sendOk false.
     */
    private void send(final Object[] pending, final Request request) {
        // The socket is read on the calling thread, so a request made before a later logout still
        // writes to its own session's socket. The pending entry is added before the write is
        // queued, so it exists before any reply can arrive.
        final Socket socket = mLoginSocket;
        if (pending != null) {
            mPendingReplies.add(pending);
        }
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key is passed to the builder as text; only requests without a pending
                    // entry get null.
                    request.send(socket.getOutputStream(), pending == null ? null : String.valueOf(pending[2]));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (pending != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // remove fails when a reply already took the entry or a new
                                // session cleared the list, so the listener fires at most once.
                                if (mPendingReplies.remove(pending)) {
                                    complete((Integer) pending[1], pending[2], false, 0);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Completion always runs on the main thread, so a caller on the main thread can register its
     * listener with listenX right after this returns.
     */
    private String sendTrade(int kind, String bc, Request request) {
        final String id = "op" + (mNextId++);
        send(new Object[] { bc, kind, id }, request);
        return id;
    }

    /**
     * Matches the oldest waiting request whose Bc equals the reply's, ignoring case. A reply that
     * matches nothing is still followed by a user info reload.
     */
    private void onTradeReply(String bc, int result) {
        for (Object[] pending : mPendingReplies) {
            if (bc.equalsIgnoreCase((String) pending[0])) {
                mPendingReplies.remove(pending);
                complete((Integer) pending[1], pending[2], true, result);
                break;
            }
        }
        // Every trade reply, matched or not, asks for fresh balance, positions and pending orders.
        reloadUserInfo();
    }

    /**
     * The listener is removed as it is taken, so it fires at most once; with none registered the
     * completion is silent. The call is chosen by the listener's type, not by kind.
     */
    private void complete(int kind, Object key, boolean sendOk, int result) {
        final Object listener = mListeners.get(kind).remove(key);
        if (listener instanceof OnOpenPositionCompleteListener) {
            ((OnOpenPositionCompleteListener) listener).onOpenPositionComplete(sendOk, result);
        } else if (listener instanceof OnClosePositionCompleteListener) {
            ((OnClosePositionCompleteListener) listener).onClosePositionComplete(sendOk, result);
        } else if (listener instanceof OnChangePriceCompleteListener) {
            ((OnChangePriceCompleteListener) listener).onChangePriceComplete(sendOk, result);
        } else if (listener instanceof OnDeliveryCompleteListener) {
            ((OnDeliveryCompleteListener) listener).onDeliveryComplete(sendOk, result);
        } else if (listener instanceof OnDeletePendingOrderCompleteListener) {
            ((OnDeletePendingOrderCompleteListener) listener).onDeletePendingOrderComplete(sendOk, result);
        }
    }

    /**
     * Returns the key to pass to listenOpenPosition.
     */
    public String beginOpenPosition(final String productCode, final boolean isBuy, final double number, final double price) {
        final int user = mUserInfo.userId;
        return sendTrade(OPEN, "add_order", new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                RequestBuilder.sendAddOrder(out, user, productCode, isBuy ? 1 : 0, number, price, 0, 0, id);
            }
        });
    }

    public String beginOpenPosition(final String productCode, final boolean isBuy, final double number, final double price,
            final int makerType, final int udType, final double stopLoss, final double stopProfit, final double diff) {
        final int user = mUserInfo.userId;
        return sendTrade(OPEN, "add_order", new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                RequestBuilder.sendMakerOrder(out, user, productCode, isBuy ? 1 : 0, number, price, 0, 0, 0,
                        stopLoss, stopProfit, 0, makerType, udType, diff, id);
            }
        });
    }

    /**
     * Closing uses the same "add_order" Bc as opening, so an open and a close in flight together
     * complete in send order, whichever reply is which.
     */
    public String beginClosePosition(final String productCode, final boolean isBuy, final double number, final double price) {
        final int user = mUserInfo.userId;
        return sendTrade(CLOSE, "add_order", new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                RequestBuilder.sendAddOrder(out, user, productCode, isBuy ? 1 : 0, number, price, 1, 0, id);
            }
        });
    }

    public String beginClosePosition(final String productCode, final boolean isBuy, final double number, final double price,
            final int positionId) {
        final int user = mUserInfo.userId;
        return sendTrade(CLOSE, "add_order", new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                // Unlike the shorter close, this goes through the maker builder with the position
                // id.
                RequestBuilder.sendMakerOrder(out, user, productCode, isBuy ? 1 : 0, number, price, 1, 0, positionId,
                        0, 0, 0, 1, 0, 0, id);
            }
        });
    }

    public String beginChangePrice(final int positionId, final double stopLoss, final double stopProfit) {
        return sendTrade(CHANGE, "update_position", new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                // The builder takes the profit price before the loss price.
                RequestBuilder.sendChangeLossProfitPrice(out, positionId, stopProfit, stopLoss);
            }
        });
    }

    public String beginChangePrice(final String productCode, final boolean isBuy, final double stopLoss) {
        return sendTrade(CHANGE, "update_position", new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                RequestBuilder.sendChangeLossPrice(out, isBuy ? 1 : 0, productCode, stopLoss, id);
            }
        });
    }

    public String beginDelivery(final String productCode, final boolean isBuy, final double number, final int positionId) {
        final int user = mUserInfo.userId;
        return sendTrade(DELIVERY, "delivery", new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                // This form names the position being delivered; the one below does not.
                RequestBuilder.sendDeliver(out, user, productCode, isBuy ? 1 : 0, number, positionId, id);
            }
        });
    }

    public String beginDelivery(final String productCode, final boolean isBuy, final double number) {
        final int user = mUserInfo.userId;
        return sendTrade(DELIVERY, "delivery", new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                RequestBuilder.sendDeliver(out, user, productCode, isBuy ? 1 : 0, number, id);
            }
        });
    }

    /** The order id is the key that listenDeletePendingOrder and ignoreDeletePendingOrder take. */
    public int beginDeletePendingOrder(final int orderId) {
        final int user = mUserInfo.userId;
        // The key is the order id itself, not a generated one, so two deletes of the same order
        // share one listener slot.
        send(new Object[] { "del_order", DELETE, orderId }, new Request() {
            @Override
            public void send(OutputStream out, String id) throws Exception {
                RequestBuilder.sendDeletePendingOrder(out, user, orderId);
            }
        });
        return orderId;
    }

    /**
     * Listening again with the same key replaces the earlier listener.
     */
    public void listenOpenPosition(String id, OnOpenPositionCompleteListener listener) {
        mListeners.get(OPEN).put(id, listener);
    }

    /**
     * The pending entry stays, so the reply is still taken by this request; only the callback is
     * dropped.
     */
    public void ignoreOpenPosition(String id) {
        mListeners.get(OPEN).remove(id);
    }

    public void listenClosePosition(String id, OnClosePositionCompleteListener listener) {
        mListeners.get(CLOSE).put(id, listener);
    }

    public void ignoreClosePosition(String id) {
        mListeners.get(CLOSE).remove(id);
    }

    public void listenChangePrice(String id, OnChangePriceCompleteListener listener) {
        mListeners.get(CHANGE).put(id, listener);
    }

    public void ignoreChangePrice(String id) {
        mListeners.get(CHANGE).remove(id);
    }

    public void listenDelivery(String id, OnDeliveryCompleteListener listener) {
        mListeners.get(DELIVERY).put(id, listener);
    }

    public void ignoreDelivery(String id) {
        mListeners.get(DELIVERY).remove(id);
    }

    /**
     * The int is boxed to the same Integer key that beginDeletePendingOrder put into its pending
     * entry.
     */
    public void listenDeletePendingOrder(int orderId, OnDeletePendingOrderCompleteListener listener) {
        mListeners.get(DELETE).put(orderId, listener);
    }

    public void ignoreDeletePendingOrder(int orderId) {
        mListeners.get(DELETE).remove(orderId);
    }

    // ---- rules ----

    public CheckOpenPositionResult checkOpenPosition(Resources res, String productCode, boolean isBuy, double number) {
        final CheckOpenPositionResult ret = new CheckOpenPositionResult();
        String message = null;
        // String.valueOf gives the short decimal text, so 0.1 has scale 1; with precision 2, a
        // number of 0.125 has scale 3 and fails.
        if (new BigDecimal(String.valueOf(number)).stripTrailingZeros().scale() > mNumberPrecision) {
            message = res.getString(R.string.cc_number, mNumberPrecision);
        }
        // Sums positions of both sides for the product, and notes whether any is on the other side
        // from this order.
        double held = 0;
        boolean oppositeHeld = false;
        for (Position p : mPositionList) {
            if (p.mProductCode.equals(productCode)) {
                held += p.mNumber;
                oppositeHeld |= p.mIsBuy != isBuy;
            }
        }
        // Rules run in mTradeRuleNames order and the first failure wins; names whose value is not
        // a number are skipped.
        for (String name : mTradeRuleNames) {
            final Object value = mTradeRuleDict.get(name);
            if (message != null) {
                break;
            }
            if (!(value instanceof Number)) {
                continue;
            }
            final double v = ((Number) value).doubleValue();
            final String text = formatQuantity(productCode, v);
            // rule1 caps one order, rule2 caps the product's total holding, rule3 with value 1
            // forbids holding both sides, rule4 sets a minimum and rule5 a step. For rule5 with v
            // = 0.1, 0.3 passes while 0.25 leaves a remainder of 0.05 and fails.
            if (name.equals("rule1") && number > v) {
                message = res.getString(R.string.cc_op_rule1_msg, text);
            } else if (name.equals("rule2") && held + number > v) {
                message = res.getString(R.string.cc_op_rule2_msg, text);
            } else if (name.equals("rule3") && v == 1 && oppositeHeld) {
                message = res.getString(R.string.cc_op_rule3_msg);
            } else if (name.equals("rule4") && number < v) {
                message = res.getString(R.string.cc_op_rule4_msg, text);
            } else if (name.equals("rule5") && v > 0 && Math.abs(Math.IEEEremainder(number, v)) > 1e-9) {
                message = res.getString(R.string.cc_op_rule5_msg, text);
            }
        }
        final Merp merp = mMerpMap.get(productCode);
        final MerpOrder order = mOrderMap.get(productCode);
        // The margin check runs only when earlier checks passed and both the product and a quote
        // for it are known.
        if (message == null && merp != null && order != null) {
            // What one more unit would freeze, against what the account has free.
            final Position one = new Position();
            one.mNumber = 1;
            // One unit is priced at the market price of the side being opened.
            one.mPrice = isBuy ? order.buyPriceMarket : order.sellPriceMarket;
            final double unitFreeze = Calc.calcPositionFreeze(one, merp);
            // Free funds are the balance plus floating profit, minus what positions and pending
            // orders already freeze.
            final double free = mUserInfo.balance
                    + Calc.calcTotalProfit(mPositionList, mOrderMap, mMerpMap, mMarketMode)
                    - calcTotalPositionFreeze()
                    - Calc.calcTotalEntrustmentFreeze(mPendingOrderList, mMerpMap);
            // Floored to the number precision: free 1000, unit freeze 300 and precision 1 give
            // 3.33 → 33.3 → 33 → 3.3.
            final double max = Math.floor(free / unitFreeze * Math.pow(10, mNumberPrecision)) / Math.pow(10, mNumberPrecision);
            // A zero unit freeze skips the cap; a negative max from negative free funds is shown
            // as 0.
            if (unitFreeze > 0 && number > max) {
                message = res.getString(R.string.cc_max_number, formatQuantity(productCode, Math.max(0, max)));
            }
        }
        ret.succeeded = message == null;
        ret.message = message;
        return ret;
    }

    /** FreezeMode "1" freezes both sides' margins; any other mode only the larger side's. */
    public double calcTotalPositionFreeze() {
        return Calc.calcTotalPositionFreeze(mPositionList, mMerpMap, "1".equals(mFreezeMode));
    }

    // ---- formats ----

    private static String format(double value, int precision, boolean grouping) {
        // Precision 2 with grouping gives the pattern "#,##0.00", so 1234.5 prints "1,234.50".
        final StringBuilder pattern = new StringBuilder(grouping ? "#,##0" : "0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        // US symbols keep '.' as the decimal point and ',' as the grouping mark whatever the
        // device locale.
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * A null or unknown product code falls back to 2 decimal places.
     */
    private int pricePrecisionOf(String productCode) {
        final Merp merp = productCode == null ? null : mMerpMap.get(productCode);
        return merp == null ? 2 : merp.pricePrecision;
    }

    public String formatCurrency(String productCode, double value) {
        return format(value, pricePrecisionOf(productCode), true);
    }

    /** The same number as an input field takes it: no grouping. */
    public String formatCurrencyForInput(String productCode, double value) {
        return format(value, pricePrecisionOf(productCode), false);
    }

    /**
     * The digits come from the session's number precision.
     */
    public String formatQuantity(String productCode, double value) {
        return format(value, mNumberPrecision, false);
    }

    // ---- getters ----

    public Merp getMerp(String productCode) {
        return mMerpMap.get(productCode);
    }

    public List<Merp> getMerpList() {
        return mMerpList;
    }

    public Map<String, Merp> getMerpMap() {
        return mMerpMap;
    }

    public MerpOrder getOrder(String productCode) {
        return mOrderMap.get(productCode);
    }

    public Map<String, MerpOrder> getOrderMap() {
        return mOrderMap;
    }

    public MerpOrder getLastOrder() {
        return mLastOrder;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * Linear search by id; null when no position matches.
     */
    public Position getPosition(int positionId) {
        for (Position p : mPositionList) {
            if (p.mId == positionId) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first position of that product and side, or null.
     */
    public Position getPositionByProductCode(String productCode, boolean isBuy) {
        for (Position p : mPositionList) {
            if (p.mProductCode.equals(productCode) && p.mIsBuy == isBuy) {
                return p;
            }
        }
        return null;
    }

    /**
     * The live list, replaced whole on each load_userinfo, so a caller holding it keeps seeing the
     * old data until it calls again.
     */
    public List<Position> getPositionList() {
        return mPositionList;
    }

    public List<PendingOrder> getPendingOrderList() {
        return mPendingOrderList;
    }

    public boolean isMarketMode() {
        return mMarketMode;
    }

    public int getTradeServerType() {
        return mTradeServerType;
    }

    public int getNumberPrecision() {
        return mNumberPrecision;
    }

    public Random getRandom() {
        return mRandom;
    }
}
