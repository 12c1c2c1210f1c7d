package com.xm.gt6trade.pojo;

/**
 * Holds one pending order; LoadUserInfoResponse leaves the user id, IP address and odd number at
 * these defaults.
 */
public class PendingOrder {
	public int mOrderId = 0;
	public int mUserId = 0;
	public String mProductCode = "";
	public String mIpAddress = "";
	public boolean mIsBuy = true;
	public double mPrice = 0;
	public String mTime = "";
	public double mNumber = 0;
	public double mOddNumber = 0;
	public boolean mIsOpen;
	public double mStopLossPrice = 0;
	public double mStopProfitPrice = 0;
}
