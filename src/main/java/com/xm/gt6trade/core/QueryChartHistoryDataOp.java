/*
 * Downloads chart history for one product over a raw TCP socket. execute connects, writes a single
 * JSON request with cmdCode 7002, encoded as GB2312 and ended by a blank line, then hands the
 * input stream to a PriceReader and reads packets until one of type PACKET_CHART arrives. The
 * graph and daily lists are then taken from the reader. The socket is published in mCurrSocket
 * under the object's lock, so onCancelled can close it from another thread and make a blocked
 * connect or read fail.
 */
package com.xm.gt6trade.core;

import com.xm.gt6trade.pojo.DailyPriceData;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.PriceGraphData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QueryChartHistoryDataOp extends AbstractOp {
    
    private final String mHost;
    private final int mPort;
    private final String mProductCode;
    private final String mTimeCode;
    private final String mEndTime;
    private final int mCount;
    private final int mTimeout;
    /**
     * Passed unchanged to the PriceReader, which decodes the reply with it.
     */
    private final Map<String, Merp> mMerpMap;
    
    /**
     * Both lists stay null until execute finishes without an exception.
     */
    private List<PriceGraphData> mPriceGraphDataList;
    private List<DailyPriceData> mDailyPriceDataList;
    
    /**
     * Set only while execute is talking to the server; read and written under the object's lock,
     * which it shares with onCancelled.
     */
    private Socket mCurrSocket;

    public QueryChartHistoryDataOp(String host, int port, String productCode,
            String timeCode, String endTime, int count, int timeout, Map<String, Merp> merpMap) {
        mHost = host;
        mPort = port;
        mProductCode = productCode;
        mTimeCode = timeCode;
        mEndTime = endTime;
        mCount = count;
        mTimeout = timeout;
        mMerpMap = merpMap;
        
        mCurrSocket = null;
    }

    public void execute() throws Exception {
        
        final Socket socket = new Socket();
        // This timeout bounds every read, and the connect below uses the same value, so a silent
        // server raises SocketTimeoutException instead of blocking forever.
        socket.setSoTimeout(mTimeout);
        
        synchronized (this) {
            mCurrSocket = socket;
        }
        
        final PriceReader priceReader;
        try {
            socket.connect(new InetSocketAddress(mHost, mPort), mTimeout);
            
            
            final InputStream is = socket.getInputStream();
            final OutputStream os = socket.getOutputStream();
            
            {
                final JSONObject json = new JSONObject();
                json.put("cmdCode", "7002");
                json.put("mpCode", mProductCode);
                json.put("mpName", "mpName");
                
                json.put("Count", mCount);
                json.put("time", mTimeCode);
                
                // EndTime is sent only when given; without it the request carries just Count and
                // time.
                if (mEndTime != null) {
                    json.put("EndTime", mEndTime);
                }
                
                final String jsonText = json.toString();
                // The trailing "\r\n\r\n" marks the end of the request; RequestBuilder frames its
                // requests the same way.
                final byte[] buff = new StringBuilder(jsonText).append("\r\n\r\n").toString().getBytes("GB2312");
                
                os.write(buff);
            }
            
            priceReader = new PriceReader(is, mMerpMap);
            // read packets until the end-of-data packet (type 3)
            for (;;) {
                priceReader.readNext();
                // readNext consumes packets of every other type and the loop skips them. An
                // exception from readNext or from the socket timeout leaves execute through the
                // finally block, which still closes the socket.
                if (priceReader.getPacketType() == PriceReader.PACKET_CHART) {
                    break;
                }
            }
        } finally {
            // Closing in finally releases the socket after both success and failure. The lists are
            // taken from priceReader only after this close.
            socket.close();
        }
        
        synchronized (this) {
            mCurrSocket = null;
        }
        
        mPriceGraphDataList = priceReader.getPriceGraphDataList();
        mDailyPriceDataList = priceReader.getDailyPriceDataList();
    }
    
    @Override
    protected void onCancelled() {
        synchronized (this) {
            if (mCurrSocket != null) {
                try {
                    mCurrSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public List<PriceGraphData> getPriceGraphDataList() {
        return mPriceGraphDataList;
    }
    
    public List<DailyPriceData> getDailyPriceDataList() {
        return mDailyPriceDataList;
    }
    
    public String getProductCode() {
        return mProductCode;
    }
    
    public String getTimeCode() {
        return mTimeCode;
    }

}
