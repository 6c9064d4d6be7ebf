/*
 * Plain data holder for an order's member details, table number, number of people and item count.
 */
package com.fenletor.gomenu.shoppingcart;

public class Order {
	public String version;
	public String member;
	public String memberName;
	public String memberType;
	public int memberDisc;
	public String memberMsg;
	public String tableNum;
	public int numOfPpl;
	public int itemCount;
}
