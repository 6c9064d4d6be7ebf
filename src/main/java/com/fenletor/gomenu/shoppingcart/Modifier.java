/*
 * Describes an item modifier as an Item with a checked and a visible flag, built from
 * descriptions, a code and a modifier type.
 */
package com.fenletor.gomenu.shoppingcart;

public class Modifier extends Item {
	private static final long serialVersionUID = 1495890577619144258L;
	
	public boolean isChecked;
	public boolean isVisible;
	
	public Modifier() {
	}
	
	public Modifier(String name) {
		// Stores the name only through the inherited setDescZh.
		setDescZh(name);
	}
	
	public Modifier(String desc, String name, String code, String modType){
		// Passes name for both of the last two super arguments, while the seven-argument
		// constructor passes desc_jap as the last one.
		super(desc,name,name);
		setCode(code);
		setType(modType);
		isChecked = false;
	}
	public Modifier(String desc, String name, String desc_jap, String code, String modType, String defMod,boolean isFav){
		super(desc,name,desc_jap);
		setCode(code);
		setType(modType);
		isChecked = false;
		isVisible = false;
		// Stores defMod through the inherited category setter and isFav through the inherited show
		// setter; the modifier starts unchecked and hidden.
		setCategory(defMod);
		setShow(isFav);
	}
	
	public boolean isChecked()
	{
		return isChecked;
	}
	
	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}
	
	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
}
