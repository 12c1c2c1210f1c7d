/*
 * Holds one product's trading settings as filled from a login reply's product list; LoginResponse
 * sets pricePrecision from the price step.
 */
package com.xm.gt6trade.pojo;

public class Merp {
	public int productId = 0;
	public String productCode = "";
	public String productName = "";
	public double mpdiff = 0;
	public double amount = 0;
	public int ucglmcale = 0;
	public double ucglmargin = 0;
	public int ucgldccalesell = 0;
	public double ucgldealcostsell = 0;
	public int ucgldccalebuy = 0;
	public double ucgldealcostbuy = 0;
	public double mpxchange = 0;
	public double span = 0;
	public int pricePrecision = 2;
	public int mpprecision;
	
}
