/*
 * Reads a SAX stream of a web-service reply into public result fields and into shared cart state
 * held by ShoppingCartHelper. startElement resets the text buffer and raises flags for the
 * enclosing section (order, header, item, preorder, modifier, condiment), and characters collects
 * the text. endElement then dispatches on the element name: scalar reply fields come first, then
 * order items, preorder entries and header fields, each routed by the flags. Order items join the
 * shared order list at their closing tag. Preorder entries pick a catalog item by code and set its
 * quantity through ShoppingCartHelper when the preorder closes.
 */
package com.fenletor.gomenu.core;

import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.Modifier;
import com.fenletor.gomenu.shoppingcart.Option;
import com.fenletor.gomenu.shoppingcart.Order;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Extending DefaultHandler2 lets the handler also serve as a lexical handler, so it receives the
 * startEntity callbacks that characters relies on.
 */
public class PointsoftWSResultXmlParser extends DefaultHandler2 {

	public static final String ITEM_TYPE_MAIN_ITEM = "I";
	public static final String ITEM_TYPE_TIME_ITEM = "T";
	public static final String ITEM_TYPE_SUB_ITEM = "S";
	public static final String ITEM_TYPE_MODIFIER_ITEM = "M";
	public static final String ITEM_TYPE_OPTION_ITEM = "O";

	public String result;
	public String deviceKey;
	public String tableKey;
	public String taskID;
	public String errorCode;
	public String note;
	public String timestamp;
	public String openTime;
	/**
	 * Set to true when lastOrder, lastOrderWarning or leaveTime arrives with non-empty text.
	 * Nothing in this class sets it back to false.
	 */
	public Boolean isBuffet = false;
	public String lastOrder = "";
	public String lastOrderWarning = "";
	public String leaveTime = "";
	public boolean isOpen;
	String orderId;
	public String suspendItems;
	public String suspendItemsQty;
	
	Order orderHeader;
	Item item;
	Item preorderLastItem;
	String preorderType;
	String preorderCode;
	int preorderQty;
	int preorderLastQty;
	Boolean hasSub;
	Boolean hasOption;
	int preorderLastItemHasOption;
	Option preorderLastOption;
	Option option;
	int qty;

	String modCode;
	String modLookup;

	String conCode;
	String conLookup;
	int conQty;

	String invoice;
	String payAmount;
	String receiptNo;
	String cardBalance;
	
	/**
	 * Holds true from a start tag until the next end tag, and characters only buffers text while
	 * it is set. Text that follows a child's end tag inside a parent is therefore not collected.
	 */
	Boolean currentElement = false;
	Boolean isOrder = false;
	Boolean isOrderItem = false;
	Boolean isOrderHeader = false;
	Boolean isLoadPreOrder = false;
	Boolean isModifier = false;
	Boolean isCondiment = false;

	StringBuilder currentText = new StringBuilder();

	/**
	 * Name of the entity whose expansion arrives next; characters consumes it on its next call.
	 */
	private String currentEntity = null;

