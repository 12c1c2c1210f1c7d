// Stands in for the config web server: the version, code, server-config and trade-rule plists, and the board.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebServer implements HttpHandler {
    private static final Pattern CONFIG = Pattern.compile("/app/(svrconfig|traderule)_(\\w+)\\.plist");

    private final Stubs mStubs;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    WebServer(Stubs stubs, int port) throws IOException {
        mStubs = stubs;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    int port() {
        return mServer.getAddress().getPort();
    }

    void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            body = respond(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String respond(String path, String query) throws JSONException {
        String base = "http://127.0.0.1:" + port();
        JSONObject modes = mStubs.mModes;
        Matcher m = CONFIG.matcher(path);
        if (path.equals("/app/version.plist"))
            return plist(map("version", mStubs.servedVersion()));
        if (path.equals("/app/code.plist")) {
            Map<String, Object> codes = new LinkedHashMap<>();
            for (String mode : Stubs.MODES)
                codes.put(modes.getJSONObject(mode).getString("regcode"), base + "/app/svrconfig_" + mode + ".plist");
            return plist(map("code", codes));
        }
        if (m.matches() && modes.has(m.group(2))) {
            JSONObject mode = modes.getJSONObject(m.group(2));
            return plist(m.group(1).equals("svrconfig") ? serverConfig(m.group(2), mode, base) : toMap(mode.getJSONObject("rules")));
        }
        return path.equals("/ajaxhandler/dataupdate.ashx") ? board(query(query)) : null;
    }

    private Map<String, Object> serverConfig(String name, JSONObject mode, String base) throws JSONException {
        TradeServer trade = mStubs.trade(name);
        Exchange exchange = mStubs.exchange(name);
        List<Object> servers = new ArrayList<>();
        for (String kind : new String[] { "模拟", "正式" }) {
            Map<String, Object> ac = new LinkedHashMap<>();
            ac.put("AcName", kind + "服务器");
            ac.put("Ip", "127.0.0.1");
            ac.put("Port", String.valueOf(trade.port()));
            ac.put("P_Ip", "127.0.0.1");
            ac.put("P_Port", String.valueOf(exchange.pricePort()));
            ac.put("G_Ip", "127.0.0.1");
            ac.put("G_Port", String.valueOf(exchange.chartPort()));
            servers.add(ac);
        }
        Map<String, Object> sub = new LinkedHashMap<>();
        sub.put("ActualList", servers);
        if (mode.has("prefix"))
            sub.put("UserNamePreFix", mode.getString("prefix"));
        sub.put("AnnouncementSite", base);
        sub.put("FreezeMode", "1");
        sub.put("DeliveryMode", "1");
        sub.put("TradeRule", new ArrayList<>(toMap(mode.getJSONObject("rules")).keySet()));
        sub.put("TradeNumPrecision", mode.getInt("numPrecision"));
        Map<String, Object> config = map("Type", mode.getInt("type"));
        config.put(mode.getString("key"), sub);
        return config;
    }

    private String board(Map<String, String> q) throws JSONException {
        JSONArray messages = mStubs.mBoard;
        if ("21".equals(q.get("flag"))) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < messages.length(); i++)
                list.put(new JSONObject().put("acid", messages.getJSONObject(i).getString("acid"))
                        .put("actitle", messages.getJSONObject(i).getString("actitle")));
            return ascii(new JSONObject().put("AfficeList", list).toString());
        }
        for (int i = 0; "22".equals(q.get("flag")) && i < messages.length(); i++)
            if (messages.getJSONObject(i).getString("acid").equals(q.get("id")))
                return ascii(messages.getJSONObject(i).toString());
        return null;
    }

    /** JSON with every non-ASCII character escaped, so the reader's charset does not matter. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray())
            sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : json.keySet())
            m.put(key, json.get(key));
        return m;
    }

    static String plist(Object value) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n");
        write(sb, value);
        return sb.append("\n</plist>\n").toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append("<dict>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append("<key>").append(e.getKey()).append("</key>");
                write(sb, e.getValue());
            }
            sb.append("</dict>");
        } else if (v instanceof List) {
            sb.append("<array>");
            for (Object o : (List<?>) v)
                write(sb, o);
            sb.append("</array>");
        } else if (v instanceof Integer) {
            sb.append("<integer>").append(v).append("</integer>");
        } else if (v instanceof Number) {
            sb.append("<real>").append(((Number) v).doubleValue()).append("</real>");
        } else {
            sb.append("<string>").append(v.toString().replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
        }
    }
}
