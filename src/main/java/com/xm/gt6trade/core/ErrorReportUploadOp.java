/*
 * Uploads a text report to an FTP server as one UTF-8 file: it connects, logs in, switches to
 * passive mode, stores the bytes, then logs out. Any step that reports failure throws, and once
 * connected the client is disconnected in the finally block.
 */
package com.xm.gt6trade.core;

import java.io.ByteArrayInputStream;

import org.apache.commons.net.ftp.FTPClient;

public class ErrorReportUploadOp extends AbstractOp
{
    private final String mContent;
    private final String mHost;
    private final String mUser;
    private final String mPassword;
    private final String mFilename;
    private final int mTimeout;

    public ErrorReportUploadOp(String content, String host, String user, String password, String filename, int timeout)
    {
        mContent = content;
        mHost = host;
        mUser = user;
        mPassword = password;
        mFilename = filename;
        mTimeout = timeout;
    }

    public void execute() throws Exception
    {
        FTPClient ftp = new FTPClient();

        // Set before connect() so the timeout also applies to the socket it opens.
        ftp.setDefaultTimeout(mTimeout);
        ftp.connect(mHost);
        try
        {
            if (!ftp.login(mUser, mPassword))
                throw new RuntimeException("FTP login failed");

            ftp.enterLocalPassiveMode();
            if (!ftp.storeFile(mFilename, new ByteArrayInputStream(mContent.getBytes("utf-8"))))
                throw new RuntimeException("FTP storeFile failed");

            if (!ftp.logout())
                throw new RuntimeException("FTP logout failed");
        }
        finally
        {
            ftp.disconnect();
        }
    }

    @Override
    protected void onCancelled()
    {
    }
}