	/**
	 * startElement clears this shared list in place, so every holder of the helper's list sees the
	 * order replaced.
	 */
	List<Item> orderList = ShoppingCartHelper.getOrderList();
	List<Item> catalog = ShoppingCartHelper.getCatalog();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		currentElement = true;
		// Each element gets a fresh buffer, so a parent's text never mixes with its children's.
		currentText = new StringBuilder();
		if (localName.equals("order")) {
			isOrder = true;
			orderHeader = new Order();
			// When a reply has several order elements, only the items of the last one remain in
			// the list.
			orderList.clear();
		} else if (localName.equals("header")) {
			// A header element only counts when it appears inside an order.
			if (isOrder)
				isOrderHeader = true;
		} else if (localName.equals("item")) {
			isOrderItem = true;
			item = new Item();
		} else if (localName.equals("preorder")) {
			isLoadPreOrder = true;
			// This blank item only lasts until the code element swaps in the catalog entry; if no
			// code matches, the blank item is what gets its quantity set.
			item = new Item();
			option = new Option();
			hasSub = false;
			hasOption = false;
		} else if (localName.equals("modifier")) {
			isModifier = true;
			modCode = null;
			modLookup = null;
			// as for a condiment: the modifier goes on this preorder's own copy of the item, not
			// on the catalog entry
			item = (Item) item.deepCopy();
		} else if (localName.equals("condiment")) {
			isCondiment = true;
			conCode = null;
			conQty = 0;
			conLookup = null;
			// deepCopy is taken of whatever item is current, so code must precede condiment for
			// the copy to come from the catalog entry.
			item = (Item) item.deepCopy();
		}
	}

	// ---catches code such as &eacute;---
	@Override
	public void startEntity(String name) throws SAXException {
		currentEntity = name;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;
		if (localName.equals("result")) {
			result = currentText.toString();
		} else if (localName.equals("deviceKey")) {
			deviceKey = currentText.toString();
		} else if (localName.equals("tableKey")) {
			tableKey = currentText.toString();
		} else if (localName.equals("taskID")) {
			taskID = currentText.toString();
		} else if (localName.equals("errorCode")) {
			errorCode = currentText.toString();
		} else if (localName.equals("note")) {
			note = currentText.toString();
		} else if (localName.equals("timestamp")) {
			timestamp = currentText.toString();
		} else if (localName.equals("openTime")) {
			openTime = currentText.toString();
		} else if (localName.equals("lastOrder")) {
			// matches("") is true only for empty text, so whitespace-only text still counts as a
			// value and marks the table as a buffet.
			if (!currentText.toString().matches("")) {
				isBuffet = true;
				lastOrder = currentText.toString();
			}
		}else if (localName.equals("lastOrderWarning")) {
			if (!currentText.toString().matches("")) {
				isBuffet = true;
				lastOrderWarning = currentText.toString();
			}
		}else if (localName.equals("leaveTime")) {
			if (!currentText.toString().matches("")) {
				isBuffet = true;
				leaveTime = currentText.toString();
			}
		} else if (localName.equals("isOpen")) {
			// Only the exact text "1" opens; texts such as "01" or " 1" give false.
			if (currentText.toString().matches("1")) {
				isOpen = true;
			} else {
				isOpen = false;
			}
		} else if (localName.equals("suspendItems")) {
			suspendItems = currentText.toString();
			ShoppingCartHelper.OutofStockList = suspendItems;
		} else if (localName.equals("suspendItemsQty")) {
			suspendItemsQty = currentText.toString();	
			ShoppingCartHelper.OutofStockQtyList = suspendItemsQty;
			
		} else if (localName.equals("order")) {
			isOrder = false;
		} else if (localName.equals("item")) {
			isOrderItem = false;
			if (item.getType().equals(ITEM_TYPE_MAIN_ITEM)) {
				orderList.add(item);
			} else if (item.getType().equals(ITEM_TYPE_TIME_ITEM)) {
				orderList.add(item);
			} else if (item.getType().equals(ITEM_TYPE_SUB_ITEM)) {
				// A sub item that arrives before any main or time item has no parent and is
				// dropped.
				if (orderList.size() > 0) {
					orderList.get(orderList.size() - 1).getSubItemList()
							.add(item);
				}
			} else if (item.getType().equals(ITEM_TYPE_OPTION_ITEM)) {
				// Each option item is wrapped in its own new Option, so two items of the same
				// group yield two Option entries. This local also hides the option field.
				Option option = new Option();
				option.optionItemList = new ArrayList<Item>();
				option.optionItemList.add(item);
				option.setOptionGroupCode(item.getOptionGroupCode());
				if (orderList.size() > 0) {
					orderList.get(orderList.size() - 1).getOptionList()
							.add(option);
				}
			}
		} else if (localName.equals("header")) {
			isOrderHeader = false;
		} else if (isOrderItem) {
			if (localName.equals("code")) {
				item.setCode(currentText.toString());
			} else if (localName.equals("type")) {
				item.setType(currentText.toString());
			} else if (localName.equals("desc1")) {
				item.setDescEn(currentText.toString());
			} else if (localName.equals("desc2")) {
				item.setDescZh(currentText.toString());
			} else if (localName.equals("desc3")) {
				item.setDescJp(currentText.toString());
			} else if (localName.equals("qty")) {
				// Empty text or text such as "2.5" makes parseInt throw NumberFormatException,
				// which is not caught here and ends the parse.
				item.setQty(Integer.parseInt(currentText.toString()));
			} else if (localName.equals("unitPrice")) {
				item.setUnitPrice(Integer.parseInt(currentText.toString()));
			} else if (localName.equals("time")) {
				item.setTime(currentText.toString());
			} else if (localName.equals("index")) {
				item.setIndex(Integer.parseInt(currentText.toString()));
			} else if (localName.equals("optionGroupCode")) {
				item.setOptionGroupCode(currentText.toString());
			}
		} else if (localName.equals("preorder")) {
			isLoadPreOrder = false;
			if (item != null) {
				// qty is not reset per preorder, so a preorder without a qty element reuses the
				// previous preorder's quantity.
				ShoppingCartHelper.setQuantity(item, qty);
			}

		} else if (localName.equals("modifier")) {
			// add the matching modifier to the item
			isModifier = false;
			// A modifier whose category matches two of the item's groups is added to the filtered
			// list twice.
			ArrayList<Modifier> filteredModifiers = new ArrayList<Modifier>();
			for (Modifier modifier : ShoppingCartHelper.getModifier()) {
				for (String modifierGroup : item.getModifierGroupList()) {
					if (modifier.getCategory().matches(modifierGroup)) {
						filteredModifiers.add(modifier);
					}
				}
			}

			for (Modifier modifier : filteredModifiers) {
				// The modifier's code acts as the regular-expression pattern. Each copy that a
				// modifier has in the filtered list adds it to the item once more.
				if (modCode.matches(modifier.getCode())) {
					item.getModifierList().add(modifier);
				}
			}

		} else if (localName.equals("condiment")) {
			// With a lookup code, conQty goes to the first item in the matching option whose qty
			// is still 0. For example, two option items with code X at qty 0 and condiments X:1
			// then X:2 end with quantities 1 and 2.
			if (conLookup != null) {

				for (int i = 0; i < item.getOptionList().size(); i++) {
					Option option1 = item.getOptionList().get(i);

					if (option1.getCode().matches(conLookup)) {
						ArrayList<Item> condiment = option1
								.getOptionItemList();
						for (int j = 0; j < condiment.size(); j++) {
							Item c = condiment.get(j);
							if (c.getCode().matches(conCode)
									&& c.getQty() == 0) {
								c.setQty(conQty);
								break;
							}
						}
						// Only the first option whose code matches is searched.
						break;
					}
				}
			} else {
				// Without a lookup code, every sub item with a matching code gets conQty, not just
				// the first.
				for (int k = 0; k < item.getSubItemList()
						.size(); k++) {
					if (item.getSubItemList().get(k).getCode()
							.matches(conCode)) {
						item.getSubItemList().get(k).setQty(conQty);
					}
				}
			}
		} else if (localName.equals("appetiserHoldList")) {
			try {
				// The text must be a JSON array of strings; on any failure the helper's hold list
				// is left unchanged.
				JSONArray jsonArray = new JSONArray(currentText.toString());
				List<String> result = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++) {
					result.add(jsonArray.getString(i));
				}
				ShoppingCartHelper.setAppetiserHoldTableList(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (isLoadPreOrder) {
			if (localName.equals("code")) {
				// Uses the first catalog entry whose code matches the text, and item then refers
				// to that catalog element itself.
				for (int i = 0; i < ShoppingCartHelper.getCatalog().size(); i++) {
					if (ShoppingCartHelper.getCatalog().get(i).getCode()
							.matches(currentText.toString())) {
						item = ShoppingCartHelper.getCatalog().get(i);
						break;
					}
				}
			} else if (localName.equals("qty")) {
				qty = Integer.parseInt(currentText.toString());
			} else if (isModifier) {
				if (localName.equals("modCode")) {
					modCode = currentText.toString();
				} else if (localName.equals("modLookupCode")) {
					modLookup = currentText.toString();
				}
			} else if (isCondiment) {
				if (localName.equals("conCode")) {
					conCode = currentText.toString();
				} else if (localName.equals("conQty")) {
					conQty = Integer.parseInt(currentText.toString());
				} else if (localName.equals("conLookupCode")) {
					conLookup = currentText.toString();
				}
			}
		} else if (isOrder) {
			if (localName.equals("version")) {
				orderHeader.version = currentText.toString();
			} else if (localName.equals("itemCount")) {
				orderHeader.itemCount = Integer.parseInt(currentText.toString());
			} else if (isOrderHeader) {
				if (localName.equals("tableNum")) {
					orderHeader.tableNum = currentText.toString();
				} else if (localName.equals("peopleNum")) {
					orderHeader.numOfPpl = Integer.parseInt(currentText
							.toString());
				} else if (localName.equals("member")) {
					orderHeader.member = currentText.toString();
				} else if (localName.equals("memberDisc")) {
					orderHeader.memberDisc = Integer.parseInt(currentText
							.toString());
				} else if (localName.equals("memberName")) {
					orderHeader.memberName = currentText.toString();
				} else if (localName.equals("memberMsg")) {
					orderHeader.memberMsg = currentText.toString();
				} else if (localName.equals("memberType")) {
					orderHeader.memberType = currentText.toString();
				}
			}
		} else if (localName.equals("cardBalance")) {
			cardBalance = currentText.toString();
		} else if (localName.equals("payAmount")) {
			payAmount = currentText.toString();
		} else if (localName.equals("receiptNo")) {
			receiptNo = currentText.toString();
		} else if (localName.equals("invoice")) {
			invoice = currentText.toString();
		}
	}

	// ---Catches code such as &eacute;---
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// An entity's expanded text is replaced by its reference, e.g. &eacute; is kept as the
		// eight characters "&eacute;". The element's text after the entity is appended as usual.
		if (currentElement) {
			if (currentEntity == null) {
				currentText.append(ch, start, length);
			} else {
				String entityName = "&" + currentEntity + ";";
				char[] chars = entityName.toCharArray();
				currentText.append(chars, 0, chars.length);
				// Clearing here means only the first chunk after an entity is replaced by its
				// reference.
				currentEntity = null;
			}
		}
	}

	/**
	 * A no-op, since characters already clears currentEntity.
	 */
	@Override
	public void endEntity(String name) throws SAXException {
	}

}
