/*
 * Holds one product's quote: last, high, low, open and close prices, trade totals, and three
 * levels each of sell and buy prices with their volumes.
 */
package com.xm.gt6trade.pojo;

public class MerpOrder {
	public int productId = 0;
	public String productCode = "";
	public String productName = "";
	public double lastPrice = 0;
	public double highPrice = 0;
	public double lowPrice = 0;
	public double openPrice = 0;
	public double closePrice = 0;
	public int totalTranNumber = 0;
	public double totalTranPrice = 0;
	/**
	 * Each volume array has three slots, indexed alongside its matching price array.
	 */
	public int[] sellNumber = new int[3];
	public double[] sellPrice = new double[3];
	public int[] buyNumber = new int[3];
	public double[] buyPrice = new double[3];
	public double sellPriceMarket = 0;
	public double buyPriceMarket = 0;
	public int priceIncDecTrending = 0;
	public long time = 0;
}
