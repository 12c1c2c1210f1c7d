// Stands in for the trade server of one type (market, match or 82): login, user info and the trade requests.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeServer {
    static final Charset GB2312 = Charset.forName("GB2312");

    public static class Order {
        public int mId;
        public String mCode;
        public boolean mIsBuy;
        public boolean mOpen;
        public double mNumber;
        public double mPrice;
        public double mLoss;
        public double mProfit;
        public int mPositionId;
        public String mTime;
    }

    public static class Position {
        public int mId;
        public String mCode;
        public boolean mIsBuy;
        public double mPrice;
        public double mNumber;
        public double mLoss;
        public double mProfit;
        public String mTime;
    }

    public static class Account {
        final JSONObject mData;
        public double mBalance;
        public final List<Order> mOrders = new ArrayList<>();
        public final List<Position> mPositions = new ArrayList<>();
        Socket mConnection;

        Account(JSONObject data) throws JSONException {
            mData = data;
            mBalance = data.getDouble("balance");
        }
    }

    private final Exchange mExchange;
    private final JSONArray mProducts;
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Double> mAmounts = new HashMap<>();
    private final ServerSocket mServer;
    private int mNextId = 1;

    TradeServer(Exchange exchange, JSONArray products, List<JSONObject> accounts, int port) throws IOException, JSONException {
        mExchange = exchange;
        mProducts = products;
        for (int i = 0; i < products.length(); i++)
            mAmounts.put(products.getJSONObject(i).getString("mpcode"), products.getJSONObject(i).getDouble("mpamount"));
        for (JSONObject a : accounts)
            mAccounts.put(a.getString("login"), new Account(a));
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        exchange.setListener(this::fillPending);
        Stubs.thread(this::accept);
    }

    int port() {
        return mServer.getLocalPort();
    }

    /** An account by its login name (prefix included); lock the TradeServer while reading its lists. */
    public Account account(String login) {
        return mAccounts.get(login);
    }

    /** Closes the account's trade connection, as a network failure would. */
    public synchronized void dropConnection(String login) {
        Account a = mAccounts.get(login);
        if (a != null && a.mConnection != null)
            Stubs.close(a.mConnection);
    }

    void stop() {
        Stubs.close(mServer);
        synchronized (this) {
            for (Account a : mAccounts.values())
                if (a.mConnection != null)
                    Stubs.close(a.mConnection);
        }
    }

    /** One frame up to "\r\n\r\n" (not included), or null at the end of the stream. */
    static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c, tail = 0;
        while ((c = in.read()) >= 0) {
            buf.write(c);
            tail = tail << 8 | c;
            if (tail == 0x0D0A0D0A) {
                byte[] b = buf.toByteArray();
                if (b.length > 4)
                    return Arrays.copyOf(b, b.length - 4);
                buf.reset();
            }
        }
        return null;
    }

    static String md5Hex(byte[] data, String separator) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            sb.append(sb.length() > 0 ? separator : "").append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    private void accept() {
        while (true) {
            try {
                Socket s = mServer.accept();
                Stubs.thread(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Account account = null;
        try {
            InputStream in = s.getInputStream();
            byte[] frame;
            while ((frame = readFrame(in)) != null) {
                JSONObject req = new JSONObject(new String(frame, GB2312));
                String bc = req.getString("Bc");
                String text = new String(Base64.getDecoder().decode(req.getString("para")), StandardCharsets.UTF_8);
                JSONObject reply;
                synchronized (this) {
                    if (!md5Hex(text.getBytes(GB2312), "").substring(15, 20).equals(req.optString("check")))
                        reply = fail(bc, "Bad check");
                    else if (bc.equals("login"))
                        reply = login(s, account = mAccounts.get(new JSONObject(text).optString("loginname")), new JSONObject(text));
                    else if (account == null || account.mConnection != s)
                        reply = fail(bc, "Not logged in");
                    else
                        reply = handle(account, bc, new JSONObject(text));
                }
                send(s, bc, reply);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            Stubs.close(s);
            synchronized (this) {
                if (account != null && account.mConnection == s)
                    account.mConnection = null;
            }
        }
    }

    private static void send(Socket s, String bc, JSONObject para) throws IOException, JSONException {
        JSONObject r = new JSONObject();
        r.put("Bc", bc);
        r.put("Para", para.toString());
        OutputStream out = s.getOutputStream();
        synchronized (s) {
            out.write((r + "\r\n\r\n").getBytes(GB2312));
            out.flush();
        }
    }

    private static JSONObject fail(String bc, String reason) throws JSONException {
        Object rst = bc.equals("login") ? "F" : bc.equals("update_position") || bc.equals("delivery") ? 1 : 0;
        return new JSONObject().put("rst", rst).put("reason", reason);
    }

    private static JSONObject result(int rst, String reason) throws JSONException {
        return new JSONObject().put("rst", rst).put("reason", reason);
    }

    private JSONObject login(Socket s, Account a, JSONObject p) throws Exception {
        if (a == null)
            return fail("login", "Unknown account");
        String pwd = md5Hex(a.mData.getString("password").getBytes("UTF-16LE"), "-");
        if (!pwd.equals(p.optString("loginpwd")))
            return fail("login", "Wrong password");
        Socket old = a.mConnection;
        a.mConnection = s;
        if (old != null) {
            try {
                send(old, "kickout", new JSONObject().put("reason", "Account logged in elsewhere"));
            } catch (IOException e) {
                // already gone
            }
            Stubs.close(old);
        }
        JSONArray merlist = new JSONArray();
        for (int i = 0; i < mProducts.length(); i++) {
            JSONObject m = new JSONObject(mProducts.getJSONObject(i).toString());
            m.remove("price");
            merlist.put(m);
        }
        JSONObject d = a.mData;
        return new JSONObject().put("rst", "T").put("uid", d.getInt("uid")).put("merlist", merlist)
                .put("reason", d.getString("name") + "," + d.getString("bankNo") + ",1,0,1");
    }

    private JSONObject handle(Account a, String bc, JSONObject p) throws JSONException {
        switch (bc) {
            case "load_userinfo":
                return userInfo(a);
            case "add_order":
                return addOrder(a, p);
            case "update_position":
                return updatePosition(a, p);
            case "del_order":
                return a.mOrders.removeIf(o -> o.mId == p.optInt("orderid")) ? result(1, "OK") : result(0, "No such order");
            case "delivery":
                return delivery(a, p);
            default:
                return fail(bc, "Unknown request");
        }
    }

    private JSONObject userInfo(Account a) throws JSONException {
        JSONArray orders = new JSONArray();
        for (Order o : a.mOrders)
            orders.put(new JSONObject().put("id", o.mId).put("mmcode", o.mCode).put("isbuy", o.mIsBuy ? 1 : 0)
                    .put("time", o.mTime).put("number", o.mNumber).put("adverse", o.mOpen ? 0 : 1)
                    .put("price", o.mPrice).put("loss", o.mLoss).put("profit", o.mProfit));
        JSONArray positions = new JSONArray();
        for (Position ps : a.mPositions)
            positions.put(new JSONObject().put("id", ps.mId).put("mmcode", ps.mCode).put("Isbuy", ps.mIsBuy ? 1 : 0)
                    .put("price", ps.mPrice).put("loss", ps.mLoss).put("profit", ps.mProfit).put("number", ps.mNumber)
                    .put("time", ps.mTime).put("accrual", 0).put("firstprice", ps.mPrice));
        return new JSONObject().put("price", a.mBalance).put("orderlist", orders).put("positionlist", positions);
    }

    private JSONObject addOrder(Account a, JSONObject p) throws JSONException {
        Exchange.Quote q = mExchange.quote(p.optString("mmcode"));
        if (q == null)
            return result(0, "Unknown product");
        Order o = new Order();
        o.mId = mNextId++;
        o.mCode = q.mCode;
        o.mIsBuy = p.optInt("Isbuy") == 1;
        o.mOpen = p.optInt("doadverse") == 0;
        o.mNumber = p.optDouble("number", 0);
        o.mPrice = p.optDouble("price", 0);
        o.mLoss = p.optDouble("loss", 0);
        o.mProfit = p.optDouble("profit", 0);
        o.mPositionId = p.optInt("posid", 0);
        o.mTime = now();
        if (!(o.mNumber > 0))
            return result(0, "Bad number");
        if (!o.mOpen && closable(a, o) < o.mNumber - 1e-9)
            return result(0, "No position to close");
        if (p.has("makertype") ? p.optInt("makertype") == 1 : crosses(o, q))
            fill(a, o, o.mIsBuy ? mExchange.ask(q) : mExchange.bid(q));
        else
            a.mOrders.add(o);
        return result(1, "OK");
    }

    private boolean crosses(Order o, Exchange.Quote q) {
        return o.mIsBuy ? o.mPrice >= mExchange.ask(q) : o.mPrice <= mExchange.bid(q);
    }

    private boolean closes(Order o, Position ps) {
        return ps.mCode.equals(o.mCode) && ps.mIsBuy != o.mIsBuy && (o.mPositionId <= 0 || ps.mId == o.mPositionId);
    }

    private double closable(Account a, Order o) {
        double n = 0;
        for (Position ps : a.mPositions)
            if (closes(o, ps))
                n += ps.mNumber;
        return n;
    }

    private void fill(Account a, Order o, double price) {
        if (o.mOpen) {
            Position ps = new Position();
            ps.mId = mNextId++;
            ps.mCode = o.mCode;
            ps.mIsBuy = o.mIsBuy;
            ps.mPrice = price;
            ps.mNumber = o.mNumber;
            ps.mLoss = o.mLoss;
            ps.mProfit = o.mProfit;
            ps.mTime = now();
            a.mPositions.add(ps);
            return;
        }
        double amount = mAmounts.get(o.mCode), left = o.mNumber;
        for (Position ps : new ArrayList<>(a.mPositions)) {
            if (left <= 1e-9 || !closes(o, ps))
                continue;
            double n = Math.min(left, ps.mNumber);
            a.mBalance = Math.round((a.mBalance + (price - ps.mPrice) * n * amount * (ps.mIsBuy ? 1 : -1)) * 100) / 100.0;
            left = round6(left - n);
            takeOut(a, ps, n);
        }
    }

    private static void takeOut(Account a, Position ps, double n) {
        ps.mNumber = round6(ps.mNumber - n);
        if (ps.mNumber <= 0)
            a.mPositions.remove(ps);
    }

    private synchronized void fillPending(String code) {
        Exchange.Quote q = mExchange.quote(code);
        for (Account a : mAccounts.values()) {
            for (Order o : new ArrayList<>(a.mOrders)) {
                if (o.mCode.equals(code) && crosses(o, q)) {
                    a.mOrders.remove(o);
                    fill(a, o, o.mIsBuy ? mExchange.ask(q) : mExchange.bid(q));
                }
            }
        }
    }

    private JSONObject updatePosition(Account a, JSONObject p) throws JSONException {
        boolean found = false;
        for (Position ps : a.mPositions) {
            if (p.has("posid") ? ps.mId == p.optInt("posid")
                    : ps.mCode.equals(p.optString("mmcode")) && ps.mIsBuy == (p.optInt("Isbuy") == 1)) {
                ps.mLoss = p.optDouble("loss", ps.mLoss);
                ps.mProfit = p.optDouble("profit", ps.mProfit);
                found = true;
            }
        }
        return found ? result(0, "OK") : result(1, "No such position");
    }

    private JSONObject delivery(Account a, JSONObject p) throws JSONException {
        List<Position> from = new ArrayList<>();
        double have = 0, n = p.optDouble("number", 0);
        for (Position ps : a.mPositions) {
            if (p.has("posid") ? ps.mId == p.optInt("posid")
                    : ps.mCode.equals(p.optString("mmcode")) && ps.mIsBuy == (p.optInt("Isbuy") == 1)) {
                from.add(ps);
                have += ps.mNumber;
            }
        }
        if (from.isEmpty() || !(n > 0) || n > have + 1e-9)
            return result(1, from.isEmpty() ? "No such position" : "Bad number");
        for (Position ps : from) {
            double take = Math.min(n, ps.mNumber);
            takeOut(a, ps, take);
            n = round6(n - take);
        }
        return result(0, "OK");
    }

    private static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
