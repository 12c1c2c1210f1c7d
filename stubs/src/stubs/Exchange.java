// Stands in for the price server (quote feed) and the chart server (history) of one trade server type.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Exchange {
    /** The session opens and closes at 06:00 GMT: a 24-hour session, sent as seconds of the day. */
    static final long SESSION_OPEN = 6 * 3600;
    private static final int SEED_MINUTES = 5 * 1440;

    static class Quote {
        final String mCode;
        final int mId;
        final double mStep;
        final double mDiff;
        final double mBase;
        double mLast;
        double mHigh;
        double mLow;
        int mVolume;
        double mTurnover;
        long mSeq;
        final int[] mDepth = new int[6];
        /** Minute bars: time (s), open, high, low, close, volume. */
        final List<double[]> mBars = new ArrayList<>();

        Quote(JSONObject p) throws JSONException {
            mCode = p.getString("mpcode");
            mId = p.getInt("mpid");
            mStep = p.getDouble("mppicstep");
            mDiff = p.getDouble("mpdiff");
            mBase = p.getDouble("price");
            mLast = mBase;
        }

        double round(double v) {
            double f = Math.round(1 / mStep);
            return Math.round(v * f) / f;
        }
    }

    private final boolean mMarketMode;
    private final Map<String, Quote> mQuotes = new LinkedHashMap<>();
    private final ServerSocket mPriceServer;
    private final ServerSocket mChartServer;
    private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();
    private final Random mRandom = new Random();
    private volatile boolean mRunning = true;
    private volatile Consumer<String> mListener;
    private long mSeq;

    Exchange(JSONArray products, boolean marketMode, int pricePort, int chartPort) throws IOException, JSONException {
        mMarketMode = marketMode;
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        for (int i = 0; i < products.length(); i++) {
            Quote q = new Quote(products.getJSONObject(i));
            seed(q, now);
            mQuotes.put(q.mCode, q);
        }
        InetAddress lo = InetAddress.getLoopbackAddress();
        mPriceServer = new ServerSocket(pricePort, 50, lo);
        mChartServer = new ServerSocket(chartPort, 50, lo);
        Stubs.thread(() -> accept(mPriceServer, this::feed));
        Stubs.thread(() -> accept(mChartServer, this::chart));
        Stubs.thread(this::tick);
    }

    int pricePort() {
        return mPriceServer.getLocalPort();
    }

    int chartPort() {
        return mChartServer.getLocalPort();
    }

    void setListener(Consumer<String> listener) {
        mListener = listener;
    }

    /** The quote of a product, or null. */
    Quote quote(String code) {
        return mQuotes.get(code);
    }

    /** The price a buyer pays now: market mode last + diff, match mode the best offer. */
    synchronized double ask(Quote q) {
        return q.round(mMarketMode ? q.mLast + q.mDiff : q.mLast + q.mStep);
    }

    /** The price a seller gets now: market mode the last price, match mode the best bid. */
    synchronized double bid(Quote q) {
        return mMarketMode ? q.mLast : q.round(q.mLast - q.mStep);
    }

    void stop() {
        mRunning = false;
        Stubs.close(mPriceServer);
        Stubs.close(mChartServer);
        for (Socket s : mClients)
            Stubs.close(s);
        synchronized (this) {
            notifyAll();
        }
    }

    private void seed(Quote q, long now) {
        double p = q.mBase;
        List<double[]> bars = new ArrayList<>();
        for (int i = 1; i <= SEED_MINUTES; i++) {
            double open = walk(q, p, 3);
            double high = Math.max(open, p) + q.mStep * mRandom.nextInt(3);
            double low = Math.min(open, p) - q.mStep * mRandom.nextInt(3);
            bars.add(new double[] { now - i * 60, open, q.round(high), q.round(low), p, 1 + mRandom.nextInt(100) });
            p = open;
        }
        Collections.reverse(bars);
        q.mBars.addAll(bars);
        q.mBars.add(new double[] { now, q.mBase, q.mBase, q.mBase, q.mBase, 0 });
        q.mHigh = q.mLow = q.mBase;
        for (double[] b : q.mBars) {
            if (b[0] >= sessionStart()) {
                q.mHigh = Math.max(q.mHigh, b[2]);
                q.mLow = Math.min(q.mLow, b[3]);
                q.mVolume += (int) b[5];
                q.mTurnover += b[4] * b[5];
            }
        }
        fillDepth(q);
    }

    private double walk(Quote q, double p, int maxSteps) {
        double v = p + q.mStep * (mRandom.nextInt(2 * maxSteps + 1) - maxSteps);
        return q.round(Math.max(q.mBase * 0.9, Math.min(q.mBase * 1.1, v)));
    }

    private void fillDepth(Quote q) {
        for (int i = 0; i < 6; i++)
            q.mDepth[i] = 1 + mRandom.nextInt(50);
    }

    private static long sessionStart() {
        long now = System.currentTimeMillis() / 1000;
        return Math.floorDiv(now - SESSION_OPEN, 86400) * 86400 + SESSION_OPEN;
    }

    private void tick() {
        List<Quote> quotes = new ArrayList<>(mQuotes.values());
        while (mRunning) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
            Quote q = quotes.get(mRandom.nextInt(quotes.size()));
            synchronized (this) {
                q.mLast = walk(q, q.mLast, 2);
                int vol = 1 + mRandom.nextInt(20);
                q.mHigh = Math.max(q.mHigh, q.mLast);
                q.mLow = Math.min(q.mLow, q.mLast);
                q.mVolume += vol;
                q.mTurnover += q.mLast * vol;
                fillDepth(q);
                long t = System.currentTimeMillis() / 1000 / 60 * 60;
                double[] bar = q.mBars.get(q.mBars.size() - 1);
                if (bar[0] < t) {
                    q.mBars.add(new double[] { t, q.mLast, q.mLast, q.mLast, q.mLast, vol });
                } else {
                    bar[2] = Math.max(bar[2], q.mLast);
                    bar[3] = Math.min(bar[3], q.mLast);
                    bar[4] = q.mLast;
                    bar[5] += vol;
                }
                q.mSeq = ++mSeq;
                notifyAll();
            }
            Consumer<String> l = mListener;
            if (l != null)
                l.accept(q.mCode);
        }
    }

    private interface Handler {
        void serve(Socket s, InputStream in, OutputStream out) throws Exception;
    }

    private void accept(ServerSocket server, Handler handler) {
        while (mRunning) {
            try {
                Socket s = server.accept();
                mClients.add(s);
                Stubs.thread(() -> {
                    try {
                        handler.serve(s, s.getInputStream(), s.getOutputStream());
                    } catch (Exception e) {
                        // the client went away
                    } finally {
                        mClients.remove(s);
                        Stubs.close(s);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void feed(Socket s, InputStream in, OutputStream out) throws Exception {
        if (TradeServer.readFrame(in) == null)
            return;
        long seen;
        ByteBuffer b = le(4096);
        synchronized (this) {
            for (Quote q : mQuotes.values()) {
                b.put((byte) 1).put((byte) 0).putShort((short) q.mId);
                byte[] code = q.mCode.getBytes("UTF-8");
                b.put(code).put(new byte[24 - code.length]);
            }
            b.put((byte) 6).put((byte) 0).put(new byte[6]).putLong(SESSION_OPEN).putLong(SESSION_OPEN);
            for (Quote q : mQuotes.values())
                putPrice(b, q);
            seen = mSeq;
        }
        out.write(b.array(), 0, b.position());
        out.flush();
        while (mRunning) {
            b.clear();
            synchronized (this) {
                while (mSeq == seen && mRunning)
                    wait(1000);
                for (Quote q : mQuotes.values())
                    if (q.mSeq > seen)
                        putPrice(b, q);
                seen = mSeq;
            }
            out.write(b.array(), 0, b.position());
            out.flush();
        }
    }

    private void putPrice(ByteBuffer b, Quote q) {
        b.put((byte) 2).put((byte) 0).putShort((short) q.mId);
        b.putFloat((float) q.mLast).putFloat((float) q.mHigh).putFloat((float) q.mLow);
        b.putFloat((float) q.mBase).putFloat((float) q.mBase);
        b.putInt(q.mVolume).putFloat((float) q.mTurnover);
        for (int i = 0; i < 3; i++)
            b.putInt(q.mDepth[i]).putFloat((float) q.round(q.mLast - q.mStep * (i + 1)));
        for (int i = 0; i < 3; i++)
            b.putInt(q.mDepth[3 + i]).putFloat((float) q.round(q.mLast + q.mStep * (i + 1)));
        b.putLong(System.currentTimeMillis() / 1000);
    }

    private void chart(Socket s, InputStream in, OutputStream out) throws Exception {
        byte[] frame = TradeServer.readFrame(in);
        if (frame == null)
            return;
        JSONObject req = new JSONObject(new String(frame, Charset.forName("GB2312")));
        Quote q = mQuotes.get(req.optString("mpCode"));
        String code = req.optString("time");
        List<double[]> rows = new ArrayList<>();
        if (q != null) {
            synchronized (this) {
                rows = code.equalsIgnoreCase("S1") ? minutes(q) : bars(q, code);
            }
        }
        int count = req.optInt("Count", rows.size());
        if (count > 0 && rows.size() > count)
            rows = rows.subList(rows.size() - count, rows.size());
        ByteBuffer b = le(32 + rows.size() * 32);
        b.put((byte) 3).put((byte) 0).put(new byte[26]).putShort((short) rows.size()).putShort((short) 0);
        short type = (short) (code.equalsIgnoreCase("S1") ? 5 : 4);
        for (int i = rows.size() - 1; i >= 0; i--) {
            double[] r = rows.get(i);
            b.putShort(type).putShort((short) 0);
            if (type == 5)
                b.putFloat((float) r[1]).putFloat((float) r[2]).putInt((int) r[3]).putFloat((float) r[4]).putFloat((float) r[5]);
            else
                b.putFloat((float) r[1]).putFloat((float) r[4]).putFloat((float) r[2]).putFloat((float) r[3]).putInt((int) r[5]);
            b.putLong((long) r[0]);
        }
        out.write(b.array(), 0, b.position());
        out.flush();
    }

    /** Today's minute points: time, average, last, cumulative volume, high, low. */
    private List<double[]> minutes(Quote q) {
        List<double[]> rows = new ArrayList<>();
        long start = sessionStart();
        double vol = 0, amount = 0;
        for (double[] bar : q.mBars) {
            if (bar[0] < start)
                continue;
            vol += bar[5];
            amount += bar[4] * bar[5];
            rows.add(new double[] { bar[0], vol > 0 ? amount / vol : bar[4], bar[4], vol, bar[2], bar[3] });
        }
        return rows;
    }

    /** The minute bars merged into the periods of a K-chart time code: time, open, high, low, close, volume. */
    private List<double[]> bars(Quote q, String code) {
        List<double[]> rows = new ArrayList<>();
        for (double[] bar : q.mBars) {
            long t = period(code, (long) bar[0]);
            double[] last = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            if (last != null && last[0] == t) {
                last[2] = Math.max(last[2], bar[2]);
                last[3] = Math.min(last[3], bar[3]);
                last[4] = bar[4];
                last[5] += bar[5];
            } else {
                rows.add(new double[] { t, bar[1], bar[2], bar[3], bar[4], bar[5] });
            }
        }
        return rows;
    }

    private static long period(String code, long t) {
        switch (code.toUpperCase()) {
            case "MN":
                ZonedDateTime d = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC);
                return d.withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).toEpochSecond();
            case "W1":
                return Math.floorDiv(t - 4 * 86400, 7 * 86400) * 7 * 86400 + 4 * 86400;
            case "D1":
                return t / 86400 * 86400;
            case "H4":
                return t / 14400 * 14400;
            case "H1":
                return t / 3600 * 3600;
            case "M30":
                return t / 1800 * 1800;
            case "M15":
                return t / 900 * 900;
            case "M5":
                return t / 300 * 300;
            default:
                return t / 60 * 60;
        }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
