/*
 * Holds one process-wide chart manager that owns at most one socket. reset() closes any current
 * socket first, then accepts only a fixed set of chart-type codes before starting a session.
 */
package com.xm.gt6trade.core;

import java.io.IOException;
import java.net.Socket;

public class ChartManager
{
    private static ChartManager mInstance = new ChartManager();

    public static ChartManager getInstance()
    {
        return mInstance;
    }

    private Socket mSocket = null;
    private String mProductCode;
    private String mChartType;

    public void reset(String ip, int port, String productCode, String chartType)
    {
        abortCurrentSession();

        // Codes are compared case-insensitively; any other value throws after the previous session
        // has already been closed.
        if (chartType.equalsIgnoreCase("S1") || chartType.equalsIgnoreCase("M1") ||
                chartType.equalsIgnoreCase("M5") || chartType.equalsIgnoreCase("M15") ||
                chartType.equalsIgnoreCase("M30") || chartType.equalsIgnoreCase("H1") ||
                chartType.equalsIgnoreCase("H4") || chartType.equalsIgnoreCase("W1") ||
                chartType.equalsIgnoreCase("MN"))
        {
            startSession(ip, port);
        }
        else
        {
            throw new RuntimeException("Unknown chartType '" + chartType + "'");
        }

    }

    private void startSession(String ip, int port)
    {

    }

    private void abortCurrentSession()
    {
        // Close errors are only printed, and the field is cleared regardless so a later reset does
        // not close the same socket again.
        if (mSocket != null)
        {
            try
            {
                mSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            mSocket = null;
        }
    }
}
