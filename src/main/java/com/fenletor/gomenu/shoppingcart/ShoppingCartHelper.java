/*
 * Holds the app's menu, screen layout and shopping cart as static state, building it from files in
 * the local project folder. setupMenu drives loading: categories and catalog items from the XML
 * menu file, then modifiers, then layout flows and templates from the panel's JSON layout file,
 * collecting image download tasks when init is true. Item flows on layout pages are resolved
 * against the catalog, so the catalog must be loaded before setIndexList. The cart lives in
 * cartMap, and waitLimitMap mirrors its wait-limit entries. Totals, stock refreshes, time-window
 * availability, buffet filter keys and the order XML all read this shared state.
 */
package com.fenletor.gomenu.shoppingcart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenletor.TimePreference;
import com.fenletor.download.DownloadTask;
import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.UpdateMenu;
import com.fenletor.gomenu.freeflow.Flow;
import com.fenletor.gomenu.freeflow.FlowSettings;
import com.fenletor.gomenu.freeflow.Index;
import com.fenletor.gomenu.freeflow.Layout;
import com.fenletor.gomenu.freeflow.Page;
import com.fenletor.gomenu.freeflow.Template;
import com.fenletor.gomenu.model.BuffetMenu;
import com.fenletor.gomenu.model.MMCMenuConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ShoppingCartHelper {

	/**
	 * Starting per-order cap given to every item built here; updateMaxQtyPerOrder may later
	 * replace it by category or lower it by item.
	 */
	private static int DEFAULT_MAX_QTY_PER_ORDER = 99;

	/**
	 * Comma-separated item codes read by updateItemStock and paired by position with
	 * OutofStockQtyList. For example, "A1,B2" with "0,5" marks A1 out of stock and puts B2 in
	 * stock with 5.
	 */
	public static String OutofStockList = "";
	public static String OutofStockQtyList = "";
	private static final String TAG = ShoppingCartHelper.class.getSimpleName();
	/**
	 * Menu items built by setCatalog, setMenu or setMMCMenu. Each loader clears and refills this
	 * same list in place.
	 */
	private static List<Item> catalog;
	private static List<String> soupList;
	private static List<String> buffetCategories;
	/**
	 * Maps each combo item code to the add-on codes that checkGyujinFilterKey accepts for it.
	 * setBuffetAddon fills it, and comboKeys keeps the codes in file order.
	 */
	private static HashMap<String, List<String>> comboAddons;
	private static List<String> comboKeys;
	private static List<Combo> comboList;
	private static List<Order> order;
	/**
	 * Master modifier list. getModifier may return a filtered copy instead, but
	 * getPointsoftModifier returns this list itself.
	 */
	private static List<Modifier> modifierList;
	private static List<Item> optionList;
	/**
	 * Page whose items refreshPageListItemQty updates. It is null until a caller uses
	 * setCurrentPage.
	 */
	private static Page currentPage;
	private static List<Index> indexList;
	private static List<Template> templateList;
	private static FlowSettings flowSettings;
	private static List<Category> categoryList;
	private static List<String> appetiserHoldTableList;
	/**
	 * Takes the disableOthers flag of the flow whose key initBuffet activated last.
	 */
	private static boolean filterKeyDisableOthers;
	private static List<BuffetMenu> buffetMenuList;
	/**
	 * Cart contents keyed by item. Every wait-limit item put here is also put in waitLimitMap, and
	 * removeItem and clear drop entries from both maps.
	 */
	private static Map<Item, ShoppingCartEntry> cartMap = new HashMap<>();
	private static Map<Item, ShoppingCartEntry> waitLimitMap = new HashMap<>();
	/**
	 * Items already ordered. They are read by getOrderTotal, the mkt category rules and both
	 * buffet init methods.
	 */
	private static List<Item> orderList = new Vector<>();
	/**
	 * Download tasks gathered during an init load. resetDownloadImageList and cleanUpDownloadList
	 * replace the list object, so no reference should be held across those calls.
	 */
	private static ArrayList<DownloadTask> downloadImageList = new ArrayList<>();
	/**
	 * Buffet filter keys now in effect. initBuffet and initGyujinBuffet replace the list object
	 * rather than clearing it.
	 */
	private static ArrayList<String> activeFilterKeys = new ArrayList<>();

	public final static String PRODUCT_INDEX = "PRODUCT_INDEX";

	/**
	 * Loads all menu state in a fixed order. With init true, the download list is rebuilt first so
	 * advert tasks lead it, and duplicate tasks are dropped at the end. setCatalog must run before
	 * setIndexList because item flows on layout pages look up catalog items by code. setCategory,
	 * setCatalog and setModifier each read and parse the menu file separately.
	 */
	public static void setupMenu(Context context, boolean init, String activity) {
		if (init) {
			resetDownloadImageList();
			addAdvertsToDownloadImageList(context);
		}
		// Only this flavour loads the buffet menu configuration file.
		if (BuildConfig.FLAVOR_product.matches("moumouclub")) {
			setMenuConfig(context, init);
		}
		setCategory(context, init);
		setCatalog(context, init);
		setModifier();
		organizeCatagory(context);
		setIndexList(context, init);
		setTemplateList(context);
		if (init) {
			cleanUpDownloadList();
		}

	}

	/**
	 * Creates the list on first use so that loaders can clear and refill the same Vector that
	 * callers may already hold.
	 */
	public static List<Item> getCatalog() {
		if (catalog == null) {
			catalog = new Vector<>();
		}
		return catalog;
	}

	public static void setCatalog(Context context) {
		setCatalog(context, false);
	}

	/**
	 * Rebuilds the catalog from the XML menu file. A missing file leaves the catalog empty, and a
	 * file that fails to parse returns early after the clear, also leaving it empty. A bad item,
	 * such as one with a non-numeric unitPrice, is printed and skipped without stopping the
	 * others.
	 */
	public static void setCatalog(Context context, boolean init) {
		catalog = getCatalog();
		catalog.clear();

		try {
			File menuFile = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.MENU_FILE_NAME);
			if (menuFile.exists()) {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder docBuilder;
				docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = null;
				try {
					doc = docBuilder.parse(menuFile);
				} catch (Exception e) {
					Log.e(TAG , "", e);
				}
				if (doc == null) {
					return;
				}
				// getElementsByTagName searches every descendant in document order. Item elements
				// at any depth are returned here, including those inside option elements.
				NodeList items = doc.getElementsByTagName("item");
				for (int i=0; i<items.getLength(); i++) {
					// item chinese, english, image url
					try {
						Element ne = (Element) items.item(i);
						boolean show;
						// A missing show attribute means visible. Any value other than "true",
						// compared without case, hides the item.
						if (ne.hasAttribute("show")) {
							show = Boolean.parseBoolean(ne.getAttribute("show"));
						} else {
							show = true;
						}
						String remoteImageUrl = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/" + ne.getAttribute("code") + ".png"; // picture in apk server
						// Only the last path segment of the attribute names the local file:
						// "menu/a.png" gives a.png in LOCAL_IMAGES_DIR. A value without a slash is
						// used whole, because lastIndexOf returns -1.
						File image = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + ne.getAttribute("image").substring(ne.getAttribute("image").lastIndexOf('/') + 1)); // picture in tablet
						File imageTC = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + ne.getAttribute("imageTC").substring(ne.getAttribute("imageTC").lastIndexOf('/') + 1)); // picture in tablet
						File imageEN = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + ne.getAttribute("imageEN").substring(ne.getAttribute("imageEN").lastIndexOf('/') + 1)); // picture in tablet
						File imageJP = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + ne.getAttribute("imageJP").substring(ne.getAttribute("imageJP").lastIndexOf('/') + 1)); // picture in tablet
						// With init, the image paths are queued for download. The _backupItacho
						// flavour queues its single image attribute; other flavours queue the TC
						// path plus the EN and JP paths, each only when it is non-empty and
						// differs from TC.
						if (init) {
							if (BuildConfig.FLAVOR_product.matches("_backupItacho")) {
								addToDownloadImageList(context, ne.getAttribute("image").toString());
							} else {
								addToDownloadImageList(context, ne.getAttribute("imageTC").toString(), ne.getAttribute("imageEN").toString(), ne.getAttribute("imageJP").toString());
							}

						}
						Item item;
						// The _backupItacho flavour builds a two-language item with memberPrice,
						// kpID and the ableDiscount, ableSC and ableTax flags, each flag
						// defaulting to "N" when empty. Other flavours build a three-language item
						// with time and show.
						if (BuildConfig.FLAVOR_product.matches("_backupItacho")) {
							item = new Item(ne.getAttribute("code"),
									ne.getAttribute("type").isEmpty() ? "I" : ne.getAttribute("type"),
									ne.getAttribute("descEN"),
									ne.getAttribute("descTC"),
									Integer.parseInt(ne.getAttribute("unitPrice")),
									Integer.parseInt(ne.getAttribute("memberPrice")),
									ne.getAttribute("categoryID"), Uri.fromFile(image).toString(),
									remoteImageUrl, DEFAULT_MAX_QTY_PER_ORDER,
									ne.getAttribute("kpID"),
									ne.getAttribute("ableDiscount").equals("") ? "N" : ne.getAttribute("ableDiscount"),
									ne.getAttribute("ableSC").equals("") ? "N" : ne.getAttribute("ableSC"),
									ne.getAttribute("ableTax").equals("") ? "N" : ne.getAttribute("ableTax"));
						} else {
							item = new Item(ne.getAttribute(
									"code"),
									ne.getAttribute("type").isEmpty() ? "I" :
											ne.getAttribute("type"),
									ne.getAttribute("descEN"),
									ne.getAttribute("descTC"),
									ne.getAttribute("descJP"),
									Integer.parseInt(ne.getAttribute("unitPrice")),
									ne.getAttribute("categoryID"), Uri.fromFile(imageTC).toString(),
									Uri.fromFile(imageEN).toString(),
									Uri.fromFile(imageJP).toString(),
									remoteImageUrl, DEFAULT_MAX_QTY_PER_ORDER, ne.getAttribute("time"), show, "");
						}

						// Only the exact value "1" marks an appetiser. Without the attribute, the
						// Item keeps its own default.
						if (ne.hasAttribute("appetiser")) {
							item.setAppetiser(ne.getAttribute("appetiser").matches("1"));
						}

						// Collects the group attribute of each modifier descendant. getModifier
						// matches these group codes against modifier categories.
						NodeList modifierNode = ne.getElementsByTagName("modifier");
						ArrayList<String> modifierList = new ArrayList<>();
						for (int k=0; k<modifierNode.getLength(); k++) {
							Element modifierElement = (Element) modifierNode.item(k);
							modifierList.add(modifierElement.getAttribute("group"));
						}
						item.setModifierGroupList(modifierList);

						// Sub items default to type "2" when the attribute is empty.
						NodeList subItems = ne.getElementsByTagName("subitem");
						ArrayList<Item> subItemList = new ArrayList<>();
						for (int j=0; j<subItems.getLength(); j++) {
							Element se = (Element) subItems.item(j);
							String remoteSubImageUrl = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/" + se.getAttribute("code") + ".png"; // picture in apk server
							File subImage = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + se.getAttribute("image").substring(se.getAttribute("image").lastIndexOf('/') + 1)); // picture in tablet
							File subImageTC = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + se.getAttribute("imageTC").substring(se.getAttribute("imageTC").lastIndexOf('/') + 1)); // picture in tablet
							File subImageEN = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + se.getAttribute("imageEN").substring(se.getAttribute("imageEN").lastIndexOf('/') + 1)); // picture in tablet
							File subImageJP = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + se.getAttribute("imageJP").substring(se.getAttribute("imageJP").lastIndexOf('/') + 1)); // picture in tablet
							Item subItem;

							if (BuildConfig.FLAVOR_product.matches("_backupItacho")) {
								subItem = new Item(se.getAttribute("code"),
										se.getAttribute("type").isEmpty() ? "2" : se.getAttribute("type"),
										se.getAttribute("descEN"),
										se.getAttribute("descTC"),Integer.parseInt(se.getAttribute("unitPrice")),
										Integer.parseInt(se.getAttribute("memberPrice")),se.getAttribute("categoryID"),
										Uri.fromFile(subImage).toString(),remoteSubImageUrl,DEFAULT_MAX_QTY_PER_ORDER,
										se.getAttribute("kpID"),
										se.getAttribute("ableDiscount").equals("") ? "N" : se.getAttribute("ableDiscount"),
										se.getAttribute("ableSC").equals("") ? "N" : se.getAttribute("ableSC"),
										se.getAttribute("ableTax").equals("") ? "N" : se.getAttribute("ableTax"));
							} else {
								// Outside _backupItacho, a sub item takes time and show from the
								// parent element ne, and its category is empty.
								subItem = new Item(se.getAttribute("code"),
										se.getAttribute("type").isEmpty() ? "2" : se.getAttribute("type"),
										se.getAttribute("descEN"),
										se.getAttribute("descTC"),
										se.getAttribute("descJP"),
										Integer.parseInt(se.getAttribute("unitPrice")),
										"", Uri.fromFile(subImageTC).toString(),Uri.fromFile(subImageEN).toString(),Uri.fromFile(subImageJP).toString(),
										remoteSubImageUrl, DEFAULT_MAX_QTY_PER_ORDER, ne.getAttribute("time"), Boolean.parseBoolean(ne.getAttribute("show")), "");

								// A missing or non-numeric seq leaves the sub item's default
								// sequence.
								try {
									int seq = Integer.parseInt(se.getAttribute("seq"));
									subItem.setSeq(seq);
								} catch (Exception e) {
									// do nothing
								}
							}

							subItemList.add(subItem);
						}
						item.setSubItemList(subItemList);

						NodeList optionNodes = ne.getElementsByTagName("option");
						ArrayList<Option> optionList = new ArrayList<>();
						for (int j=0; j<optionNodes.getLength(); j++) {
							Element oe = (Element) optionNodes.item(j);
							// An empty minqty or maxqty defaults to 1, so an option with neither
							// attribute has both bounds at 1.
							Option option = new Option(oe.getAttribute("code"),oe.getAttribute("descEN"),
									oe.getAttribute("descTC"),
									oe.getAttribute("descJP"),
									Integer.parseInt(oe.getAttribute("minqty").isEmpty() ? "1" : oe.getAttribute("minqty")),
									Integer.parseInt(oe.getAttribute("maxqty").isEmpty() ? "1" : oe.getAttribute("maxqty")),oe.getAttribute("code"));

							// The option's seq is 0 when absent or non-numeric. It is copied to
							// each of the option's items below.
							int seq = 0;
							try {
								seq = Integer.parseInt(oe.getAttribute("seq"));
							} catch (Exception e) {
								// do nothing
							}

							// Items inside an option default to type "1" and record the option
							// code as their condiment look-up code. Their time and show come from
							// the top-level item.
							NodeList items2 = oe.getElementsByTagName("item");
							ArrayList<Item> itemList2 = new ArrayList<>();
							for (int k=0; k<items2.getLength(); k++) {
								Element ne2 = (Element) items2.item(k);
								String remoteImageUrl2 = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/" + ne2.getAttribute("code") + ".png"; // picture in apk server
								File image2 = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + ne2.getAttribute("imageTC").substring(ne2.getAttribute("imageTC").lastIndexOf('/') + 1)); // picture in tablet
								File image2EN = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + ne2.getAttribute("imageEN").substring(ne2.getAttribute("imageEN").lastIndexOf('/') + 1)); // picture in tablet
								File image2JP = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + ne2.getAttribute("imageJP").substring(ne2.getAttribute("imageJP").lastIndexOf('/') + 1)); // picture in tablet
								Item item2 = new Item(ne2.getAttribute("code"),
										ne2.getAttribute("type").isEmpty() ? "1" : ne2.getAttribute("type"),
										ne2.getAttribute("descEN"),
										ne2.getAttribute("descTC"),
										ne2.getAttribute("descJP"),
										Integer.parseInt(ne2.getAttribute("unitPrice")),
										ne2.getAttribute("categoryID"), Uri.fromFile(image2).toString(),
										Uri.fromFile(image2EN).toString(),
										Uri.fromFile(image2JP).toString(),
										remoteImageUrl2, DEFAULT_MAX_QTY_PER_ORDER, ne.getAttribute("time"), Boolean.parseBoolean(ne.getAttribute("show")), "");

								item2.setSeq(seq);
								item2.setCondimentLookUpCode(oe.getAttribute("code"));

								itemList2.add(item2);
							}

							option.setOptionItemList(itemList2);
							optionList.add(option);
						}

						item.setOptionList(optionList);
						catalog.add(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (ParserConfigurationException ex) {
			Log.e(TAG, ex.toString());
		}

		Log.d(TAG, "Catalog size = " + catalog.size());
	}

	/**
	 * Creates the list on first use; setCategory and setMenu clear and refill this same Vector.
	 */
	public static List<Category> getCategory() {
		if (categoryList == null) {
			categoryList = new Vector<>();
		}
		return categoryList;
	}

	public static List<Category> getCategory(long milliseconds, String mkt) {
		return getCategory(milliseconds, mkt, false);
	}

	/**
	 * Returns shown categories that pass checkCategoryAvailable. As a side effect, it sets
	 * available to true or false on every shown category. Hidden categories keep their previous
	 * flag and are left out of the result.
	 */
	public static List<Category> getCategory(long milliseconds, String mkt, boolean isOrderCategory) {
		if (categoryList == null) {
			categoryList = new Vector<>();
		}

		List<Category> categoryList_available = new ArrayList<>();

		for(Category category : categoryList) {

			if (category.show) {
				if (checkCategoryAvailable(milliseconds, mkt, category, isOrderCategory)) {
					categoryList_available.add(category);

					category.available = true;
				} else{
					category.available = false;
				}
			}
		}

		return categoryList_available;
	}

	public static List<Category> getUnsplitCategory(long milliseconds, String mkt){
		return getUnsplitCategory(milliseconds, mkt, false);
	}

	/**
	 * Works like the timed getCategory but keeps one category per id prefix before the first
	 * underscore. If "A1_1" and "A1_2" are both available, only "A1_1", the first in list order,
	 * is returned.
	 */
	public static List<Category> getUnsplitCategory(long milliseconds, String mkt, boolean isOrderCategory) {
		if (categoryList == null) {
			categoryList = new Vector<>();
		}

		List<Category> categoryList_available = new ArrayList<>();

		for(Category category : categoryList) {

			if (category.show) {

				String newCategoryID = category.id.split("_")[0];

				if (checkCategoryAvailable(milliseconds, mkt, category, isOrderCategory)) {

					Boolean exist = false;

					for(Category c : categoryList_available){
						// matches treats newCategoryID as a regular expression over the whole
						// prefix, so plain codes compare as equal text.
						if(c.id.split("_")[0].matches(newCategoryID)){
							exist = true;
							break;
						}
					}

					if(!exist)
						categoryList_available.add(category);
				}
			}
		}

		return categoryList_available;
	}

	/**
	 * Collects categories whose id starts with any of the codes. The break keeps a category from
	 * being added once per matching code. Neither show nor availability is checked here.
	 */
	public static List<Category> findCategoryByCode(ArrayList<String> codes) {
		if (categoryList == null) {
			categoryList = new Vector<>();
		}

		List<Category> categoryList_available = new ArrayList<>();

		for(Category category : categoryList) {

			for (String code : codes) {
				if (category.id.startsWith(code)) {
					categoryList_available.add(category);
					break;
				}
			}
		}
		return categoryList_available;
	}

	/**
	 * Uses the same prefix match, limited to shown categories that pass checkCategoryAvailable for
	 * the given time and mkt rules.
	 */
	public static List<Category> findCategoryByCode(ArrayList<String> codes, long milliseconds, String mkt, boolean isOrderCategory) {
		if (categoryList == null) {
			categoryList = new Vector<>();
		}

		List<Category> categoryList_available = new ArrayList<>();

		for(Category category : categoryList) {

			if (category.show) {

				for (String code : codes) {
					if (category.id.startsWith(code) && checkCategoryAvailable(milliseconds, mkt, category, isOrderCategory)) {
						categoryList_available.add(category);
						break;
					}
				}
			}
		}
		return categoryList_available;
	}

	/**
	 * Outside moumouclub, hides every master modifier, then returns a new list of modifiers that
	 * match groups of items now in the cart. A top-level group matches a shown modifier whose
	 * category contains the group code. An option item's group must match the category whole, with
	 * no show check. Duplicates are skipped. In moumouclub, the master list is returned untouched.
	 */
	public static List<Modifier> getModifier() {
		List<Modifier> list = new Vector<>();
		if (modifierList == null) {
			modifierList = new Vector<>();
		}
		if (BuildConfig.FLAVOR_product.matches("moumouclub")) {
			return modifierList;
		}
		for (Modifier modifier : modifierList) {
			modifier.setVisible(false);
		}
		for (Item item : getCartList()) {
			for (String category : item.getModifierGroupList()) {
				for (Modifier modifier : modifierList) {
					if (modifier.getShow() && !list.contains(modifier) && modifier.getCategory().contains(category)) {
						list.add(modifier);
					}
				}
			}
			for (Option option : item.getOptionList()) {
				for (Item subItem : option.getOptionItemList()) {
					for (String category : subItem.getModifierGroupList()) {
						for (Modifier modifier : modifierList) {
							if (!list.contains(modifier) && modifier.getCategory().matches(category)) {
								list.add(modifier);
							}
						}
					}
				}
			}
		}
		return list;
	}

	public static void setModifier() {
		// getModifier returns either the master list or a fresh filtered list. Either way, after
		// the clear modifierList is an empty list that the file's modifiers are added to.
		modifierList = getModifier();
		modifierList.clear();

		try {
			// _backupItacho reads a separate modifier file whose item elements carry nameEN,
			// nameTC and code. Other flavours read modifier elements under the first modifiers
			// element of the menu file and return with an empty list when there is none.
			if (BuildConfig.FLAVOR_product.matches("_backupItacho")) {
				File modifierFile = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.MODIFIER_FILE_NAME);
				if (modifierFile.exists()) {
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder docBuilder;
					docBuilder = docBuilderFactory.newDocumentBuilder();
					Document doc = docBuilder.parse(modifierFile);
					NodeList modifiers = doc.getElementsByTagName("item");
					for (int i = 0; i < modifiers.getLength(); i++) {
						Element ne = (Element) modifiers.item(i);

						Modifier modifier = new Modifier(ne.getAttribute("nameEN"), ne.getAttribute("nameTC"), ne.getAttribute("code"), "M");
						modifierList.add(modifier);
					}
				}
			} else {
				File menuFile = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.MENU_FILE_NAME);
				if (menuFile.exists()) {
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.
							newInstance();
					DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
					Document doc = docBuilder.parse(menuFile);
					Element e = (Element)doc.getElementsByTagName("modifiers").item(0);
					if (e == null) {
						return;
					}
					NodeList modifiers = e.getElementsByTagName("modifier");
					for (int i = 0; i < modifiers.getLength(); i++) {
						Element ne = (Element) modifiers.item(i);

						Modifier modifier = new Modifier(ne.getAttribute("descEN"), ne.getAttribute("descTC"), ne.getAttribute("descJP"), ne.getAttribute("code"), "M", ne.getAttribute("categoryID"),Boolean.parseBoolean(ne.getAttribute("show")));
						modifierList.add(modifier);
					}
				}
			}
		}catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Marks every master modifier visible and returns the master list. getOrderData passes this
	 * list to each item's XML writer.
	 */
	public static List<Modifier> getPointsoftModifier() {
		if (modifierList == null) {
			modifierList = new Vector<>();
		}
		for (Modifier modifier : modifierList) {
			modifier.setVisible(true);
		}
		return modifierList;
	}

	/**
	 * Rebuilds the category list from the category elements of the XML menu file. isCombo defaults
	 * to false and show to true when absent. A non-empty icon must be an integer, or that category
	 * is logged and skipped. Each category also gets CHINESE, ENGLISH and JAPANESE entries built
	 * from nameTC, nameEN and nameJP.
	 */
	public static void setCategory(Context context, boolean init) {
		categoryList = getCategory();
		categoryList.clear();

		try {
			File menuFile = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.MENU_FILE_NAME);
			if (menuFile.exists()) {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder docBuilder;
				docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = null;
				try {
					doc = docBuilder.parse(menuFile);
				} catch (Exception e) {
					Log.e(TAG , e.toString(), e);
				}
				if (doc == null) {
					return;
				}
				NodeList categories = doc.getElementsByTagName("category");
				for (int i=0; i<categories.getLength(); i++) {
					try {
						Element ce = (Element) categories.item(i);
						boolean isCombo;
						if (ce.hasAttribute("isCombo")) {
							isCombo = Boolean.parseBoolean(ce.getAttribute("isCombo"));
						} else {
							isCombo = false;
						}
						boolean show;
						if (ce.hasAttribute("show")) {
							show = Boolean.parseBoolean(ce.getAttribute("show"));
						} else {
							show = true;
						}
						Category cat = new Category(ce.getAttribute("id"),
								ce.getAttribute("nameTC"),
								Boolean.parseBoolean(ce.getAttribute("specialOffer")),
								isCombo, show);
						if (!ce.getAttribute("icon").isEmpty()) {
							cat.setIcon(Integer.parseInt(ce.getAttribute("icon")));
						}
						cat.CHINESE = new Category(ce.getAttribute("nameTC"));
						cat.ENGLISH = new Category(ce.getAttribute("nameEN"));
						cat.JAPANESE = new Category(ce.getAttribute("nameJP"));
						categoryList.add(cat);
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString(), ex);
		}
	}

	public static List<Item> getOption() {
		if (optionList == null) {
			optionList = new Vector<>();
		}
		return optionList;
	}

	/**
	 * Loads the JSON form of the menu into categories, catalog and modifiers, clearing all four
	 * lists first; optionList is cleared but not filled here. Each top-level category is handled
	 * by setCategoryAndCatalog inside its own try, so one bad category does not stop the rest.
	 */
	public static void setMenu(Context context, boolean init) {
		categoryList = getCategory();
		categoryList.clear();
		catalog = getCatalog();
		catalog.clear();
		modifierList = getModifier();
		modifierList.clear();
		optionList = getOption();
		optionList.clear();

		try {
			File menuFile = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.MENU_FILE_NAME);
			if (menuFile.exists()) {
				String lines;
				FileInputStream stream = new FileInputStream(menuFile);
				try {
					// Memory-maps the whole file and decodes it with the platform default charset
					// before parsing.
					FileChannel fc = stream.getChannel();
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
					/* Instead of using default, pass in a decoder. */
					lines = Charset.defaultCharset().decode(bb).toString();
				}
				finally {
					stream.close();
				}
				final JSONObject jsonObject = new JSONObject(lines);
				final JSONArray categories = jsonObject.getJSONArray("category");

				for(int i=0; i<categories.length(); i++){
					JSONObject jsonObj = categories.getJSONObject(i);

					try{
						setCategoryAndCatalog(context, jsonObj, init);
					} catch (Exception e){
						Log.e(TAG, e.toString(), e);
					}
				}
                if (jsonObject.has("modifiers")) {
                    final JSONArray modifiers = jsonObject.getJSONArray("modifiers");
                    for (int i = 0; i < modifiers.length(); i++) {
                        final JSONObject modifierObj = modifiers.getJSONObject(i);
                        final String nameTC;
                        final String nameEN;
                        final String nameJP;
                        if (modifierObj.has("name")) {
                            final JSONObject modifierName = modifierObj.getJSONObject("name");
                            // Name keys map "001" to TC, "002" to EN and "003" to JP. A missing
                            // key or a JSON null gives an empty name.
                            nameTC = modifierName.has("001") && !modifierName.isNull("001") ? modifierName.optString("001") : "";
                            nameEN = modifierName.has("002") && !modifierName.isNull("002") ? modifierName.optString("002") : "";
                            nameJP = modifierName.has("003") && !modifierName.isNull("003") ? modifierName.optString("003") : "";
                        } else {
                            nameTC = "";
                            nameEN = "";
                            nameJP = "";
                        }
                        // A modifier's category is its modifierGroupCode, which getModifier
                        // compares with item modifier groups. show defaults to true.
                        Modifier modifier = new Modifier(nameEN, nameTC, nameJP,
                                modifierObj.optString("code"), "M",
                                modifierObj.optString("modifierGroupCode"),
                                modifierObj.optBoolean("show", true));
                        modifierList.add(modifier);
                    }
                }
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString(), ex);
		}
	}

	/**
	 * Adds one category and its items to the shared lists, then recurses into subCat, so the list
	 * is in depth-first pre-order. A category A with subCat [B, C] yields A, B, C, with A's items
	 * before B's. An exception anywhere in a category is logged and ends that category along with
	 * its remaining items and subcategories.
	 */
	private static void setCategoryAndCatalog(Context context, JSONObject jsonObj, boolean init){
		try{
			final SharedPreferences sharedPref = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
			// Reads, as a comma list from the goMenuConfig preferences, the category ids whose
			// items are all treated as wait-limit.
			List<String> waitLimitCategoryList = new ArrayList<>(Arrays.asList(sharedPref.getString(GoMenuConfig.PREF_WAIT_LIMIT_CATEGORIES,
					GoMenuConfig.DEF_WAIT_LIMIT_CATEGORIES).split(",")));

			final JSONObject catNameObj = jsonObj.getJSONObject("name");
			boolean specialOffer = jsonObj.optBoolean("specialOffer", false);
			boolean isCombo = false;
			boolean show = jsonObj.optBoolean("show", true);

			// isCombo is always false for JSON categories, and the category name passed here is
			// the "001" entry.
			Category cat = new Category(jsonObj.optString("code"), catNameObj.optString("001"), specialOffer, isCombo, show);
			if (jsonObj.has("icon")) {
				try {
					// A non-integer icon falls back to ICON_SIZE_8. A missing icon key leaves the
					// Category default.
					cat.setIcon(jsonObj.getInt("icon"));
				} catch (Exception e) {
					cat.setIcon(Category.ICON_SIZE_8);
				}
			}
			if (catNameObj.has("001") && !catNameObj.isNull("001")) cat.CHINESE = new Category(catNameObj.optString("001"));
			if (catNameObj.has("002") && !catNameObj.isNull("002")) cat.ENGLISH = new Category(catNameObj.optString("002"));
			if (catNameObj.has("003") && !catNameObj.isNull("003")) cat.JAPANESE = new Category(catNameObj.optString("003"));
			categoryList.add(cat);

			final JSONArray items = jsonObj.getJSONArray("items");

			for(int j=0;j<items.length();j++){
				JSONObject itemObj = items.getJSONObject(j);
				String remoteImageUrl = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/" + itemObj.getString("code") + ".png"; // picture in apk server
				// The local image name comes from the item code: code A1 gives A1.png in
				// LOCAL_IMAGES_DIR. The same file serves all three languages.
				File image = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + itemObj.getString("code") + ".png"); // picture in tablet

				// item chinese, english, image url
				final JSONObject itemNameObj = itemObj.getJSONObject("name");

				final String nameTC = itemNameObj.has("001") && !itemNameObj.isNull("001") ? itemNameObj.optString("001") : "";
				final String nameEN = itemNameObj.has("002") && !itemNameObj.isNull("002") ? itemNameObj.optString("002") : "";
				final String nameJP = itemNameObj.has("003") && !itemNameObj.isNull("003") ? itemNameObj.optString("003") : "";

				// Items default to type "I" and take the enclosing category code as their
				// category.
				Item item = new Item(itemObj.getString("code"),
						itemObj.has("type") && !itemObj.isNull("type") ? itemObj.getString("type") : "I",
						nameEN,nameTC, nameJP,
						itemObj.getInt("unitprice"), jsonObj.getString("code"),
						Uri.fromFile(image).toString(), Uri.fromFile(image).toString(),
						Uri.fromFile(image).toString(), remoteImageUrl, DEFAULT_MAX_QTY_PER_ORDER, itemObj.optString("time"), itemObj.optBoolean("show", true),
						itemObj.optString("optionGroupCode"));
				// An item is wait-limit if its own waitLimit flag is true or its category is in
				// the preference list.
				item.setWaitLimit(itemObj.optBoolean("waitLimit", false));

				if (waitLimitCategoryList.contains(cat.getId())) {
					item.setWaitLimit(true);
				}

				// With init, an item without a show key makes getBoolean throw, which ends this
				// category in the outer catch.
				if (init && itemObj.getBoolean("show")) addToDownloadImageList(context, remoteImageUrl);

				ArrayList<String> modifierGroupList = new ArrayList<>();
				if(itemObj.has("modifiers")) {
					final JSONArray modifierObjList = itemObj.getJSONArray("modifiers");
					for (int k = 0; k < modifierObjList.length(); k++) {
						String modifierGroup = modifierObjList.getString(k);
						modifierGroupList.add(modifierGroup);
					}
				}

				item.setModifierGroupList(modifierGroupList);

                ArrayList<Item> subItemList = new ArrayList<>();
				if(itemObj.has("subitem")){
					final JSONArray subItems = itemObj.getJSONArray("subitem");

					for(int k=0; k<subItems.length() ; k++){
						JSONObject subItemObj = subItems.getJSONObject(k);
						remoteImageUrl = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/" + subItemObj.getString("code") + ".png"; // picture in apk server
						File subImage = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + subItemObj.getString("code") + ".png"); // picture in tablet

						final JSONObject subItemNameObj = subItemObj.getJSONObject("name");

						final String nameTCSub = subItemNameObj.has("001") && !subItemNameObj.isNull("001") ? subItemNameObj.optString("001") : "";
						final String nameENSub = subItemNameObj.has("002") && !subItemNameObj.isNull("002") ? subItemNameObj.optString("002") : "";
						final String nameJPSub = subItemNameObj.has("003") && !subItemNameObj.isNull("003") ? subItemNameObj.optString("003") : "";

						// Sub items default to type "S" and have an empty category. They copy
						// time, show, optionGroupCode and waitLimit from the parent item.
						Item subItem = new Item(subItemObj.getString("code")
								, subItemObj.has("type") && !subItemObj.isNull("type") ? subItemObj.getString("type") : "S"
								, nameENSub
								, nameTCSub, nameJPSub, subItemObj.getInt("unitprice"), ""
								, Uri.fromFile(subImage).toString()
								, Uri.fromFile(subImage).toString()
								, Uri.fromFile(subImage).toString()
								, remoteImageUrl, DEFAULT_MAX_QTY_PER_ORDER
								, itemObj.optString("time"), itemObj.optBoolean("show", true),
								itemObj.optString("optionGroupCode"));
						subItem.setWaitLimit(itemObj.optBoolean("waitLimit", false));

						if (waitLimitCategoryList.contains(cat.getId())) {
							subItem.setWaitLimit(true);
						}

						subItemList.add(subItem);
					}
				}
				item.setSubItemList(subItemList);

				// This queues remoteImageUrl as it stands after the sub item loop. That is the
				// last sub item's URL when any exist, and the item's own URL otherwise.
				if (init && itemObj.getBoolean("show")) addToDownloadImageList(context, remoteImageUrl);

				final ArrayList<Option> optionList = new ArrayList<>();

				if(itemObj.has("option")) {
					final JSONArray options = itemObj.getJSONArray("option");

					for (int k = 0; k < options.length(); k++) {
						final JSONObject optionObj = options.getJSONObject(k);
						Option option;
						final String codeText = optionObj.optString("code");
						final String nameEN0;
						final String nameTC0;
						final String nameJP0;
						if (optionObj.has("name")) {
							final JSONObject optionName = optionObj.getJSONObject("name");


							nameTC0 = optionName.has("001") && !optionName.isNull("001") ? optionName.optString("001") : "";
							nameEN0 = optionName.has("002") && !optionName.isNull("002") ? optionName.optString("002") : "";
							nameJP0 = optionName.has("003") && !optionName.isNull("003") ? optionName.optString("003") : "";
						} else {
							nameEN0 = "";
							nameTC0 = "";
							nameJP0 = "";
						}
						// minQty and maxQty each default to 1.
						int minQty = optionObj.has("minQty") ? optionObj.getInt("minQty") : 1;
						int maxQty = optionObj.has("maxQty") ? optionObj.getInt("maxQty") : 1;
						option = new Option(codeText, nameEN0, nameTC0, nameJP0, minQty, maxQty, optionObj.optString("optionGroupCode"));

						// items is required; an option without it throws and ends the category.
						final JSONArray optionItems = optionObj.getJSONArray("items");
						final ArrayList<Item> optionItemList = new ArrayList<>();

						for (int m = 0; m < optionItems.length(); m++) {
							final JSONObject optionItemObj = optionItems.getJSONObject(m);
							String remoteOptionImageUrl = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/" + optionItemObj.getString("code") + ".png"; // picture in apk server
							File optionImage = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + optionItemObj.getString("code") + ".png"); // picture in tablet

							final JSONObject optionItemName = optionItemObj.getJSONObject("name");

							final String nameTCOI = optionItemName.has("001") && !optionItemName.isNull("001") ? optionItemName.optString("001") : "";
							final String nameENOI = optionItemName.has("002") && !optionItemName.isNull("002") ? optionItemName.optString("002") : "";
							final String nameJPOI = optionItemName.has("003") && !optionItemName.isNull("003") ? optionItemName.optString("003") : "";

							// Option items default to type "O" and copy time, show and waitLimit
							// from the parent item. Their optionGroupCode is the parent's value,
							// or this option's group code when the parent has no such key.
							final Item oi = new Item(optionItemObj.getString("code"),
									optionItemObj.has("type") && !optionItemObj.isNull("type") ? optionItemObj.getString("type") : "O",
									nameENOI, nameTCOI, nameJPOI,
									optionItemObj.getInt("unitprice"),
									"", Uri.fromFile(optionImage).toString(),
									Uri.fromFile(optionImage).toString(),
									Uri.fromFile(optionImage).toString(), remoteOptionImageUrl, DEFAULT_MAX_QTY_PER_ORDER,
									itemObj.optString("time"), itemObj.optBoolean("show", true),
									itemObj.optString("optionGroupCode", option.getOptionGroupCode()));
							oi.setWaitLimit(itemObj.optBoolean("waitLimit", false));

							if (waitLimitCategoryList.contains(cat.getId())) {
								oi.setWaitLimit(true);
							}
							ArrayList<String> subModifierGroupList = new ArrayList<>();
							if(optionItemObj.has("modifiers")) {
								final JSONArray modifierObjList = optionItemObj.getJSONArray("modifiers");
								for (int l = 0; l < modifierObjList.length(); l++) {
									String modifierGroup = modifierObjList.getString(l);
									subModifierGroupList.add(modifierGroup);
								}
							}
							oi.setModifierGroupList(subModifierGroupList);
							optionItemList.add(oi);
							// Each option item image is queued only when the parent item is shown.
							if (init && itemObj.getBoolean("show")) addToDownloadImageList(context, remoteOptionImageUrl);
						}

						option.setOptionItemList(optionItemList);
						optionList.add(option);
					}
				}
				item.setOptionList(optionList);

				catalog.add(item);
			}

			// Subcategories are processed only after all of this category's items have been added.
			if (jsonObj.has("subCat")) {
				final JSONArray subCats = jsonObj.getJSONArray("subCat");
				for(int i=0; i<subCats.length(); i++){
					JSONObject subCatObj = subCats.getJSONObject(i);

					setCategoryAndCatalog(context, subCatObj, init);
				}
			}

		} catch(Exception e){
			Log.e(TAG, e.toString(), e);
		}
	}
	/**
	 * Creates default settings on first use. setIndexList replaces the object when it reads a
	 * layout file.
	 */
	public static FlowSettings getFlowSettings() {
		if (flowSettings == null) {
			flowSettings = new FlowSettings();
		}
		return flowSettings;
	}

	public static List<Index> getIndexList() {
		if (indexList == null){
			indexList = new Vector<>();
		}
		return indexList;
	}

	public static void setIndexList(Context context) {
		setIndexList(context, false);
	}

	/**
	 * Reads the panel's layout JSON into index entries. A panel name "B" appends "_B.json" to
	 * LOCAL_PROJECT_DIR plus LAYOUT_FILE; an empty name appends just ".json". Each flow entry
	 * becomes an Index with its time window, label, pages, seq and duration, plus a navigation bar
	 * when hasNavBar is true. Any exception stops the loop and keeps the entries built so far.
	 */
	public static void setIndexList(Context context, boolean init) {
		Log.d(TAG, TAG);
		indexList = getIndexList();
		indexList.clear();

		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String panelName = pref.getString(context.getString(R.string.pref_panelName), "");
			if (!panelName.matches("")) panelName = "_" + panelName;
			String file_location = GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.LAYOUT_FILE + panelName + ".json";
			File layoutFile = new File(file_location);
			if (layoutFile.exists()) {

				String lines;
				FileInputStream stream = new FileInputStream(layoutFile);
				try {
					FileChannel fc = stream.getChannel();
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
					/* Instead of using default, pass in a decoder. */
					lines = Charset.defaultCharset().decode(bb).toString();
				}
				finally {
					stream.close();
				}
				final JSONObject jsonObject = new JSONObject(lines);

				final String orientationString = jsonObject.getString("orientation");
				final int orientation;
				// 2 = portrait, 1 = landscape
				if (orientationString.matches("portrait")) {
					orientation = 2;
				} else {
					orientation = 1;
				}
				final String backgroundColor = jsonObject.getString("backgroundColor");
				final String fontColor = jsonObject.getString("fontColor");
				final int height = jsonObject.getInt("height");
				final int width = jsonObject.getInt("width");
				// flowSettings now holds the design width and height, which every scaling ratio
				// uses as its reference.
				flowSettings = new FlowSettings(orientation, backgroundColor, fontColor, height, width);
				final JSONArray flow = jsonObject.getJSONArray("flow");
				for(int i=0; i<flow.length(); i++) {
					JSONObject jsonObj = flow.getJSONObject(i);

					String time = jsonObj.getString("time");
					String label = jsonObj.getString("label");

					boolean hasNavigationBar = jsonObj.getBoolean("hasNavBar");
					final JSONArray pages = jsonObj.getJSONArray("pages");

					// seq orders active indices in getCurrentIndex. Both seq and duration default
					// to 0.
					int seq = jsonObj.optInt("seq", 0);
					int duration = jsonObj.optInt("duration", 0);

					List<Page> pageList = new ArrayList<>();
					for (int j=0; j<pages.length(); j++){
						final JSONObject jsonPage = pages.getJSONObject(j);
						// Pages are built after the catalog is loaded so that their item flows can
						// find catalog items.
						Page page = getNextPageFromJSON(context, jsonPage, init);
						pageList.add(page);
					}
					Index index;
					if (hasNavigationBar) {
						JSONObject navigationBar = jsonObj.getJSONObject("navigationBar");
						int width_navigationBar = navigationBar.getInt("width");
						List<Flow> navigationList = getNavigationListFromJSON(context, navigationBar, init);
						index = new Index(time, label, pageList, navigationList, width_navigationBar, seq, duration);
					} else {
						index = new Index(time, label, pageList, seq, duration);
					}
					indexList.add(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, TAG);
	}

	/**
	 * Builds navigation buttons from layout.buttons. The EN and JP download URLs default to the TC
	 * URL. The local EN and JP paths default to the local TC file URI, but the raw imageEN or
	 * imageJP value is used when present. An exception stops the loop and returns the buttons
	 * built so far.
	 */
	public static List<Flow> getNavigationListFromJSON(Context context, JSONObject navigationBar, boolean init) {
		List<Flow> navigationList = new ArrayList<>();
		try {
			JSONObject jsonObject = navigationBar.getJSONObject("layout");
			JSONArray buttonsArray = jsonObject.getJSONArray("buttons");

			for (int i=0; i<buttonsArray.length(); i++) {
				JSONObject jo = buttonsArray.getJSONObject(i);

				String imageUrlTC = jo.getString("imageTC");
				String imageUrlEN = jo.optString("imageEN", imageUrlTC);
				String imageUrlJP = jo.optString("imageJP", imageUrlTC);

				final JSONObject imageObject = jo.getJSONObject("image");
				File image = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + imageObject.getString("text"));
				String imagePath = Uri.fromFile(image).toString();
				String imagePathEN = jo.optString("imageEN", Uri.fromFile(image).toString());
				String imagePathJP = jo.optString("imageJP", Uri.fromFile(image).toString());
				int x = jo.getInt("x");
				int y = jo.getInt("y");
				int height = jo.getInt("height");
				int width = jo.getInt("width");

				Flow flow = new Flow(imagePath, imagePathEN, imagePathJP, imageUrlTC, imageUrlEN, imageUrlJP, x, y, height, width);
				if (init) {
					addToDownloadImageList(context, imageUrlTC, imageUrlEN, imageUrlJP);
				}

				// link, category, filterKey and disableOthers are each optional and are set only
				// when present.
				if (jo.has("link")) {
					flow.setLink(jo.getString("link"));
				}
				if (jo.has("category")) {
					ArrayList<String> categoryList = new ArrayList<>();
					final JSONArray categoryArray = jo.getJSONArray("category");
					for (int j=0; j<categoryArray.length(); j++) {
						categoryList.add(categoryArray.getString(j));
					}
					flow.setCategory(categoryList);
				}
				if (jo.has("filterKey")) {
					ArrayList<String> filterKeyList = new ArrayList<>();
					final JSONArray filterKeyArray = jo.getJSONArray("filterKey");
					for (int j=0; j<filterKeyArray.length(); j++) {
						filterKeyList.add(filterKeyArray.getString(j));
					}
					flow.setFilterKey(filterKeyList);
				}
				if (jo.has("disableOthers")) {
					flow.setFilterKeyMatchDisableOthers(jo.getBoolean("disableOthers"));
				}
				navigationList.add(flow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return navigationList;
	}

	/**
	 * Builds one page from its layout array, switching on each entry's type and ignoring unknown
	 * types. setFlow runs only after every entry parses. On an exception, the failing entry is
	 * logged and the page keeps whatever flow Page starts with.
	 */
	public static Page getNextPageFromJSON(Context context, JSONObject jsonPage, boolean init) {
		Page page = new Page();
		List<Flow> flowList = new ArrayList<>();
		JSONObject jsonObject = null;
		try {
			if (jsonPage.has("tag")) {
				page.setTag(jsonPage.getString("tag"));
			}
			final JSONArray layoutArray = jsonPage.getJSONArray("layout");

			for (int j=0; j<layoutArray.length(); j++){
				jsonObject = layoutArray.getJSONObject(j);
				String type = jsonObject.getString("type");
				int x = jsonObject.getInt("x");
				int y = jsonObject.getInt("y");
				int height = jsonObject.getInt("height");
				int width = jsonObject.getInt("width");

				switch (type) {
					case "image":
						// The remote URL comes from imageTC and the local file from image.text.
						// When present, imageEN and imageJP replace the EN and JP paths with their
						// raw values.
						String imageUrl = jsonObject.getString("imageTC");
						final JSONObject imageObject = jsonObject.getJSONObject("image");
						File image = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + imageObject.getString("text"));
						String imagePath = Uri.fromFile(image).toString();
						String imagePathEN = Uri.fromFile(image).toString();
						String imagePathJP = Uri.fromFile(image).toString();
						if (jsonObject.has("imageEN")) {
							imagePathEN = jsonObject.getString("imageEN");
						}
						if (jsonObject.has("imageJP")) {
							imagePathJP = jsonObject.getString("imageJP");
						}

						Flow flow = new Flow(imagePath, imagePathEN, imagePathJP, imageUrl, x, y, height, width);

						if (init) {
							addToDownloadImageList(context, imageUrl);
						}

						if (jsonObject.has("link")) {
							flow.setLink(jsonObject.getString("link"));
						}

						if (jsonObject.has("category")) {
							ArrayList<String> categoryList = new ArrayList<>();
							final JSONArray categoryArray = jsonObject.getJSONArray("category");
							for (int k=0; k<categoryArray.length(); k++) {
								categoryList.add(categoryArray.getString(k));
							}
							flow.setCategory(categoryList);
						}

						// filterKey is read only when its string form is non-empty, and it is then
						// read as an array.
						if (jsonObject.has("filterKey") && !TextUtils.isEmpty(jsonObject.getString("filterKey"))) {
							ArrayList<String> filterKeyList = new ArrayList<>();
							final JSONArray filterKeyArray = jsonObject.getJSONArray("filterKey");
							for (int k=0; k<filterKeyArray.length(); k++) {
								filterKeyList.add(filterKeyArray.getString(k));
							}
							flow.setFilterKey(filterKeyList);
						}
						if (jsonObject.has("disableOthers")) {
							flow.setFilterKeyMatchDisableOthers(jsonObject.getBoolean("disableOthers"));
						}

						// idle is an optional integer that becomes the flow's idle timer.
						if (jsonObject.has("idle")) {
							flow.setIdleTimer(jsonObject.getInt("idle"));
						}
						flowList.add(flow);
						break;

					case "item":
						// An inline template is built like those in setTemplateList. It also
						// accepts a string key as the mapping, and it reads font colour, style,
						// alignment and family for text layouts. Without one, template stays null
						// and only templateId is passed on.
						int templateId = jsonObject.getInt("templateId");
						Template template = null;
						if (jsonObject.optJSONObject("template") != null) {
							JSONObject jo = jsonObject.optJSONObject("template");
							String templateName = jsonObject.optString("templateName", "Template Name not found");
							int templateHeight = jo.getInt("height");
							int templateWidth = jo.getInt("width");
							List<Layout> layoutList = new ArrayList<>();
							JSONArray layoutJA = jo.getJSONArray("layouts");
							for (int k=0; k<layoutJA.length(); k++) {
								final JSONObject layoutJO = layoutJA.getJSONObject(k);
								String mapping;
								if (layoutJO.has("mapping")) {
									mapping = layoutJO.getString("mapping");
								} else if (layoutJO.has("string")) {
									mapping = layoutJO.getString("string");
								} else {
									mapping = "image";
								}
								int layoutHeight = layoutJO.getInt("height");
								int layoutWidth = layoutJO.getInt("width");
								int layoutX = layoutJO.getInt("x");
								int layoutY = layoutJO.getInt("y");
								String layoutType = layoutJO.getString("type");
								Layout layout = new Layout(layoutX, layoutY, layoutWidth, layoutHeight, mapping);
								if (layoutType.matches("text")) {
									layout.setTypeAsText(layoutJO.getInt("fontSize"), layoutJO.optString("fontColor"), layoutJO.optString("fontStyle"), layoutJO.optString("textAlign"), layoutJO.optInt("lines", 1), layoutJO.optString("fontFamily", null));
								} else if (layoutType.matches("image")) {
									layout.setTypeAsImage();
								}
								layoutList.add(layout);
							}
							template = new Template(templateId, templateName, templateHeight, templateWidth, layoutList);
						}
						String code = jsonObject.getString("itemCode");
						Item referenceItem = null;
						// Scans the whole catalog without breaking, so with duplicate codes the
						// last match wins; an unknown code adds no flow. code is used as a regular
						// expression. The catalog must already be loaded, as setupMenu ensures.
						for (Item item : catalog) {
							if (item.getCode().matches(code)) {
								referenceItem = item;
							}
						}
						if (referenceItem != null) {
							flow = new Flow(x, y, height, width, referenceItem, templateId, template);
							flowList.add(flow);
						}
						break;

					case "text":
						String text = jsonObject.getString("text");
						// fontSize is read as a string and parsed, so a non-numeric value throws
						// and ends the page.
						int fontSize = Integer.parseInt(jsonObject.getString("fontSize"));
						String fontColor = jsonObject.optString("fontColor");
						String fontStyle = jsonObject.optString("fontStyle");
						String textAlign = jsonObject.optString("textAlign");
						String fontFamily = jsonObject.optString("fontFamily", null);
						flow = new Flow(x, y, height, width, text, fontSize, fontColor, fontStyle, textAlign, fontFamily);
						flowList.add(flow);
						break;

					case "pickup":
						// Pickup defaults are 6 rows by 6 columns, numberLength 3, direction
						// "ttb", titles at size 40 and queue numbers at size 80, both in
						// "#000000", and callNumber off.
						String pickupTitle = jsonObject.optString("title");
						int numberLength = jsonObject.optInt("numberLength", 3);
						int row = jsonObject.optInt("row", 6);
						int col = jsonObject.optInt("col", 6);
						String direction = jsonObject.optString("direction", "ttb");
						String titleFontColor = jsonObject.optString("titleFontColor", "#000000");
						int titleFontSize = jsonObject.optInt("titleFontSize", 40);
						String queueFontColor = jsonObject.optString("queueFontColor", "#000000");
						int queueFontSize = jsonObject.optInt("queueFontSize", 80);
						boolean callNumber = jsonObject.optBoolean("callNumber", false);
						flow = new Flow(x, y, height, width, row, col, direction, numberLength, pickupTitle, titleFontColor, titleFontSize, queueFontColor, queueFontSize, callNumber);
						flowList.add(flow);
						break;

					case "webview":
						String webviewUrl = jsonObject.optString("webviewUrl");
						flow = new Flow(x, y, height, width, webviewUrl);
						flowList.add(flow);
						break;
					case "callService":
						// A callService entry resolves images the same way as the image case and
						// also requires a key.
						String imageUrl2 = jsonObject.getString("imageTC");
						final JSONObject imageObject2 = jsonObject.getJSONObject("image");
						File image2 = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + imageObject2.getString("text"));
						String imagePath2 = Uri.fromFile(image2).toString();
						String imagePathEN2 = Uri.fromFile(image2).toString();
						String imagePathJP2 = Uri.fromFile(image2).toString();
						if (jsonObject.has("imageEN")) {
							imagePathEN2 = jsonObject.getString("imageEN");
						}
						if (jsonObject.has("imageJP")) {
							imagePathJP2 = jsonObject.getString("imageJP");
						}
						String key = jsonObject.getString("key");

						Flow flow2 = new Flow(imagePath2, imagePathEN2, imagePathJP2, imageUrl2, x, y, height, width, key);

						if (init) {
							addToDownloadImageList(context, imageUrl2);
						}
						flowList.add(flow2);
						break;
					default:
						break;
				}
			}
			page.setFlow(flowList);
		} catch (Exception e){
			if (jsonObject != null) {
				Log.e(TAG, jsonObject.toString());
			}
			e.printStackTrace();
		}

		return page;
	}

	/**
	 * Returns the indices whose window contains the current time, sorted by seq. The time string
	 * is read at fixed positions, so "10:00:00-14:30:00" gives 10:00:00 to 14:30:00 today,
	 * whatever the separator characters are. A string shorter than 17 characters throws.
	 */
	public static ArrayList<Index> getCurrentIndex() {
		ArrayList<Index> currentIndices = new ArrayList<>();
		Date currentDate = Calendar.getInstance().getTime();
		for (Index index:getIndexList()) {
			String time = index.getTime();
			int startHour = Integer.parseInt(time.substring(0, 2).toString());
			int startMins = Integer.parseInt(time.substring(3, 5).toString());
			int startSec = Integer.parseInt(time.substring(6, 8).toString());
			int endHour = Integer.parseInt(time.substring(9, 11).toString());
			int endMins = Integer.parseInt(time.substring(12, 14).toString());
			int endSec = Integer.parseInt(time.substring(15, 17).toString());
			// Both calendars start at the current instant, and only the hour, minute and second
			// are replaced.
			Calendar startDate = Calendar.getInstance();
			Calendar endDate = Calendar.getInstance();
			startDate.set(Calendar.HOUR_OF_DAY, startHour);
			startDate.set(Calendar.MINUTE, startMins);
			startDate.set(Calendar.SECOND, startSec);
			endDate.set(Calendar.HOUR_OF_DAY, endHour);
			endDate.set(Calendar.MINUTE, endMins);
			endDate.set(Calendar.SECOND, endSec);
			// Both ends are exclusive, so at exactly the start second the index is not yet active.
			// A window whose end is earlier than its start never matches.
			if(currentDate.after(startDate.getTime()) && currentDate.before(endDate.getTime())){
				currentIndices.add(index);
			}
		}

		Collections.sort(currentIndices, new Comparator<Index>() {

			@Override
			public int compare(Index current, Index other) {
				// Sorts in ascending seq order. Collections.sort is stable, so entries with equal
				// seq keep their file order.
				return current.getSeq() - other.getSeq();
			}
		});

		return currentIndices;
	}

	/**
	 * Returns the nearest index start still ahead today, or, if none is left, the earliest start
	 * moved to tomorrow. With starts at 08:00 and 18:00, it returns 18:00 today when called at
	 * 12:00 and 08:00 tomorrow when called at 20:00. At least one index must be loaded, because
	 * farthestDate is used without a null check.
	 */
	public static Calendar getNextIndexDate() {
		Date currentDate = Calendar.getInstance().getTime();
		Calendar nearestDate = null;
		Calendar farthestDate = null;
		for (Index index:indexList) {
			String time = index.getTime();
			int startHour = Integer.parseInt(time.substring(0, 2).toString());
			int startMins = Integer.parseInt(time.substring(3, 5).toString());
			int startSec = Integer.parseInt(time.substring(6, 8).toString());
			Calendar startDate = Calendar.getInstance();
			startDate.set(Calendar.HOUR_OF_DAY, startHour);
			startDate.set(Calendar.MINUTE, startMins);
			startDate.set(Calendar.SECOND, startSec);
			if(currentDate.before(startDate.getTime())){
				if (nearestDate == null || startDate.before(nearestDate)) {
					nearestDate = startDate;
				}
			}
			// farthestDate keeps the earliest start of the day.
			if (farthestDate == null || startDate.before(farthestDate)) {
				farthestDate = startDate;
			}
		}
		// The day is added even when a nearest start exists; in that case this value is not
		// returned.
		farthestDate.add(Calendar.DATE, 1);
		return nearestDate != null ? nearestDate : farthestDate;
	}

	public static List<Flow> getNavigationList() {
		return getNavigationList(0);
	}

	/**
	 * position indexes the sorted active indices and must be below their count. Returns null when
	 * no index is active.
	 */
	public static List<Flow> getNavigationList(int position) {
		if (getCurrentIndex().size() > 0) {
			return getCurrentIndex().get(position).getNavigationList();
		}
		return null;
	}

	public static int getNavigationWidth () {
		return getNavigationWidth(0);
	}

	/**
	 * Returns 0 when no index is active.
	 */
	public static int getNavigationWidth(int position) {
		if (getCurrentIndex().size() > 0) {
			return getCurrentIndex().get(position).getNavigationWidth();
		}
		return 0;
	}

	public static List<Page> getPageList() {
		return getPageList(0);
	}

	public static List<Page> getPageList(int position) {
		if (getCurrentIndex().size() > 0) {
			return getCurrentIndex().get(position).getPageList();
		}
		return null;
	}

	public static int getDuration(int position) {
		if (getCurrentIndex().size() > 0) {
			return getCurrentIndex().get(position).getDuration();
		}
		return 0;
	}

	public static List<Template> getTemplateList() {
		if (templateList == null) {
			templateList = new Vector<>();
		}
		return templateList;
	}

	/**
	 * Reads the template array from the same panel layout file. A layout without mapping maps to
	 * "image". Text layouts get only a font size and a line count, defaulting to 1 line. Types
	 * other than text and image keep the Layout default. Any exception stops the loop and keeps
	 * the templates built so far.
	 */
	public static void setTemplateList(Context context) {
		templateList = getTemplateList();
		templateList.clear();

		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String panelName = pref.getString(context.getString(R.string.pref_panelName), "");
			if (!panelName.matches("")) panelName = "_" + panelName;
			String file_location = GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.LAYOUT_FILE + panelName + ".json";
			File layoutFile = new File(file_location);
			if (layoutFile.exists()) {

				String lines;
				FileInputStream stream = new FileInputStream(layoutFile);
				try {
					FileChannel fc = stream.getChannel();
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
					/* Instead of using default, pass in a decoder. */
					lines = Charset.defaultCharset().decode(bb).toString();
				}
				finally {
					stream.close();
				}
				final JSONObject jsonObject = new JSONObject(lines);
				final JSONArray template = jsonObject.getJSONArray("template");
				for(int i=0; i<template.length(); i++) {
					JSONObject jsonObj = template.getJSONObject(i);
					int templateId = jsonObj.getInt("templateId");
					String templateName = jsonObj.getString("templateName");
					int templateHeight = jsonObj.getInt("height");
					int templateWidth = jsonObj.getInt("width");
					List<Layout> layoutList = new ArrayList<>();
					JSONArray layoutJA = jsonObj.getJSONArray("layouts");
					for (int j=0; j<layoutJA.length(); j++) {
						final JSONObject layoutJO = layoutJA.getJSONObject(j);
						String mapping;
						if (layoutJO.has("mapping")) {
							mapping = layoutJO.getString("mapping");
						} else {
							mapping = "image";
						}
						int layoutHeight = layoutJO.getInt("height");
						int layoutWidth = layoutJO.getInt("width");
						int layoutX = layoutJO.getInt("x");
						int layoutY = layoutJO.getInt("y");
						String layoutType = layoutJO.getString("type");
						Layout layout = new Layout(layoutX, layoutY, layoutWidth, layoutHeight, mapping);
						if (layoutType.matches("text")) {
							layout.setTypeAsText(layoutJO.getInt("fontSize"), layoutJO.optInt("lines", 1));
						} else if (layoutType.matches("image")) {
							layout.setTypeAsImage();
						}
						layoutList.add(layout);
					}
					Template templateItem = new Template(templateId, templateName, templateHeight, templateWidth, layoutList);
					templateList.add(templateItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search by id, returning null when none matches. setTemplateList must have run,
	 * because templateList is read directly.
	 */
	public static Template getTemplate(int templateId) {
		for (Template template : templateList) {
			if (template.getTemplateId() == templateId) return template;
		}
		return null;
	}

	/**
	 * The name is used as a regular expression over the whole template name, and the first
	 * matching template is built.
	 */
	public static View getViewFromTemplate(Context context, String templateName) {
		for (Template template : templateList) {
			if (template.getTemplateName().matches(templateName)){
				return getViewFromTemplate(context, template);
			}
		}
		return null;
	}

	public static View getViewFromTemplate(Context context, int templateId) {
		for (Template template : templateList) {
			if (template.getTemplateId() == templateId){
				return getViewFromTemplate(context, template);
			}
		}
		return null;
	}

	/**
	 * Each child view's id is its index in the layout list, so callers can find view i by id i.
	 * Only text and image layouts create views.
	 */
	public static View getViewFromTemplate(Context context, Template template) {
		List<Layout> layoutList = template.getLayoutList();
		RelativeLayout childLayout = new RelativeLayout(context);
		for (int i=0; i<layoutList.size(); i++) {
			Layout layout = layoutList.get(i);
			// Each box is scaled from the design size in flowSettings to the real screen and
			// floored. On a 1080-wide design and a 1920-pixel screen, width 300 becomes 300 × 1920
			// / 1080 = 533.3, which floors to 533.
			int width = (int) Math.floor(layout.getWidth() * adjustWidthRatio(context));
			int height = (int) Math.floor(layout.getHeight() * adjustHeightRatio(context));
			int x = (int) Math.floor(layout.getX() * adjustWidthRatio(context));
			int y = (int) Math.floor(layout.getY() * adjustHeightRatio(context)) ;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			layoutParams.leftMargin = x;
			layoutParams.topMargin = y;
			switch (layout.getType()) {
				case Layout.TYPE_TEXT:
					TextView textView = new TextView(context);
					textView.setId(i);
					// The font size is scaled by the height ratio, floored, then converted from
					// pixels to sp, because setTextSize takes sp.
					textView.setTextSize(ShoppingCartHelper.pixelsToSp(context, (float) Math.floor(layout.getFontSize() * adjustHeightRatio(context))));
					textView.setLines(layout.getLines());
					childLayout.addView(textView, layoutParams);
					break;
				case Layout.TYPE_IMAGE:
					ImageView imageView = new ImageView(context);
					imageView.setId(i);
					childLayout.addView(imageView, layoutParams);
					break;
			}
		}
		return  childLayout;
	}

	/**
	 * Returns the ratio of the real display width, as reported by getRealSize, to the design width
	 * in flowSettings. The field is read directly, so setIndexList must have set it.
	 */
	public static double adjustWidthRatio(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
		double templateWidth = flowSettings.getWidth();

		Point realSize = new Point();
		display.getRealSize(realSize);

		return realSize.x / (double)flowSettings.getWidth();
	}

	/**
	 * Returns the ratio of the real display height to the design height in flowSettings.
	 */
	public static double adjustHeightRatio(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
		double templateHeight = flowSettings.getHeight();

		Point realSize = new Point();
		display.getRealSize(realSize);
		return  realSize.y / (double)flowSettings.getHeight();
	}

	/**
	 * Computes the height ratio for a 16:9 area derived from the screen width. Integer division
	 * happens first, so width 1000 gives 1000 / 16 = 62, times 9 = 558 rather than 562.5, while
	 * width 1920 gives exactly 1080.
	 */
	public static double adjustHeightRatioPreorder(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
		double templateHeight = flowSettings.getHeight();

		Point realSize = new Point();
		display.getRealSize(realSize);
		return (realSize.x / 16 * 9 ) / (double)flowSettings.getHeight();
	}

	/**
	 * Returns px divided by scaledDensity, e.g. 40 at scaledDensity 2.0 gives 20.
	 */
	public static float pixelsToSp(Context context, float px) {
		float n = context.getResources().getDisplayMetrics().scaledDensity;
		return px / n;
	}

	/**
	 * Loads buffet add-on rules: the add-on category codes, and for each combo code the list of
	 * add-on codes. The three collections are replaced before reading, so a missing or failing
	 * file leaves them empty or partly filled. A repeated combo code appears twice in comboKeys,
	 * while the map keeps its last list.
	 */
	public static void setBuffetAddon() {
		buffetCategories = new ArrayList<>();
		comboKeys = new ArrayList<>();
		comboAddons = new HashMap<>();

		try {
			File menuFile = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.BUFFET_ADDON_FILE_NAME);
			if (menuFile.exists()) {
				String lines;
				FileInputStream stream = new FileInputStream(menuFile);
				try {
					FileChannel fc = stream.getChannel();
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
					/* Instead of using default, pass in a decoder. */
					lines = Charset.defaultCharset().decode(bb).toString();
				}
				finally {
					stream.close();
				}
				final JSONObject jsonObject = new JSONObject(lines);
				final JSONArray buffetCategories_array = jsonObject.getJSONArray("addOnCategories");
				for (int i=0; i<buffetCategories_array.length(); i++) {
					String category = buffetCategories_array.getString(i);
					buffetCategories.add(category);
				}
				final JSONArray comboAddOns_array = jsonObject.getJSONArray("comboAddOns");
				for (int i=0; i<comboAddOns_array.length(); i++) {
					final JSONObject combo = comboAddOns_array.getJSONObject(i);
					String key = combo.getString("code");
					List<String> itemList = new ArrayList<>();
					final JSONArray items = combo.getJSONArray("addOns");
					for (int j=0; j<items.length(); j++) {
						itemList.add(items.getString(j));
					}
					comboKeys.add(key);
					comboAddons.put(key, itemList);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Loads the moumouclub JSON menu. items, addons, soupBases and modifier are all required, and
	 * if any is missing nothing is added after the clears. Items become catalog entries plus a
	 * Combo of their addon codes. Addons and soup bases become catalog entries with fixed category
	 * ids, soup codes also go into soupList, and one modifier is added under a fixed group code.
	 */
	public static void setMMCMenu() {
		catalog = getCatalog();
		catalog.clear();
		soupList = getSoupList();
		soupList.clear();
		comboList = getComboList();
		comboList.clear();
		modifierList = getModifier();
		modifierList.clear();

		try {
			File menuFile = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.MENU_FILE_NAME);
			if (menuFile.exists()) {
				String lines;
				FileInputStream stream = new FileInputStream(menuFile);
				try {
					FileChannel fc = stream.getChannel();
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
					/* Instead of using default, pass in a decoder. */
					lines = Charset.defaultCharset().decode(bb).toString();
				}
				finally {
					stream.close();
				}

				final JSONObject jsonObject = new JSONObject(lines);
				final JSONArray menuItems = jsonObject.getJSONArray("items");
				final JSONArray addons = jsonObject.getJSONArray("addons");
				final JSONArray soup = jsonObject.getJSONArray("soupBases");
				final JSONObject modifier = jsonObject.getJSONObject("modifier");

				for(int i=0; i<menuItems.length(); i++){
					JSONObject itemObj = menuItems.getJSONObject(i);
					// A missing name throws outside the inner try, which ends the whole load
					// rather than skipping one entry.
					final JSONObject itemNameObj = itemObj.getJSONObject("name");
					try {
						String code = itemObj.getString("code");
						String remoteImageUrl = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/" + itemObj.getString("code") + ".png"; // picture in apk server
						File image = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + itemObj.getString("code") + ".png"); // picture in tablet
						// Every menu item here is created with price 0 and a fixed category id.
						Item item = new Item(code, "I", itemNameObj.getString("001"), itemNameObj.getString("002")
								, itemNameObj.has("003") ? itemNameObj.getString("003") : "", 0, "001"
								, Uri.fromFile(image).toString()
								, Uri.fromFile(image).toString()
								, Uri.fromFile(image).toString()
								, remoteImageUrl, DEFAULT_MAX_QTY_PER_ORDER, "", true, "");

						catalog.add(item);

						final JSONArray addonCodes = itemObj.getJSONArray("addon");
						ArrayList<String> addonList = new ArrayList<>();
						for (int j=0; j<addonCodes.length(); j++) {
							addonList.add(addonCodes.getString(j));
						}
						final Combo combo = new Combo(code, addonList);
						comboList.add(combo);

					} catch (Exception e){
						e.printStackTrace();
					}
				}

				for (int j=0; j<addons.length(); j++) {
					final JSONObject addonObj = addons.getJSONObject(j);
					final JSONObject addonNameObj = addonObj.getJSONObject("name");
					try {
						String remoteImageUrl = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/" + addonObj.getString("code") + ".png"; // picture in apk server
						File image = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + addonObj.getString("code") + ".png"); // picture in tablet
						Item item = new Item(addonObj.getString("code"), "I", addonNameObj.getString("001"), addonNameObj.getString("002")
								, addonNameObj.has("003") ? addonNameObj.getString("003") : ""
								, 0, "900", Uri.fromFile(image).toString()
								, Uri.fromFile(image).toString()
								, Uri.fromFile(image).toString()
								, remoteImageUrl, DEFAULT_MAX_QTY_PER_ORDER, "", true, "");
						catalog.add(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				for (int k=0; k<soup.length(); k++){
					final JSONObject soupObj = soup.getJSONObject(k);
					final JSONObject soupNameObj = soupObj.getJSONObject("name");
					try {
						String code = soupObj.getString("code");
						soupList.add(code);
						String remoteImageUrl = GoMenuConfig.REMOTE_IMAGE_FOLDER + "/" + soupObj.getString("code") + ".png"; // picture in apk server
						File image = new File(GoMenuConfig.LOCAL_IMAGES_DIR + File.separator + soupObj.getString("code") + ".png"); // picture in tablet
						Item item = new Item(code, "I", soupNameObj.getString("001"), soupNameObj.getString("002")
								, soupNameObj.has("003") ? soupNameObj.getString("003") : ""
								, soupObj.has("multiSoup") ? 1 : 0, "007", Uri.fromFile(image).toString()
								, Uri.fromFile(image).toString()
								, Uri.fromFile(image).toString()
								, remoteImageUrl, DEFAULT_MAX_QTY_PER_ORDER, "", true, "");
						catalog.add(item);
					} catch (Exception e){
						e.printStackTrace();
					}
				}

				final JSONObject modifierNameObj = modifier.getJSONObject("name");
				final String nameTM = modifierNameObj.optString("001");
				final String nameEM = modifierNameObj.optString("002");
				final String  nameJM = modifierNameObj.optString("003");

				Modifier modifier_spicy = new Modifier(nameTM, nameEM, nameJM, modifier.optString("code"), "M", "MT7001", true);
				modifierList.add(modifier_spicy);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<String> getBuffetCategories() {
		if (buffetCategories == null) {
			buffetCategories = new ArrayList<>();
		}
		return buffetCategories;
	}

	public static HashMap<String, List<String>> getComboAddons() {
		if (comboAddons == null) {
			comboAddons = new HashMap<>();
		}
		return comboAddons;
	}

	public static List<String> getSoupList() {
		if (soupList == null) {
			soupList = new Vector<>();
		}
		return soupList;
	}

	public static List<Combo> getComboList() {
		if (comboList == null) {
			comboList = new Vector<>();
		}
		return comboList;
	}

	/**
	 * Applies a stock array of code and qty objects to the current page's items and reports
	 * whether any qty changed. A qty of 0 is treated like -1. Items absent from the array are
	 * reset to 0 with both flags cleared. Entries whose code is the text "null" are skipped, and a
	 * current page must be set. For example, [{A, 0}] stores -1 on A, marks it out of stock and
	 * returns true.
	 */
	public static boolean refreshPageListItemQty(JSONArray outofStockJsonArray) {
		boolean dataChange = false;
		List<Item> tempItemList = getCurrentPage().getItemsOnPage();

		for (Item item : tempItemList) {
			boolean exist = false;
			for (int i = 0; i < outofStockJsonArray.length(); i++) {
				try {
					JSONObject jsonroot = outofStockJsonArray.getJSONObject(i);
					String codetag = jsonroot.getString("code");
					if (codetag == null || codetag.matches("null")){
						continue;
					}
					int qty = jsonroot.getInt("qty");
					// -1 = out of stock, -3 = preparing
					if (qty == 0) {
						qty = -1;
					}
					// Every matching entry is applied in array order, so with duplicate codes the
					// last one sets the final qty. A positive qty is stored but leaves both flags
					// as they were.
					if (item.getCode().matches(codetag)) {
						exist = true;
						if (item.getQty() != qty) {
							dataChange = true;
							item.setQty(qty);
							dataChange = true;
						}
						if (qty == -1) {
							item.setOutOfStock(true);
							item.setPreparing(false);
						}else if (qty == -3) {
							item.setOutOfStock(false);
							item.setPreparing(true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!exist) {
				// Resetting counts as a change only when the item had a non-zero qty.
				if (item.getQty() != 0) {
					dataChange = true;
				}
				item.setQty(0);
				item.setOutOfStock(false);
				item.setPreparing(false);
			}
		}

		return dataChange;
	}

	/**
	 * Applies the same rules as refreshPageListItemQty to the whole catalog.
	 */
	public static boolean refreshAllItemItemQty(JSONArray outofStockJsonArray) {
		boolean dataChange = false;
		List<Item> allItemList = getCatalog();

		for (Item item : allItemList) {
			boolean exist = false;
			for (int i = 0; i < outofStockJsonArray.length(); i++) {
				try {
					JSONObject jsonroot = outofStockJsonArray.getJSONObject(i);
					String codetag = jsonroot.getString("code");
					if (codetag == null || codetag.matches("null")){
						continue;
					}
					int qty = jsonroot.getInt("qty");
					// -1 = out of stock, -3 = preparing
					if (qty == 0) {
						qty = -1;
					}
					if (item.getCode().matches(codetag)) {
						exist = true;
						if (item.getQty() != qty) {
							dataChange = true;
							item.setQty(qty);
							dataChange = true;
						}
						if (qty == -1) {
							item.setOutOfStock(true);
							item.setPreparing(false);
						}else if (qty == -3) {
							item.setOutOfStock(false);
							item.setPreparing(true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!exist) {
				if (item.getQty() != 0) {
					dataChange = true;
				}
				item.setQty(0);
				item.setOutOfStock(false);
				item.setPreparing(false);
			}
		}

		return dataChange;
	}

	public static Page getCurrentPage() {
		return currentPage;
	}

	public static void setCurrentPage(Page page) {
		currentPage = page;
	}

	/**
	 * Rebuilds stock flags from the two comma lists. Each catalog item is first marked not out of
	 * stock. A listed qty of 0 or -1 then marks it out of stock, and a positive qty calls
	 * setInStock. A missing or non-numeric qty counts as -1, so "A,B" with "3" leaves B out of
	 * stock. Other negative values change nothing.
	 */
	public static void updateItemStock() {
		catalog = getCatalog();
		for (Item item : catalog) {
			item.setOutOfStock(false);
		}
		String[] itemList = OutofStockList.split(",");
		String[] qtyList = OutofStockQtyList.split(",");

		HashMap<String, Integer> stockList = new HashMap<>();
		for (int i=0; i<itemList.length; i++) {
			String code = itemList[i];
			// An empty OutofStockList splits into one empty code, which is skipped here.
			if (!code.isEmpty()) {
				int qty = -1;
				try {
					qty = Integer.parseInt(qtyList[i]);
				} catch (Exception e) {/*do nothing*/}
				stockList.put(code, qty);
			}
		}

		for (Item item : catalog) {
			if (stockList.containsKey(item.getCode())) {
				int qty = stockList.get(item.getCode());
				if (qty == 0 || qty == -1) {
					item.setOutOfStock(true);
				} else if (qty > 0) {
					item.setInStock(qty);
				}
			}
			// Option items inside each catalog item are checked against the same stock map.
			for (Option option : item.getOptionList()) {
				for (Item subItem : option.getOptionItemList()) {
					if (stockList.containsKey(subItem.getCode())) {
						int qty = stockList.get(subItem.getCode());
						if (qty == 0 || qty == -1) {
							subItem.setOutOfStock(true);
						} else if (qty > 0) {
							subItem.setInStock(qty);
						}
					}
				}
			}
		}

		// Cart items are checked too, but only those that have options.
		for (Item item : getCartList()) {
			if (item.getOptionList().size() > 0 && stockList.containsKey(item.getCode())) {
				int qty = stockList.get(item.getCode());
				if (qty == 0 || qty == -1) {
					item.setOutOfStock(true);
				} else if (qty > 0) {
					item.setInStock(qty);
				}
			}
		}
	}

	/**
	 * Applies per-order caps from two comma lists of CODE:qty pairs in the goMenuConfig
	 * preferences. A category cap is set on each item whose category prefix before the first
	 * underscore equals the upper-cased code, so "a01:3" caps items in A01_2 at 3. Item caps then
	 * only lower an item's cap. The category list has no empty check, so each of its entries needs
	 * a colon.
	 */
	public static void updateMaxQtyPerOrder(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		String[] category_MaxQtyPerOrder_filter = sharedPreferences.getString(GoMenuConfig.PREF_MAX_QTY_PER_ORDER_FILTER
				, GoMenuConfig.DEF_MAX_QTY_PER_ORDER_FILTER).split(",");
		for(String categorystr : category_MaxQtyPerOrder_filter){
			String category = categorystr.split(":")[0].toUpperCase(Locale.getDefault());
			String maxqty =  categorystr.split(":")[1];
			for(Item item : getCatalog()){
				if(item.getCategory().split("_")[0].equals(category)){
					item.setMaxQtyPerOrder(Integer.parseInt(maxqty));
				}
			}
		}
		String[] item_MaxQtyPerOrder_filter = sharedPreferences.getString(GoMenuConfig.PREF_MAX_QTY_PER_ORDER_ITEM_FILTER
				, GoMenuConfig.DEF_MAX_QTY_PER_ORDER_ITEM_FILTER).split(",");
		// An empty item setting splits into a single empty string and is skipped.
		if(!item_MaxQtyPerOrder_filter[0].matches("")){
			for(String categorystr : item_MaxQtyPerOrder_filter){
				String code = categorystr.split(":")[0].toUpperCase(Locale.getDefault());
				String maxqty =  categorystr.split(":")[1];
				for(Item item : getCatalog()){
					if(item.getCode().equals(code)){
						if(Integer.parseInt(maxqty) < item.getMaxQtyPerOrder()){
							item.setMaxQtyPerOrder(Integer.parseInt(maxqty));
						}
					}
				}

			}
		}
	}

	/**
	 * Adds, updates or removes a cart entry. A new entry is made only when qty is above 0, and
	 * wait-limit items also go into waitLimitMap. For an item not yet in the cart, its sub items'
	 * qty is set to 1 whatever qty is. For an existing entry, qty is passed to the entry, and a
	 * resulting quantity of 0 or less removes the item from both maps.
	 */
	public static void setQuantity(Item item, int qty) {
		ShoppingCartEntry entry = cartMap.get(item);
		if (entry == null) {
			if (qty > 0) {
				entry = new ShoppingCartEntry(item, qty);
				cartMap.put(item, entry);
				if (item.getWaitLimit()) {
					waitLimitMap.put(item, entry);
				}
			}
			if (item.getSubItemList().size() > 0) {
				for (Item subItem : item.getSubItemList()) {
					subItem.setQty(1);
				}
			}
		} else {
			int newQty = entry.setQuantity(qty);
			if (newQty <= 0) {
				removeItem(item);
			}
		}
	}

	/**
	 * Replaces the cart item that shares item's index. The first such item is set to -99, which
	 * removes it once its entry reports 0 or less; item is then set to qty.
	 */
	public static void setQuantityWithIndex(Item item, int qty) {
		List<Item> currentCartList = getCartList();
		for (int i=0; i<currentCartList.size(); i++) {
			Item currentItem = currentCartList.get(i);
			if(currentItem.getIndex() == item.getIndex()) {
				setQuantity(currentItem, -99);
				break;
			}
		}
		setQuantity(item, qty);
	}

	/**
	 * Drops every cart item whose parent index equals index. It iterates the copy from
	 * getCartList, so removals do not disturb the loop.
	 */
	public static void clearItemsWithIndex(int index) {
		List<Item> currentCartList = getCartList();
		for (int i=0; i<currentCartList.size(); i++) {
			Item item = currentCartList.get(i);
			if(item.getParentIndex() == index) {
				setQuantity(item, -99);
			}
		}
	}

	/**
	 * Swaps item for combo in the cart, keeping item's qty. The combo is also tracked in
	 * waitLimitMap when it is wait-limit.
	 */
	public static void updateCombo(Item item, Item combo) {
		removeItem(item);
		ShoppingCartEntry entry = new ShoppingCartEntry(combo, item.getQty());
		cartMap.put(combo, entry);
		if (combo.getWaitLimit()) {
			waitLimitMap.put(combo, entry);
		}
	}

	/**
	 * Sums Item.getQty over all cart items with the same code, so separate cart entries sharing a
	 * code each add their qty.
	 */
	public static int getItemQuantity(Item item) {
		int qty = 0;
		for (Item current : cartMap.keySet()) {
			if (current.getCode().equals(item.getCode())) {
				qty += current.getQty();
			}
		}
		return qty;
	}

	/**
	 * Totals getQty over cart items; it is not a count of entries.
	 */
	public static int getCartQuantity() {
		int qty = 0;
		for (Item item : cartMap.keySet()) {
			qty += item.getQty();
		}
		return qty;
	}

	/**
	 * Sums getQty over the wait-limit entries only.
	 */
	public static int getWaitLimitQuantity() {
		int qty = 0;

		for (Item item : waitLimitMap.keySet()) {
			qty += item.getQty();
		}
		return qty;
	}

	/**
	 * Removing from both maps keeps waitLimitMap a subset of cartMap.
	 */
	public static void removeItem(Item item) {
		cartMap.remove(item);
		waitLimitMap.remove(item);
		clearModifier(item);
	}

	/**
	 * Resets qty and modifiers on every catalog item and empties both maps. The catalog must
	 * already be loaded.
	 */
	public static void clear() {
		for (Item item : catalog) {
			item.setQty(0);
			clearModifier(item);
		}
		cartMap.clear();
		waitLimitMap.clear();
	}

	/**
	 * Clears the item's own modifiers and those of every option item under it.
	 */
	public static void clearModifier(Item item) {
		item.getModifierList().clear();
		for (Option option : item.getOptionList()) {
			for (Item subItem : option.getOptionItemList()) {
				subItem.getModifierList().clear();
			}
		}
	}

	/**
	 * Returns a copy of the cart keys in HashMap order, so callers can remove items while
	 * iterating over it.
	 */
	public static List<Item> getCartList() {
		List<Item> cartList = new Vector<>(cartMap.keySet().size());
		for (Item item : cartMap.keySet()) {
			cartList.add(item);
		}
		return cartList;
	}

	public static List<Item> getOrderList() {
		if (orderList == null) {
			orderList = new Vector<>();
		}
		return orderList;
	}

	/**
	 * Returns the first order. The order list must hold at least one order, because get(0) on an
	 * empty list throws.
	 */
	public static Order getOrder() {
		if (order == null) {
			order = new Vector<>();
		}
		return order.get(0);
	}

	/**
	 * Sums qty × unit price for each cart item, plus cart qty × option item qty × option item
	 * price for each option item. A cart item of qty 2 at 50 with one option item of qty 1 at 10
	 * gives 2 × 50 + 2 × 1 × 10 = 120.
	 */
	public static int getCartTotal() {
		int total = 0;
		for (int i=0; i<getCartList().size(); i++) {
			total += getCartList().get(i).getQty() * getCartList().get(i).getUnitPrice();
			if (getCartList().get(i).getOptionList().size() > 0) {

				for (int j=0; j<getCartList().get(i).getOptionList().size(); j++) {
					Option option = getCartList().get(i).getOptionList().get(j);
					for (int k=0; k<option.getOptionItemList().size(); k++) {
						total += getCartList().get(i).getQty()*option.getOptionItemList().get(k).getQty() * option.getOptionItemList().get(k).getUnitPrice();

					}
				}
			}
		}
		return total;
	}

	/**
	 * Applies the same formula as getCartTotal to the order list.
	 */
	public static int getOrderTotal() {
		int total = 0;
		for (int i=0; i<getOrderList().size(); i++) {
			total += getOrderList().get(i).getQty() * getOrderList().get(i).getUnitPrice();
			if (getOrderList().get(i).getOptionList().size() > 0) {

				for (int j=0; j<getOrderList().get(i).getOptionList().size(); j++) {
					Option option = getOrderList().get(i).getOptionList().get(j);
					for (int k=0; k<option.getOptionItemList().size(); k++) {
						total += getOrderList().get(i).getQty()*option.getOptionItemList().get(k).getQty() * option.getOptionItemList().get(k).getUnitPrice();

					}
				}
			}
		}
		return total;
	}

	public static boolean checkCategoryAvailable(long milliseconds, String mkt, Category category) {
		return checkCategoryAvailable(milliseconds, mkt, category, false);
	}

	/**
	 * Applies mkt rules of the form CATEGORY:ITEM, separated by commas. When a category's id
	 * prefix before the first underscore matches a rule's category, ignoring case, the category is
	 * available only if the rule's item is in the order list: mkt "b1:x9" makes B1_2 available
	 * once X9 is ordered. A category named by a rule, or any category when isOrderCategory is
	 * true, gets that result. Other categories fall back to the time check, and an empty mkt has
	 * no rules.
	 */
	public static boolean checkCategoryAvailable(long milliseconds, String mkt, Category category, boolean isOrderCategory){

		boolean available = false;

		String[] mktItem = mkt.split(",");

		boolean itemSpecifiedInMKT = false;

		if(!mktItem[0].matches("")){

			for(String marktItem : mktItem){

				String specifyCategory = marktItem.split(":")[0].toUpperCase(Locale.getDefault());
				String specifyItem = marktItem.split(":")[1].toUpperCase(Locale.getDefault());

				if(category.id.split("_")[0].toUpperCase(Locale.getDefault()).equals(specifyCategory)) {

					itemSpecifiedInMKT = true;

					// Once one rule for this category is satisfied, later rules cannot turn it
					// off.
					if(!available){

						boolean itemInOrderlist = false;

						for(Item item : getOrderList()){

							if (item.getCode().toUpperCase(Locale.getDefault()).equals(specifyItem)){
								itemInOrderlist = true;
								break;
							}
						}

						if(itemInOrderlist){
							available = true;
						}else{
							available = false;
						}
					}
				}
			}
		}

		if(itemSpecifiedInMKT || isOrderCategory)
			return available;
		else
			return checkCategoryAvailable(milliseconds, category);
	}

	/**
	 * A category is available when any catalog item whose category matches the category id, as a
	 * whole-string regular expression, is available at that time.
	 */
	public static boolean checkCategoryAvailable(long milliseconds, Category category) {
		catalog = getCatalog();
		// Calendar for current date
		Calendar c	= Calendar.getInstance();
		c.setTimeInMillis(milliseconds);

		for (Item item : catalog) {
			if (item.getCategory().matches(category.id) && (checkItemAvailable(milliseconds, item))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hidden items are never available. Each non-empty time string is split at the first "-" into
	 * a start and an end, and TimePreference supplies the hour and minute of each. The start is
	 * moved back one second so a time exactly at the start minute passes the strict after test,
	 * while the end stays exclusive: from 11:00 to 14:30, 11:00:00 is available and 14:30:00 is
	 * not. The window is built on the current day. With no non-empty window, the item is
	 * unavailable.
	 */
	public static boolean checkItemAvailable(long milliseconds, Item item) {
		if (!item.getShow()) {
			return false;
		}
		// Calendar for current date
		Calendar c	= Calendar.getInstance();
		c.setTimeInMillis(milliseconds);

		for (int i=0; i<item.getAvailableTime().length; i++) {

			String myTimeString = item.getAvailableTime()[i];
			if (TextUtils.isEmpty(myTimeString)){
				continue;
			}

			String fromTimeStr = myTimeString.substring(0, myTimeString.indexOf("-"));
			String toTimeStr = myTimeString.substring(myTimeString.indexOf("-")+1, myTimeString.length());

			Calendar fromTime = Calendar.getInstance(); // Setting today with certain time.
			fromTime.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(fromTimeStr));
			fromTime.set(Calendar.MINUTE, TimePreference.getMinute(fromTimeStr));
			fromTime.set(Calendar.SECOND, 0);
			fromTime.add(Calendar.SECOND, -1);

			Calendar toTime = Calendar.getInstance(); // Setting today with certain time.
			toTime.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(toTimeStr));
			toTime.set(Calendar.MINUTE, TimePreference.getMinute(toTimeStr));
			toTime.set(Calendar.SECOND, 0);

			if (c.after(fromTime) && c.before(toTime)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Removes each cart item that is not available at that time and returns their descriptions,
	 * each preceded by a newline. An empty builder means nothing was removed.
	 */
	public static StringBuilder checkCartItemAvailable(long milliseconds) {

		StringBuilder itemAvailable = new StringBuilder();

		for (Item item : getCartList()) {
			if (!checkItemAvailable(milliseconds, item)) {
				removeItem(item);
				itemAvailable.append("\n");
				itemAvailable.append(item.getDesc());
			}
		}

		return itemAvailable;
	}

	/**
	 * When the cut-order lock preference is on, marks all categories unavailable and empties the
	 * cart; otherwise nothing changes.
	 */
	public static void lockItems(Context context) {

		// Get share preference data
		final SharedPreferences sharedPref = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		final boolean lockMenu		=	sharedPref.getBoolean(GoMenuConfig.PREF_CUT_ORDER_LOCK,
				GoMenuConfig.DEF_CUT_ORDER_LOCK);

		if(lockMenu){

			categoryList = getCategory();

			for (Category category : categoryList) {
				category.available = false;
			}

			clear();
		}
	}

	/**
	 * Returns true when a category whose id prefix matches a rule in mkt has that rule's item in
	 * the order list. Rules that name no existing category never count. While categoryList is
	 * non-empty, every rule must contain a colon.
	 */
	public static boolean isBuffet(String mkt){

		boolean isInBuffet = false;

		String[] mktItem = mkt.split(",");

		for (int i = 0; i < categoryList.size(); i++) {

			Category category = categoryList.get(i);

			for(String marktItem : mktItem){

				String specifyCategory = marktItem.split(":")[0].toUpperCase(Locale.getDefault());
				String specifyItem = marktItem.split(":")[1].toUpperCase(Locale.getDefault());

				if(category.id.split("_")[0].toUpperCase(Locale.getDefault()).equals(specifyCategory)) {

					boolean itemInOrderlist = false;

					for(Item item : getOrderList()){

						if (item.getCode().toUpperCase(Locale.getDefault()).equals(specifyItem)){
							itemInOrderlist = true;
							break;
						}
					}

					if(itemInOrderlist){
						isInBuffet = true;
					}
				}
			}
		}

		return isInBuffet;
	}

	/**
	 * Returns true only when getCurrentIndex throws, such as on a time string too short to read.
	 * An empty index list gives false.
	 */
	public static boolean isLayoutFlowEmpty(){
		try {
			getCurrentIndex();
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public static ArrayList<DownloadTask> getDownloadImageList() {
		if (downloadImageList == null) {
			downloadImageList = new ArrayList<>();
		}
		return downloadImageList;
	}

	/**
	 * Starts a new list rather than clearing, so a list returned earlier by getDownloadImageList
	 * is left as it was.
	 */
	public static void resetDownloadImageList() {
		downloadImageList = new ArrayList<>();
	}

	/**
	 * Adds the adverts to the current list. setupMenu resets the list first, so they lead it.
	 */
	public static void addAdvertsToDownloadImageList(Context context) {
		ArrayList<DownloadTask> pathList = UpdateMenu.getPathForAdverts(context);
		if (pathList != null) {
			downloadImageList.addAll(pathList);
		}
	}

	/**
	 * Queues one task, since the empty EN and JP paths are skipped.
	 */
	private static void addToDownloadImageList(Context context, String imagePath) {
		addToDownloadImageList(context, imagePath, "", "");
	}

	/**
	 * Each path is appended to the server URL as is, with no separator added. The TC task is
	 * always queued. EN and JP are queued when non-empty and not matching TC, where the EN or JP
	 * path is used as a regular expression. TC "a.png", EN "a.png" and JP "b.png" give two tasks.
	 */
	private static void addToDownloadImageList(Context context, String imagePathTC, String imagePathEN, String imagePathJP) {
		final SharedPreferences sharedPref = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		final String imageServer = sharedPref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL,
				GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
		String finalURL = imageServer + imagePathTC;
		DownloadTask downloader = new DownloadTask(finalURL, GoMenuConfig.LOCAL_IMAGES_FOLDER);
		downloadImageList.add(downloader);
		if (!imagePathTC.matches(imagePathEN) && !imagePathEN.isEmpty()) {
			String finalURL_EN = imageServer + imagePathEN;
			DownloadTask downloader_EN = new DownloadTask(finalURL_EN, GoMenuConfig.LOCAL_IMAGES_FOLDER);
			downloadImageList.add(downloader_EN);
		}
		if (!imagePathTC.matches(imagePathJP) && !imagePathJP.isEmpty()) {
			String finalURL_JP = imageServer + imagePathJP;
			DownloadTask downloader_JP = new DownloadTask(finalURL_JP, GoMenuConfig.LOCAL_IMAGES_FOLDER);
			downloadImageList.add(downloader_JP);
		}
	}

	public static void addDownloadBuffetMenuList(Context context) {

		String filepath = GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.LOCAL_SHOP_BUFFET_MENUS_FOLDER + "/shop/MMC-OC.json";

		File layoutFile = new File(filepath);

		String layoutFileStr = new Gson().toJson(layoutFile);
		Log.d("layoutFilelayoutFile", layoutFileStr);

		if (layoutFile.exists()) {

			String lines;

			FileInputStream stream = null;
			try {
				stream = new FileInputStream(layoutFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			JSONObject foodJSONObj;
			try
			{

				FileChannel fc = stream.getChannel();
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				/* Instead of using default, pass in a decoder. */
				lines = Charset.defaultCharset().decode(bb).toString();

				foodJSONObj = new JSONObject(lines);
				String foodJSONObjStr = new Gson().toJson(foodJSONObj);
				Log.d("foodJSONObj", foodJSONObjStr);

			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			finally {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A flow with its own keys passes when any active key matches one of them, with the flow key
	 * used as a regular expression. A flow without keys passes only while no key is active.
	 */
	public static boolean checkFilterKey(Flow flow) {
		Log.d(TAG, "checkFilterKey");
		ArrayList<String> filterKeys = flow.getFilterKey();
		if (filterKeys != null) {

			for (String activeKey:activeFilterKeys) {
				for (String flowKey : flow.getFilterKey()) {
					if (activeKey.matches(flowKey)) {
						return true;
					}
				}
			}

			return false;
		} else {

			return activeFilterKeys.size() > 0 ? false : true;
		}
	}

	/**
	 * Activates each filter key found on flows of the first active index's pages when an ordered
	 * item with a qty other than -1 has that code. filterKeyDisableOthers takes the disableOthers
	 * flag of the flow whose key was activated last. An active index must exist, because get(0) is
	 * called.
	 */
	public static void initBuffet() {
		filterKeyDisableOthers = false;
		activeFilterKeys = new ArrayList<>();

		for (Page page : ShoppingCartHelper.getCurrentIndex().get(0).getPageList()) {
			for (Flow flow : page.getFlow()) {
				if (flow.getFilterKey() != null) {
					for (String filterKey : flow.getFilterKey()) {
						for (Item item : orderList) {
							if (item.getQty() != -1 && item.getCode().matches(filterKey) && !activeFilterKeys.contains(filterKey)) {
								activeFilterKeys.add(filterKey);
								filterKeyDisableOthers = flow.isFilterKeyMatchDisableOthers();
							}
						}
					}
				}
			}
		}
		Log.d(TAG, "initBuffet finish");
	}

	/**
	 * With no active keys, items in buffet add-on categories are hidden and all others shown. With
	 * keys, an item passes when any active combo lists its code among its add-ons. Each active key
	 * must be a key of comboAddons, because its list is read without a null check.
	 */
	public static boolean checkGyujinFilterKey(Item item) {
		if (activeFilterKeys.size() > 0) {
			if (activeFilterKeys.size() > 1) {
				for (String group : activeFilterKeys) {
					if (comboAddons.get(group).contains(item.getCode())) {
						return true;
					}
				}
			} else {
				return comboAddons.get(activeFilterKeys.get(0)).contains(item.getCode());
			}
		} else {
			if (getBuffetCategories().contains(item.getCategory())) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Activates each combo code whose ordered quantities sum to more than 0. Two orders of combo C
	 * with qty 1 and 0 total 1 and activate C, while a single order of qty 0 does not. Keys come
	 * out in HashMap order, and comboKeys must already be loaded by setBuffetAddon.
	 */
	public static void initGyujinBuffet() {
		activeFilterKeys = new ArrayList<>();
		HashMap<String, ArrayList<Integer>> quantityMap = new HashMap<>();
		for (Item item : orderList) {
			if (comboKeys.contains(item.getCode())) {
				if (quantityMap.containsKey(item.getCode())) {
					quantityMap.get(item.getCode()).add(item.getQty());
				} else {
					ArrayList<Integer> quantityList = new ArrayList<>();
					quantityList.add(item.getQty());
					quantityMap.put(item.getCode(), quantityList);
				}
			}
		}
		for (String group : quantityMap.keySet()) {
			int totalQty = 0;
			for (int qty : quantityMap.get(group)) {
				totalQty += qty;
			}
			if (totalQty > 0) activeFilterKeys.add(group);
		}
	}

	public static boolean isFilterKeyDisableOthers() {
		return filterKeyDisableOthers;
	}

	public static ArrayList<String> getActiveFilterKeys() {
		return activeFilterKeys;
	}

	/**
	 * Drops tasks whose downloadingPath was already seen, keeping the first of each in the
	 * original order.
	 */
	public static void cleanUpDownloadList() {
		ArrayList<String> downloadingPathList = new ArrayList<>();
		ArrayList<DownloadTask> newDownloadList = new ArrayList<>();
		for (DownloadTask downloadTask : downloadImageList) {
			if (!downloadingPathList.contains(downloadTask.downloadingPath)) {
				downloadingPathList.add(downloadTask.downloadingPath);
				newDownloadList.add(downloadTask);
			}
		}
		downloadImageList = newDownloadList;
	}

	/**
	 * Returns the first catalog item whose code matches code, used as a regular expression, or
	 * null when none does.
	 */
	public static Item getItemByCode(String code) {
		for (Item item : catalog) {
			if (item.getCode().matches(code)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * For items in the given categories, sets available to whether their code is listed. Items in
	 * other categories are untouched.
	 */
	public static void setItemAvailabilityInCatagory(ArrayList<String> availableCodes, ArrayList<String> categories) {
		for (Item item : catalog) {
			if (categories.contains(item.getCategory())) {
				if (availableCodes.contains(item.getCode())) {
					item.setAvailable(true);
				} else {
					item.setAvailable(false);
				}
			}
		}
	}

	public static void setAppetiserHoldTableList(List<String> appetiserHoldTableList) {
		ShoppingCartHelper.appetiserHoldTableList = appetiserHoldTableList;
	}

	/**
	 * Returns true only when the cart holds both appetiser and non-appetiser items and the table
	 * number is in the hold list. The table number comes from the goMenuWSClient preferences,
	 * defaulting to "0". A null hold list gives false.
	 */
	public static boolean isDisplayAppetiserHoldDialog(Context context) {
		if (appetiserHoldTableList == null) {
			return false;
		}
		boolean hasAppetiser = false;
		boolean hasNonAppetiser = false;
		for (Item item : getCartList()) {
			if (item.getAppetiser()) {
				hasAppetiser = true;
			} else {
				hasNonAppetiser = true;
			}
			if (hasAppetiser && hasNonAppetiser) {
				break;
			}
		}
		if (hasAppetiser && hasNonAppetiser) {
			final SharedPreferences sharedPref = context.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
			final String tableNo = sharedPref.getString("tableNum", "0");
			return appetiserHoldTableList.contains(tableNo);
		} else {
			return false;
		}
	}


    /**
     * Builds the order document in one of two XML formats, chosen by the product flavour. In the
     * first, the member offer applies only with a non-empty member and a memberType listed in the
     * configured comma setting, and the member tag is always written empty.
     */
    public static String getOrderData(SharedPreferences sharedPref, Context context) throws Exception {

        if (BuildConfig.FLAVOR_product.matches("_backupItacho")) {
            boolean member = !sharedPref.getString("member" , "").isEmpty();
            String memberType = sharedPref.getString("memberType", "");
            //List the types of memberCard required to enjoy the offer
            String[] qualifyType = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE).getString(GoMenuConfig
                    .PREF_MEMBER_TYPE, GoMenuConfig.DEF_MEMBER_TYPE).split(",");

            boolean eligible = false;

			if (member) {
            for (String type : qualifyType) {
                if (memberType.equals(type)) {
                    eligible = true;
                }
            }
            }

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            List<Item> cart = getCartList();
            // getPointsoftModifier marks every modifier visible before the list is handed to each
            // item's writer.
            List<Modifier> modifierList = getPointsoftModifier();

            serializer.setOutput(writer);
            serializer.startDocument(null, true);

            serializer.startTag("", "order");
            serializer.startTag("", "version");
            serializer.text("1.0");
            serializer.endTag("", "version");

            serializer.startTag("", "header");
            serializer.startTag("", "tableNum");
            serializer.text(sharedPref.getString("tableNum",""));
            serializer.endTag("", "tableNum");

            serializer.startTag("", "member");
            serializer.text("");
            serializer.endTag("", "member");
            serializer.endTag("", "header");

            for (int i = 0; i < cart.size(); i++) {
                cart.get(i).writePointsoftXml(serializer, modifierList, eligible);
            }

			// itemCount is the number of cart entries, not the sum of their quantities.
			serializer.startTag("", "itemCount");
			serializer.text(Integer.toString(cart.size()));
			serializer.endTag("", "itemCount");
			serializer.endTag("", "order");
			serializer.endDocument();

			return writer.toString();
        } else {
            // The other format wraps each item's UCR element in Items, with no header or count.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            List<Item> cart = getCartList();
            serializer.setOutput(writer);
            serializer.startDocument(null, true);
            serializer.startTag("", "Items");
            for (int i = 0; i < cart.size(); i++) {
                cart.get(i).writeUCRXml(serializer);
            }

            serializer.endTag("", "Items");
            serializer.endDocument();
            return writer.toString();
        }

	}

	public static List<BuffetMenu> getBuffetMenuList() {
		if(buffetMenuList == null){
			buffetMenuList = new Vector<>();
		}
		return buffetMenuList;
	}

	/**
	 * Fills buffetMenuList from the menu configuration file by converting the org.json object to a
	 * Gson tree and then to MMCMenuConfig. A missing file leaves the list empty, and a parse
	 * failure is only printed.
	 */
	public static void setMenuConfig(Context context, boolean init) {
		buffetMenuList = getBuffetMenuList();
		buffetMenuList.clear();

		try {
			File menuFile = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.MENU_CONFIG_STORAGE_FILE_NAME);
			if (menuFile.exists()) {
				String lines;
				FileInputStream stream = new FileInputStream(menuFile);
				try {
					FileChannel fc = stream.getChannel();
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
					/* Instead of using default, pass in a decoder. */
					lines = Charset.defaultCharset().decode(bb).toString();
				}
				finally {
					stream.close();
				}
				final JSONObject jsonObject = new JSONObject(lines);
				JsonObject MMCMenuConfigObj = (JsonObject) new JsonParser().parse(jsonObject.toString());
				final MMCMenuConfig menuConfig = new Gson().fromJson(MMCMenuConfigObj, MMCMenuConfig.class);
				buffetMenuList.addAll(Arrays.asList(menuConfig.getShop().getMenu().getBuffetMenus()));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void organizeCatagory(Context context) {
	}
}
