/*
 * Holds one board message's id, title, content and time as strings.
 */
package com.xm.gt6trade.pojo;

public class BoardMessage {
	public String mId;
	public String mTitle;
	public String mContent;
	public String mTime;
}
