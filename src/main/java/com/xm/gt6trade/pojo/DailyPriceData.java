/*
 * Holds one day's price summary: high, low, average, last price and trade count.
 */
package com.xm.gt6trade.pojo;

public class DailyPriceData {
	public long time;
	public double maxPrice;
	public double minPrice;
	public double avgPrice;
	public double lastPrice;
	public int allTranNum;
	
}
