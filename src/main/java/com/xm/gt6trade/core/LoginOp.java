/*
 * Logs in in two steps: send credentials to the login server and wait for the reply whose "Bc" is
 * "login", then on success connect to the price server and wait for a product packet. On success
 * the sockets, the login reader, the PriceReader and the parsed account data move into fields for
 * the getters; otherwise every socket opened here is closed. mCurrSocket names the socket
 * execute() is blocked on so onCancelled() can close it, and checkPoint() stops the loops between
 * reads.
 */
package com.xm.gt6trade.core;

import com.xm.gt6trade.core.response.LoginResponse;
import com.xm.gt6trade.pojo.Merp;
import com.xm.gt6trade.pojo.ServerInfo;
import com.xm.gt6trade.pojo.UserInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;

public class LoginOp extends AbstractOp
{
    private final String mUsername;
    private final String mPassword;
    private final ServerInfo mServerInfo;
    private final int mTimeout;

    /**
     * Guarded by the lock on this object; null between phases, when nothing needs closing on
     * cancel.
     */
    private Socket mCurrSocket;

    private boolean mSucceeded;
    private String mReason;
    private Socket mSocketLogin;
    private Socket mSocketPrice;
    private JSONReader mJSONReader;
    private List<Merp> mMerpList;
    private UserInfo mUserInfo;
    private PriceReader mPriceReader;

    LoginOp(String username, String password, ServerInfo serverInfo, int timeout)
    {
        mUsername = username;
        mPassword = password;
        mServerInfo = serverInfo;
        mTimeout = timeout;

        mCurrSocket = null;
        mSocketLogin = null;
        mSocketPrice = null;
    }

    public void execute() throws Exception
    {
        // Both sockets are created up front so the finally block can close whichever ones were not
        // handed over.
        Socket socket = new Socket();
        Socket socketPrice = new Socket();

        try
        {
            synchronized (this)
            {
                // Published before connect() so a cancel during the connect or the following reads
                // closes this socket and makes the blocked call throw.
                mCurrSocket = socket;
            }
            socket.connect(new InetSocketAddress(mServerInfo.loginIp, mServerInfo.loginPort), mTimeout);

            RequestBuilder.sendLogin(socket.getOutputStream(), mUsername, mPassword);

            JSONReader jsonReader = new JSONReader(socket.getInputStream());

            while (true)
            {
                checkPoint();
                JSONObject obj = jsonReader.readNext();
                System.out.println(obj);

                // Other replies are only printed and skipped; a message without a "Bc" string
                // throws JSONException.
                if (obj.getString("Bc").equalsIgnoreCase("login"))
                {
                    synchronized (this)
                    {
                        mCurrSocket = null;
                    }

                    // "Para" holds JSON as a string, so it is parsed a second time before
                    // LoginResponse reads it.
                    JSONObject jsonPara = new JSONObject(obj.getString("Para"));
                    LoginResponse res = LoginResponse.parse(jsonPara);

                    // On rejection the loop ends with mSucceeded false, and the finally block
                    // closes both sockets.
                    if (!res.succeeded())
                    {
                        mSucceeded = false;
                        mReason = res.getFailReason();
                        break;
                    }

                    synchronized (this)
                    {
                        mCurrSocket = socketPrice;
                    }
                    socketPrice.connect(new InetSocketAddress(mServerInfo.priceIp, mServerInfo.pricePort), mTimeout);

                    {
                        // A fixed JSON request, ended by a blank line, is written before any price
                        // packet is read.
                        String fakePacket = "{\"cmdCode\":\"7002\"}\r\n\r\n";
                        socketPrice.getOutputStream().write(fakePacket.getBytes("UTF-8"));
                    }

                    // Wait until the price server starts sending product packets
                    PriceReader priceReader = new PriceReader(socketPrice.getInputStream(), res.getMerpMap());
                    while (true)
                    {
                        checkPoint();
                        // Every packet read here is still decoded, so product ids seen before the
                        // first product packet stay in the PriceReader handed to the caller.
                        priceReader.readNext();

                        if (priceReader.getPacketType() == PriceReader.PACKET_PRODUCT)
                        {
                            synchronized (this)
                            {
                                mCurrSocket = null;
                            }

                            mSucceeded = true;
                            mSocketLogin = socket;
                            mSocketPrice = socketPrice;
                            mJSONReader = jsonReader;
                            mPriceReader = priceReader;
                            mMerpList = res.getMerpList();
                            mUserInfo = res.getUserInfo();
                            // Clearing the locals hands ownership to the fields, so the finally
                            // block leaves these sockets open.
                            socket = null;
                            socketPrice = null;
                            break;
                        }
                    }

                    break;
                }
            }
        }
        finally
        {
            if (socket != null)
                socket.close();
            if (socketPrice != null)
                socketPrice.close();
        }
    }

    /**
     * Closing the socket unblocks a pending connect or read in execute(), which then throws; a
     * failure to close is only printed.
     */
    @Override
    protected void onCancelled()
    {
        synchronized (this)
        {
            if (mCurrSocket != null)
            {
                try
                {
                    mCurrSocket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This and the getters below give false or null until execute() returns normally; getReason()
     * is set only on rejection.
     */
    public boolean isSucceeded()
    {
        return mSucceeded;
    }

    public String getReason()
    {
        return mReason;
    }

    public Socket getLoginSocket()
    {
        return mSocketLogin;
    }

    public Socket getPriceSocket()
    {
        return mSocketPrice;
    }

    public PriceReader getPriceReader()
    {
        return mPriceReader;
    }

    public JSONReader getLoginReader()
    {
        return mJSONReader;
    }

    public List<Merp> getMerpList()
    {
        return mMerpList;
    }

    public UserInfo getUserInfo()
    {
        return mUserInfo;
    }
}
