/*
 * Describes an option as an Item with a code, a minimum and maximum quantity and the list of items
 * it offers; the longer constructor also records an option group code.
 */
package com.fenletor.gomenu.shoppingcart;

import java.util.ArrayList;

public class Option extends Item{
	
	private static final long serialVersionUID = -1409408577995513888L;
	/**
	 * Stays null until setOptionItemList is called, and the list is stored by reference.
	 */
	public ArrayList<Item> optionItemList;
	public int minQty;
	public int maxQty;
	
	public Option() {
	}
	
	public Option(String code, String desc, String name, String desc_jap, int minQty, int maxQty) {
		super(desc,name,desc_jap);
		setCode(code);
		this.minQty=minQty;
		this.maxQty=maxQty;
	}
	
	public Option(String code, String desc, String name, String desc_jap, int minQty, int maxQty, String optionGroupCode) {
		// Delegates to the six-argument constructor, then sets the group code.
		this(code,desc,name,desc_jap,minQty,maxQty);
		setOptionGroupCode(optionGroupCode);
	}
	public void setOptionItemList(ArrayList<Item> optionItemList) {
		this.optionItemList = optionItemList;
	}
	public ArrayList<Item> getOptionItemList() {
		return optionItemList;
	}
}
