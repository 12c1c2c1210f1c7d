/*
 * Runs each network operation of the core package against the stub servers and checks what it
 * parses from their replies. The stubs are started once for the whole class and shared by every
 * test. A config query comes first: the user name and server list it returns feed login and the
 * chart queries, and its board host feeds the board query. The chart query is also run once
 * against a one-shot local peer, which shows whether the operation closes its connection.
 */
package com.xm.gt6trade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xm.gt6trade.Constants;
import com.xm.gt6trade.pojo.BoardMessage;
import com.xm.gt6trade.pojo.DailyPriceData;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.MerpOrder;
import com.xm.gt6trade.pojo.PriceGraphData;
import com.xm.gt6trade.pojo.ServerInfo;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Set in startStubs before any test runs and stopped in stopStubs after the last one, so no
     * test may stop it itself.
     */
    private static Stubs sStubs;

    @BeforeClass
    public static void startStubs() throws Exception {
        sStubs = Stubs.start(false);
    }

    @AfterClass
    public static void stopStubs() {
        sStubs.stop();
    }

    /**
     * Appends path as it is to the stub config server's address, so path must start with a slash,
     * as in /app/version.plist.
     */
    private static String url(String path) {
        return "http://" + sStubs.configServer() + path;
    }

    /**
     * Runs the query synchronously with a 5000 ms timeout and returns the op for its parsed
     * fields. In these tests regcode 1001 gives market mode and 2002 gives match mode.
     */
    private static QueryServerConfigOp config(String account, String regcode) throws Exception {
        QueryServerConfigOp op = new QueryServerConfigOp(url("/app/code.plist"), account, regcode, 5000);
        op.execute();
        return op;
    }

    /**
     * Login uses the user name from the config (Mmn001 for mn001), not the raw account, and always
     * the first server of the list for regcode 1001.
     */
    private static LoginOp login(String account, String password) throws Exception {
        QueryServerConfigOp config = config(account, "1001");
        LoginOp op = new LoginOp(config.getUsername(), password, config.getServerList().get(0), 5000);
        op.execute();
        return op;
    }

    /**
     * The server whose chartIp and chartPort the chart tests connect to.
     */
    private static ServerInfo marketServer() throws Exception {
        return config("mn001", "1001").getServerList().get(0);
    }

    @Test
    public void versionIsServed() throws Exception {
        QueryVersionOp op = new QueryVersionOp(url("/app/version.plist"), 5000);
        op.execute();
        // The served version must equal the app's constant exactly, hence a delta of 0.
        assertEquals(Constants.APP_VERSION_DOUBLE, op.getVersion(), 0);
    }

    @Test
    public void marketConfig() throws Exception {
        QueryServerConfigOp op = config("mn001", "1001");
        assertTrue(op.isMarketMode());
        assertEquals(1, op.getTradeServerType());
        // For this account market mode puts an M before it, while match mode returns mn002
        // unchanged (see matchConfig).
        assertEquals("Mmn001", op.getUsername());
        assertEquals(1, op.getServerList().size());
        assertTrue(op.getServerList().get(0).serverName.contains("模拟"));
        assertEquals(Arrays.asList("rule1", "rule2", "rule3", "rule4", "rule5"), op.getTradeRuleNames());
        assertEquals(50, op.getTradeRuleDict().get("rule1"));
        // The board host is the config server's own origin, which boardMessages then queries.
        assertEquals("http://" + sStubs.configServer(), op.getBoardHost());
    }

    @Test
    public void matchConfig() throws Exception {
        QueryServerConfigOp op = config("mn002", "2002");
        assertFalse(op.isMarketMode());
        assertEquals(2, op.getTradeServerType());
        assertEquals("mn002", op.getUsername());
        assertEquals(2, op.getNumberPrecision());
    }

    /**
     * Any RuntimeException, or a subclass of it, thrown by execute passes the test.
     */
    @Test(expected = RuntimeException.class)
    public void unknownRegcode() throws Exception {
        config("mn001", "9999");
    }

    @Test
    public void loginReadsQuotes() throws Exception {
        LoginOp op = login("mn001", "111111");
        assertTrue(op.isSucceeded());
        assertEquals("张三", op.getUserInfo().name);
        PriceReader reader = op.getPriceReader();
        // Packets of other types may come first, so reading goes on until the first price packet.
        do {
            reader.readNext();
        } while (reader.getPacketType() != PriceReader.PACKET_PRICE);
        MerpOrder order = reader.getLastOrder();
        Merp merp = op.getMerpList().get(0);
        assertEquals(merp.productCode, order.productCode);
        assertEquals("白银", order.productName);
        // Bounds the last price to 5220..6380, that is 5800 plus or minus 10%.
        assertTrue(order.lastPrice >= 5800 * 0.9 && order.lastPrice <= 5800 * 1.1);
        // In market mode the buy price is the last price plus the product's mpdiff; 1e-3 allows
        // for float rounding.
        assertEquals(order.lastPrice + merp.mpdiff, order.buyPriceMarket, 1e-3);
        // Both sockets are still open after login, so the test closes them.
        op.getLoginSocket().close();
        op.getPriceSocket().close();
    }

    @Test
    public void wrongPassword() throws Exception {
        LoginOp op = login("mn001", "000000");
        assertFalse(op.isSucceeded());
        // A failed login shows up through isSucceeded and the reason text, not as an exception.
        assertEquals("Wrong password", op.getReason());
    }

    @Test
    public void chartBars() throws Exception {
        ServerInfo s = marketServer();
        // Asks for the latest 50 M5 bars of AG with a 5000 ms timeout.
        QueryChartHistoryDataOp op = new QueryChartHistoryDataOp(s.chartIp, s.chartPort, "AG", "M5", null, 50, 5000, new HashMap<String, Merp>());
        op.execute();
        List<PriceGraphData> bars = op.getPriceGraphDataList();
        assertEquals(50, bars.size());
        // The bars come oldest first.
        assertTrue(bars.get(0).time < bars.get(49).time);
        // Each bar's open must lie between its low and its high, and its close must be no lower
        // than the low.
        for (PriceGraphData b : bars)
            assertTrue(b.minPrice <= b.firstPrice && b.firstPrice <= b.maxPrice && b.minPrice <= b.lastPrice);
    }

    @Test
    public void chartQueryClosesItsSocket() throws Exception {
        // Port 0 takes any free loopback port, with a backlog of 1.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Plays the chart server: it accepts one client and at once sends a 32-byte frame that is
        // all zeros except a first byte of 3. It then drains input until end of stream, which
        // comes only once the client closes its socket.
        FutureTask<Integer> peer = new FutureTask<>(() -> {
            Socket s = server.accept();
            // If the client never closes, read throws after 5 s and peer.get below rethrows it,
            // failing the test.
            s.setSoTimeout(5000);
            byte[] end = new byte[32];
            end[0] = 3;
            s.getOutputStream().write(end);
            InputStream in = s.getInputStream();
            while (in.read() >= 0) ; // the request, then the end once the client closes
            return 0;
        });
        new Thread(peer).start();
        new QueryChartHistoryDataOp("127.0.0.1", server.getLocalPort(), "AG", "M5", null, 50, 5000, new HashMap<String, Merp>()).execute();
        // Returns normally only once the op has closed its end of the connection.
        peer.get();
        server.close();
    }

    @Test
    public void chartMinutes() throws Exception {
        ServerInfo s = marketServer();
        // S1 gives minute points, read from the daily price list rather than the bar list.
        QueryChartHistoryDataOp op = new QueryChartHistoryDataOp(s.chartIp, s.chartPort, "AU", "S1", null, 2000, 5000, new HashMap<String, Merp>());
        op.execute();
        List<DailyPriceData> points = op.getDailyPriceDataList();
        assertFalse(points.isEmpty());
        DailyPriceData last = points.get(points.size() - 1);
        // The newest point must be less than 120000 ms, two minutes, older than now.
        assertTrue(last.time > System.currentTimeMillis() - 120000 && last.lastPrice > 0);
    }

    @Test
    public void boardMessages() throws Exception {
        // Board messages are fetched for the market user name Mmn001 from the board host given in
        // the config.
        QueryBoardMessageOp op = new QueryBoardMessageOp(config("mn001", "1001").getBoardHost(), "Mmn001", 5000);
        op.execute();
        List<BoardMessage> list = op.getList();
        assertEquals(3, list.size());
        assertEquals("系统维护通知", list.get(0).mTitle);
        assertTrue(list.get(0).mContent.contains("系统维护"));
    }

    @Test
    public void errorReportUploads() throws Exception {
        // Uploads the text boom as report.txt to the stub FTP server on loopback, then reads it
        // back from the stub's FTP folder to check that the bytes arrived unchanged as UTF-8.
        new ErrorReportUploadOp("boom", "127.0.0.1", Constants.ERROR_REPORT_FTP_USER, Constants.ERROR_REPORT_FTP_PASSWORD, "report.txt", 5000).execute();
        assertEquals("boom", new String(Files.readAllBytes(new File(sStubs.ftpFolder(), "report.txt").toPath()), "UTF-8"));
    }
}
