/*
 * Fetches the board messages for one user from an HTTP JSON endpoint. execute first requests the
 * message list with flag=21, then makes one more request with flag=22 for each listed item, and
 * turns each detail object into a BoardMessage added to mBoardMessageList. readJson does each
 * download and stores its input stream in a field under the object's lock, so onCancelled, running
 * on another thread, can close the stream and end the blocked read. getList is meaningful only
 * after execute has returned.
 */
package com.xm.gt6trade.core;

import com.xm.gt6trade.pojo.BoardMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryBoardMessageOp extends AbstractOp {
    
    private final String mHost;
    private final String mUsername;
    private final int mTimeout;
    
    /**
     * Filled by execute and returned as is by getList. Entries are added and never cleared, so a
     * second execute appends to the messages of the first run.
     */
    private final List<BoardMessage> mBoardMessageList;
    
    /**
     * Holds the stream of the download in progress, or null between downloads. It is guarded by
     * this, so onCancelled and readJson never see a half-updated pair.
     */
    private InputStream mCurrInputStream = null;
    private OutputStream mCurrOutputStream = null;
    
    public QueryBoardMessageOp(String host, String username, int timeout) {
        mBoardMessageList = new ArrayList<BoardMessage>();
        mHost = host;
        mUsername = username;
        mTimeout = timeout;
    }

    public void execute() throws Exception {
        // The username is URL-encoded as UTF-8, so characters such as spaces or '&' stay inside
        // the logname parameter.
        final String rootUrl = String.format("%s/ajaxhandler/dataupdate.ashx?flag=21&logname=%s", mHost, URLEncoder.encode(mUsername, "UTF-8"));
        JSONArray afficeList = readJson(rootUrl).getJSONArray("AfficeList");
        for (int i = 0; i < afficeList.length(); i++) {
            final JSONObject item = (JSONObject)afficeList.get(i);
            final String itemUrl = String.format("%s/ajaxhandler/dataupdate.ashx?flag=22&id=%s", mHost, item.getString("acid"));
            // Each item costs its own round trip, so N listed items make N+1 requests in all. The
            // stored fields come from this detail object, not from the list entry, and a missing
            // key makes getString throw JSONException, which ends the whole run.
            final JSONObject itemDetail = readJson(itemUrl);
            final BoardMessage msg = new BoardMessage();
            msg.mId = itemDetail.getString("acid");
            msg.mTitle = itemDetail.getString("actitle");
            msg.mContent = itemDetail.getString("acbody");
            msg.mTime = itemDetail.getString("acreleasetime");
            mBoardMessageList.add(msg);
        }
    }
    
    private JSONObject readJson(String urlString) throws Exception {
        final URL url = new URL(urlString);
        final URLConnection conn = url.openConnection();
        conn.setConnectTimeout(mTimeout);
        conn.setReadTimeout(mTimeout);
        final InputStream is = conn.getInputStream();
        final OutputStream os = null; 
        synchronized (this) {
            this.mCurrInputStream = is;
            this.mCurrOutputStream = os;
        }
        final BufferedReader in;
        final String type = conn.getContentType();
        // The charset is whatever follows "charset=" in Content-Type; for example,
        // "application/json; charset=utf-8" yields "utf-8". With no charset, the reader below uses
        // the platform default.
        final String encoding = (type != null && type.contains("charset=")) ? type.substring(type.indexOf("charset=") + 8) : null;
        if (encoding != null) {
            in = new BufferedReader(new InputStreamReader(is, encoding));
        } else {
            in = new BufferedReader(new InputStreamReader(is));
        }
        final StringBuilder sb = new StringBuilder();
        for (;;) {
            final String line = in.readLine();
            if (line == null) {
                break;
            }
            // readLine strips line endings and the lines are joined with nothing between them. The
            // JSON stays valid because raw newlines can only appear as whitespace between tokens.
            sb.append(line);
        }
        in.close();
        synchronized (this) {
            this.mCurrInputStream = null;
            this.mCurrOutputStream = null;
        }
        return new JSONObject(sb.toString());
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
    
    public List<BoardMessage> getList() {
        return mBoardMessageList;
    }

}
