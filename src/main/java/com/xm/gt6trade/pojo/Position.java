package com.xm.gt6trade.pojo;

/**
 * Holds one open position; fields read only in some modes keep these defaults otherwise.
 */
public class Position {
	public int mId = 0;
	public boolean mIsBuy = true;
	public String mProductCode = "";
	public double mPrice = 0;
	public double mNumber = 0;
	public double mStopLossPrice = 0;
	public double mStopProfitPrice = 0;
	public String mTime = "";
	public double mAcrual = 0;
	public double mFirstPrice=0;
}
