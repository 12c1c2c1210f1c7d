/*
 * Holds the logged-in user's details and balance; gradeId starts at 1.
 */
package com.xm.gt6trade.pojo;

public class UserInfo {
	public int userId = 0;
	public String name = "";
	public String bankNo = "";
	public String status = "";
	public int delayTime = 0;
	public double balance = 0;
	public int gradeId = 1;
	
}
