/*
 * Resolves the trading servers and settings for an account and registration code by reading up to
 * three property-list files over HTTP. The file at mUrl maps registration codes under "code" to a
 * server-config URL. That config's "Type" chooses the "Market" or "Match" sub-dictionary, from
 * which execute derives the login name, board host, freeze and delivery modes, number precision,
 * trade rule names and the server list. If any rule names exist, a third file of rule details is
 * fetched from a URL built from the config URL. Each open stream is shared with onCancelled under
 * the object's lock, and the getters are meaningful only after execute returns.
 */
package com.xm.gt6trade.core;

import com.xm.gt6trade.pojo.ServerInfo;
import com.xm.util.PListParser;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryServerConfigOp extends AbstractOp {
    
    private String mUsername;
    private String mBoardHost;
    private String mFreezeMode;
    private String mDeliveryMode;
    private int mNumberPrecision;
    private boolean mMarketMode;
    private List<ServerInfo> mServerList;
    
    /**
     * Added to during execute, never replaced, so the list object returned by getTradeRuleNames
     * stays the same one.
     */
    private final List<String> mTradeRuleNames = new ArrayList<String>();
    /**
     * Stays an empty map when the config lists no trade rules or when the rule file is not found.
     */
    private Map<String, Object> mTradeRuleDict = new HashMap<String, Object>();
    
    private final String mUrl;
    private final String mAccount;
    private final String mRegCode;
    private int mTradeServerType;
    private int mTimeout;
    
    private InputStream mCurrInputStream;
    private OutputStream mCurrOutputStream;

    public QueryServerConfigOp(String url, String account, String regCode, int timeout) {
        mUrl = url;
        mAccount = account;
        mRegCode = regCode;
        mTimeout = timeout;
        mCurrInputStream = null;
        mCurrOutputStream = null;
    }

    public void execute() throws Exception {
        URLConnection conn;
        InputStream is;
        OutputStream os;
        
        conn = new URL(mUrl).openConnection();
        conn.setConnectTimeout(mTimeout);
        conn.setReadTimeout(mTimeout);
        is = conn.getInputStream();
        os = null; 
        synchronized (this) {
            this.mCurrInputStream = is;
            this.mCurrOutputStream = os;
        }
        @SuppressWarnings("unchecked")
        final Map<Object,Object> dict = (Map<Object,Object>)PListParser.parse(new BufferedInputStream(is));
        is.close();
        synchronized (this) {
            this.mCurrInputStream = null;
            this.mCurrOutputStream = null;
        }
        
        @SuppressWarnings("unchecked")
        final Map<Object,Object> codeDict = (Map<Object,Object>)dict.get("code");
        // A registration code maps directly to the server-config URL. An unknown code stops
        // execute with "Regcode not found" before any further request is made.
        final String srvconfigUrl = (String)codeDict.get(mRegCode);
        if (srvconfigUrl == null) { throw new RuntimeException("Regcode not found"); }
        
        // checkPoint is called between the download and processing stages, and once per server
        // entry in the loop below.
        checkPoint();
        conn = new URL(srvconfigUrl).openConnection();
        conn.setConnectTimeout(mTimeout);
        conn.setReadTimeout(mTimeout);
        is = new BufferedInputStream(conn.getInputStream());
        synchronized (this) {
            this.mCurrInputStream = is;
            this.mCurrOutputStream = os;
        }
        @SuppressWarnings("unchecked")
        final Map<Object,Object> configDict = (Map<Object,Object>)PListParser.parse(is);
        is.close();
        synchronized (this) {
            this.mCurrInputStream = null;
            this.mCurrOutputStream = null;
        }
        
        checkPoint();
        final String typeString;
        final Integer nType = (Integer)configDict.get("Type");
        // Type 1 selects the "Market" sub-dictionary and market mode, and 2 and 82 both select
        // "Match". Any other value throws, so after a successful run mTradeServerType holds only
        // 1, 2 or 82.
        if (nType == 1) {
            typeString = "Market";
            mMarketMode = true;
        }
        else if ((nType == 2) || (nType == 82)) {
            typeString = "Match";
            mMarketMode = false;
        }
        else {
            throw new RuntimeException("Unknown 'Type' " + nType);
        }
        mTradeServerType = nType;
        
        checkPoint();
        @SuppressWarnings("unchecked")
        final Map<Object,Object> subDict = (Map<Object,Object>)configDict.get(typeString);
        if (subDict == null) { throw new RuntimeException("Dict for '" + typeString + "' not found"); }
        
        // A prefix such as "X" turns account "123" into the login name "X123"; with no prefix, the
        // account is used as is.
        final String userNamePrefix = (String)subDict.get("UserNamePreFix");
        if (userNamePrefix == null) {
            mUsername = mAccount;
        }
        else {
            mUsername = userNamePrefix + mAccount;
        }
        
        mBoardHost = (String)subDict.get("AnnouncementSite");
        
        String tmpFreezeMode = (String)subDict.get("FreezeMode");
        // The defaults apply only when the key is absent; a value that is present is stored as
        // given.
        if (tmpFreezeMode == null) { tmpFreezeMode = "1"; }
        mFreezeMode = tmpFreezeMode;
        String tmpDeliveryMode = (String)subDict.get("DeliveryMode");
        if (tmpDeliveryMode == null) { tmpDeliveryMode = "0"; }
        mDeliveryMode = tmpDeliveryMode;

        checkPoint();
        final String serverNameMatch;
        // The account text decides which servers are kept. An account containing "mn" or "moni"
        // keeps only entries whose AcName contains "模拟", and any other account keeps only entries
        // whose AcName contains "正式".
        if (mAccount.contains("mn") || mAccount.contains("moni")) {
            serverNameMatch = "模拟";
        }
        else {
            serverNameMatch = "正式";
        }
        
        final List<ServerInfo> serverList = new ArrayList<ServerInfo>();
        
        @SuppressWarnings("unchecked")
        final List<Object> actualList = (List<Object>)subDict.get("ActualList");
        for (int i = 0; i < actualList.size(); ++i) {
            checkPoint();
            @SuppressWarnings("unchecked")
            final Map<Object,Object> ac = (Map<Object,Object>)actualList.get(i);
            final ServerInfo serverInfo = new ServerInfo();
            serverInfo.serverName = (String)ac.get("AcName");
            // Skipped entries are not parsed any further, so their address and port fields are
            // never read.
            if (!serverInfo.serverName.contains(serverNameMatch)) {
                continue;
            }
            serverInfo.loginIp = (String)ac.get("Ip");
            // Ports arrive as strings and are parsed here, so a non-numeric port throws
            // NumberFormatException and ends execute.
            serverInfo.loginPort = Integer.valueOf((String)ac.get("Port"));
            serverInfo.priceIp = (String)ac.get("P_Ip");
            serverInfo.pricePort = Integer.valueOf((String)ac.get("P_Port"));
            serverInfo.chartIp = (String)ac.get("G_Ip");
            serverInfo.chartPort = Integer.valueOf((String)ac.get("G_Port"));
            serverList.add(serverInfo);
        }
        
        final Object tradeRule = subDict.get("TradeRule");
        // If TradeRule is absent or is not a list, the names stay empty, and the rule-file
        // download below is skipped as well.
        if (tradeRule != null && tradeRule instanceof List) {
            for (Object ruleName : (List<?>)tradeRule) {
                mTradeRuleNames.add(ruleName.toString());
            }
        }
        
        {
            final Object numPrecision = subDict.get("TradeNumPrecision");
            // Only an Integer value is used; a missing entry, or one of another type, gives
            // precision 0.
            if (numPrecision != null && numPrecision instanceof Integer) {
                mNumberPrecision = (Integer)numPrecision;
            }
            else {
                mNumberPrecision = 0;
            }
        }
        
        // The rule file is fetched only when rule names were listed. Only FileNotFoundException is
        // tolerated, and any other failure propagates out of execute.
        if (mTradeRuleNames.size() > 0) {
            try {
                // 把 trade server config url 转化为 traderule url
                final String traderuleUrl = srvconfigUrl.replace("svrconfig_", "traderule_");
                final URL url = new URL(traderuleUrl);
                conn = url.openConnection();
                conn.setConnectTimeout(mTimeout);
                conn.setReadTimeout(mTimeout);
                is = new BufferedInputStream(conn.getInputStream());
                synchronized (this) {
                    this.mCurrInputStream = is;
                    this.mCurrOutputStream = os;
                }
                @SuppressWarnings("unchecked")
                final Map<String,Object> tradeRuleDict = (Map<String,Object>)PListParser.parse(is);
                is.close();
                synchronized (this) {
                    this.mCurrInputStream = null;
                    this.mCurrOutputStream = null;
                }
                // Replaced only after a complete parse, so a missing file leaves the empty default
                // map in place.
                mTradeRuleDict = tradeRuleDict;
            }
            catch (FileNotFoundException e) {
                // traderule 不存在时不抛出异常
                e.printStackTrace();
            }
            
            checkPoint();
        }
        
        // Assigned last, so getServerList returns null unless every earlier step succeeded.
        mServerList = serverList;
    }

    @Override
    protected void onCancelled() {
        synchronized (this) {
            if (mCurrInputStream != null) {
                try {
                    mCurrInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mCurrOutputStream != null) {
                try {
                    mCurrOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    public String getUsername() {
        return mUsername;
    }
    
    public List<ServerInfo> getServerList() {
        return mServerList;
    }
    
    public boolean isMarketMode() {
        return mMarketMode;
    }

    public String getFreezeMode() {
        return mFreezeMode;
    }
    
    public String getDeliveryMode() {
        return mDeliveryMode;
    }

    public List<String> getTradeRuleNames() {
        return mTradeRuleNames;
    }
    
    public Map<String,Object> getTradeRuleDict() {
        return mTradeRuleDict;
    }
    
    public String getBoardHost() {
        return mBoardHost;
    }
    
    // 服务器类型 (1 market, 2/82 match)
    public int getTradeServerType() {
        return mTradeServerType;
    }
    
    public int getNumberPrecision() {
        return mNumberPrecision;
    }
}
