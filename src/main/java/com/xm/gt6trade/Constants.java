/*
 * Collects app-wide constants: the version in text and numeric form, the wait limit
 * ClosePositionActivity uses for a close request, and fixed server and error report upload
 * settings.
 */
package com.xm.gt6trade;

public class Constants {
    public static final String APP_VERSION_STRING = "2.913";
    /**
     * Holds the same version as APP_VERSION_STRING as a number; a version change needs both
     * updated.
     */
    public static final double APP_VERSION_DOUBLE = 2.913;

    /**
     * Wait for a trade server reply, in milliseconds (30 s).
     */
    public static final int TRADE_TIMEOUT_MS = 30000;
    public static final String APP_CONFIG_SERVER = "soft.tradeapp.example";
    public static final String APP_CONFIG_SERVER_HXY = "203.0.113.1";
    public static final String APP_DOWNLOAD_URL = "https://203.0.113.1/hxy/app/GT6Trade_hxy.apk";

    public static final String APP_CONFIG_SERVER2 = "203.0.113.2";
    public static final String APP_CONFIG_SERVER3 = "203.0.113.3";
    public static final String APP_CONFIG_SERVER4 = "tradeapp.example";

    public static final String ERROR_REPORT_FTP_HOST = "203.0.113.4";
    public static final String ERROR_REPORT_FTP_USER = "YOUR_FTP_USER";
    public static final String ERROR_REPORT_FTP_PASSWORD = "YOUR_FTP_PASSWORD";
}
