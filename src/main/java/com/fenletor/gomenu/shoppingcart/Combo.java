package com.fenletor.gomenu.shoppingcart;

import java.util.ArrayList;

/**
 * A buffet combo item and the codes of the add-on items it unlocks.
 */
public class Combo {
	String code;
	ArrayList<String> addonCodes;

	public Combo(String code, ArrayList<String> addonCodes) {
		this.code = code;
		this.addonCodes = addonCodes;
	}
}
