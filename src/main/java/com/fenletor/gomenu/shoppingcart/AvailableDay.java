/*
 * Holds one day's availability window, splitting a time range string at its first hyphen; for
 * example "11:00-15:00" gives from "11:00" and to "15:00", and time must contain a hyphen.
 */
package com.fenletor.gomenu.shoppingcart;

public class AvailableDay {
	public String time;
	public String from;
	public String to;
	
	public int day;
	public AvailableDay(int day, String time) {
		this.day = day;
		this.time = time;
		this.from = time.substring(0, time.indexOf("-"));
		this.to =  time.substring(time.indexOf("-")+1, time.length());
	}
}
