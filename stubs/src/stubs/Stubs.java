// Stands in for all of the app's servers at once: config web server, trade, price and chart servers per type, FTP.
package stubs;

import com.xm.gt6trade.Constants;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

public class Stubs {
    /** The trade server types: market (Type 1, regcode 1001), match (Type 2, 2002), matchr (Type 82, 8282). */
    static final String[] MODES = { "market", "match", "matchr" };

    final JSONObject mModes;
    final JSONArray mBoard;
    private final Map<String, Exchange> mExchanges = new HashMap<>();
    private final Map<String, TradeServer> mTrades = new HashMap<>();
    private WebServer mWeb;
    private FtpServer mFtp;
    private File mFtpFolder;
    private volatile double mServedVersion = Constants.APP_VERSION_DOUBLE;

    private Stubs() throws Exception {
        mModes = new JSONObject(read("modes.json"));
        mBoard = new JSONArray(read("board.json"));
    }

    /**
     * Starts every server on 127.0.0.1: fixed ports (config 8080; trade, price and chart 9101-9103 for
     * market, 9201-9203 for match, 9301-9303 for matchr) or ephemeral ones; FTP is always on 21.
     */
    public static Stubs start(boolean fixedPorts) throws Exception {
        Stubs s = new Stubs();
        try {
            JSONArray accounts = new JSONArray(read("accounts.json"));
            for (int i = 0; i < MODES.length; i++) {
                int base = fixedPorts ? 9101 + 100 * i : 0;
                JSONObject mode = s.mModes.getJSONObject(MODES[i]);
                List<JSONObject> own = new ArrayList<>();
                for (int k = 0; k < accounts.length(); k++)
                    if (accounts.getJSONObject(k).getString("mode").equals(MODES[i]))
                        own.add(accounts.getJSONObject(k));
                Exchange ex = new Exchange(mode.getJSONArray("products"), i == 0, fixedPorts ? base + 1 : 0, fixedPorts ? base + 2 : 0);
                s.mExchanges.put(MODES[i], ex);
                s.mTrades.put(MODES[i], new TradeServer(ex, mode.getJSONArray("products"), own, base));
            }
            s.mWeb = new WebServer(s, fixedPorts ? 8080 : 0);
            s.startFtp();
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public void stop() {
        for (TradeServer t : mTrades.values())
            t.stop();
        for (Exchange e : mExchanges.values())
            e.stop();
        if (mWeb != null)
            mWeb.stop();
        if (mFtp != null)
            mFtp.stop();
    }

    /** The config web server as "127.0.0.1:PORT". */
    public String configServer() {
        return "127.0.0.1:" + mWeb.port();
    }

    public File ftpFolder() {
        return mFtpFolder;
    }

    public TradeServer trade(String mode) {
        return mTrades.get(mode);
    }

    Exchange exchange(String mode) {
        return mExchanges.get(mode);
    }

    public void setServedVersion(double version) {
        mServedVersion = version;
    }

    double servedVersion() {
        return mServedVersion;
    }

    private void startFtp() throws Exception {
        mFtpFolder = Files.createTempDirectory("stubs-ftp").toFile();
        new File(mFtpFolder, "crashreport/gt6trade_hxy/" + Constants.APP_VERSION_STRING).mkdirs();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(Constants.ERROR_REPORT_FTP_USER);
        user.setPassword(Constants.ERROR_REPORT_FTP_PASSWORD);
        user.setHomeDirectory(mFtpFolder.getAbsolutePath());
        List<Authority> rights = new ArrayList<>();
        rights.add(new WritePermission());
        user.setAuthorities(rights);
        users.save(user);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        mFtp = factory.createServer();
        mFtp.start();
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File("stubs/data", name).toPath()), StandardCharsets.UTF_8);
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r, "stubs");
        t.setDaemon(true);
        t.start();
    }

    static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Starts the stand-ins on their fixed ports until killed; an optional argument is the version to serve. */
    public static void main(String[] args) throws Exception {
        Stubs s = start(true);
        if (args.length > 0)
            s.setServedVersion(Double.parseDouble(args[0]));
        System.out.println("Stand-ins up: config server " + s.configServer() + ", FTP 127.0.0.1:21 into " + s.ftpFolder());
        Thread.currentThread().join();
    }
}
