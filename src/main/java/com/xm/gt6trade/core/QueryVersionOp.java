/*
 * Downloads a property list from mUrl and stores its "version" entry as a double. The open stream
 * is published under the object's lock, so onCancelled can close it from another thread and end
 * the parse.
 */
package com.xm.gt6trade.core;

import com.xm.util.PListParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class QueryVersionOp extends AbstractOp {
    
    private final String mUrl;
    private final int mTimeout;
    
    private double mVersion;
    
    private InputStream mCurrInputStream;
    private OutputStream mCurrOutputStream;

    public QueryVersionOp(String url, int timeout) {
        mUrl = url;
        mTimeout = timeout;
        
        mCurrInputStream = null;
        mCurrOutputStream = null;
    }

    public void execute() throws Exception {
        final URL url = new URL(mUrl);
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(mTimeout);
        conn.setReadTimeout(mTimeout);
        InputStream is = conn.getInputStream();
        OutputStream os = null; 
        synchronized (this) {
            mCurrInputStream = is;
            mCurrOutputStream = os;
        }
        @SuppressWarnings("unchecked")
        final Map<Object,Object> dict = (Map<Object,Object>)PListParser.parse(new BufferedInputStream(is));
        is.close();
        synchronized (this) {
            mCurrInputStream = null;
            mCurrOutputStream = null;
        }
        // The entry must be stored as a real number. An integer entry fails the Double cast, and a
        // missing one makes unboxing throw NullPointerException.
        mVersion = (Double)dict.get("version");
    }
    
    /**
     * Returns 0.0 until execute has completed.
     */
    public double getVersion() {
        return mVersion;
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
}
