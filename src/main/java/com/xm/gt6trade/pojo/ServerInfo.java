/*
 * Holds a server's name plus the host and port for login, price and chart connections.
 */
package com.xm.gt6trade.pojo;

public class ServerInfo {
	public String serverName;
	public String loginIp;
	public int loginPort;
	public String priceIp;
	public int pricePort;
	public String chartIp;
	public int chartPort;

}
