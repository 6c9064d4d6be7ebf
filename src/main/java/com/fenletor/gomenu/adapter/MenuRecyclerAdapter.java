/*
 * Shows the dishes of one menu category as cards in a RecyclerView and lets guests change their
 * cart quantities from each card. Each bind sizes the card image to a 16:9 box taken from the
 * parent's height, loads the image from a local file or the download server, and fills in the
 * price and quantity. The add button runs, in order, the per-table limit, the buffet limit, the
 * per-order quantity limit and the amount-per-head limit, all read from SharedPreferences, before
 * it changes the cart. Items with options open ComboFragment instead of being added directly.
 * ShoppingCartHelper holds the cart state that every card and the badge views share.
 */
package com.fenletor.gomenu.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.gomenu.AlertBuilder;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.ResourcesHelper;
import com.fenletor.gomenu.core.Utils;
import com.fenletor.gomenu.fragment.AdvertFragment;
import com.fenletor.gomenu.fragment.ComboFragment;
import com.fenletor.gomenu.shoppingcart.Category;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MenuRecyclerAdapter extends RecyclerView.Adapter<MenuRecyclerAdapter.MenuItem> {
	private List<Item> mItemList;
	private LayoutInflater mInflater;
	private Resources mRes;
	private FragmentActivity mFragmentActivity;
	private long serverTimeInterval;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Category of the listed items: specialOffer picks the price label, available == false shows
	 * every card as sold out, and isCombo changes how the minus button removes items.
	 */
	Category c;
	static final String TAG = MenuRecyclerAdapter.class.getSimpleName();
	SharedPreferences defPref;
	/**
	 * Demo mode is read once, when the adapter is built, and stops the advert from being shown
	 * after an add.
	 */
	boolean demo;

	public MenuRecyclerAdapter(List<Item> itemList, Category c,
			FragmentActivity fragmentActivity, long serverTimeInterval) {
		mItemList = itemList;
		mInflater = fragmentActivity.getLayoutInflater();
		mRes = fragmentActivity.getResources();
		this.c = c;
		mFragmentActivity = fragmentActivity;
		this.serverTimeInterval = serverTimeInterval;
		defPref = PreferenceManager.getDefaultSharedPreferences(mFragmentActivity);
		demo = defPref.getBoolean(mFragmentActivity.getString(R.string.pref_demo), false);
	}

	/**
	 * onCreateViewHolder inflates menu_item_large for any type other than 0, so only position 0
	 * gets the large card.
	 */
	@Override
	public int getItemViewType(int position) {
		// the first item uses the large layout
		if (position == 0)
			return 1;
		else
			return 0;
	}

	@Override
	public MenuItem onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = null;
		MenuItem viewHolder = null;
		if (viewType == 0) {
			view = mInflater.inflate(R.layout.menu_item, parent, false);
			viewHolder = new MenuItem(view, parent);
		} else {
			view = mInflater.inflate(R.layout.menu_item_large, parent, false);
			viewHolder = new MenuItem(view, parent);
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final MenuItem holder, int position) {
		final Item curItem = mItemList.get(position);
		// The holder is recycled, so the sizes are reset from the parent size stored at creation
		// on every bind; subtracting again from the last bind's value would shrink the card each
		// time.
		holder.columnHeight = holder.finalHeight;
		holder.columnWidth = holder.finalWeight;

		// Small cards take half the parent height, so two rows fit where the large card fills the
		// full height.
		if (holder.getItemViewType() == 0) {
			holder.columnHeight /= 2;
		}

		// Takes the fixed text rows and a 10 px margin off the height to leave room for the image.
		// For example, parent height 1000 on a small card gives 500 - (60 + 40 + 50 + 10) = 340,
		// taking the dimens as 60, 40 and 50.
		holder.columnHeight -= (mRes
				.getDimensionPixelOffset(R.dimen.menu_item_price_min_height)
				+ mRes.getDimensionPixelOffset(R.dimen.menu_item_key_height)
				+ mRes.getDimensionPixelOffset(R.dimen.menu_item_name_min_height) + 10);
		// Width comes from the height alone, and the parent-width value assigned above is
		// overwritten. Continuing the example, 340 / 9 * 16 = 604.4, which becomes 604.
		holder.columnWidth = (int) (((float) holder.columnHeight / 9) * 16);

		// resize the item image views to a 16:9 box
		holder.itemImage.getLayoutParams().height = holder.columnHeight;
		holder.itemImage.getLayoutParams().width = holder.columnWidth;
		holder.itemOverlayImage.getLayoutParams().width = holder.columnWidth;
		holder.itemOverlayImage.getLayoutParams().height = holder.columnHeight;
		holder.itemOverlayName.getLayoutParams().width = holder.columnWidth;

		SharedPreferences sharedPref = mFragmentActivity.getSharedPreferences(
				"goMenuConfig", GoMenuConfig.PRIVATE_MODE);

		String serverDownloadURL = sharedPref.getString(
				GoMenuConfig.PREF_SERVER_DOWNLOAD_URL,
				GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
		// The per-language image paths are used only when imageExist is set. Chinese and any
		// language other than English or Japanese keep imageTC.
		if (curItem.imageExist) {
			String defaultLanguage = Locale.getDefault().getLanguage();

			String curPath = curItem.imageTC;

			if (defaultLanguage.equals(Locale.CHINESE.getLanguage())) {
				curPath = curItem.imageTC;
			} else if (defaultLanguage.equals(Locale.ENGLISH.getLanguage())) {
				curPath = curItem.imageEN;
			} else if (defaultLanguage.equals(Locale.JAPANESE.getLanguage())) {
				curPath = curItem.imageJP;
			}
			File f = new File(curPath.substring(
					curPath.indexOf("://") + "://".length(), curPath.length()));

			// The loader still gets the full URI with its scheme. Only when the file is absent
			// does it fall back to the server copy.
			if (f.exists()) {
				imageLoader.displayImage(curPath, holder.itemImage);
			} else {
				imageLoader.displayImage(serverDownloadURL + curItem.imageUrl,
						holder.itemImage);
			}

		} else {
			imageLoader.displayImage(serverDownloadURL + curItem.imageUrl,
					holder.itemImage);
		}

		holder.itemOverlayName.setText(curItem.getDesc());

		holder.itemQty.setText(String.valueOf(ShoppingCartHelper
				.getItemQuantity(curItem)));
		holder.itemUnitLabel.setText(ResourcesHelper.getStrings().get(
				"shopping_cart_qty_label"));

		// unitPrice is kept in hundredths of the currency unit, so 2550 displays as 25.50 in the
		// app's currency format.
		holder.itemPrice.setText(Utils.getCurrencyFormat().format(
				(double) curItem.unitPrice / 100));
		holder.itemPrice.setTextColor(Color.RED);
		holder.itemPriceLabel.setTextColor(Color.RED);
		if (c.specialOffer)
			holder.itemPriceLabel.setText(ResourcesHelper.getStrings().get(
					"shopping_cart_special_offer_price"));
		else
			holder.itemPriceLabel.setText(ResourcesHelper.getStrings().get(
					"shopping_cart_price"));

		// Listeners set by an earlier bind of this recycled holder are not removed here. Clearing
		// the clickable flag is what stops taps from reaching them.
		if (curItem.outOfStock || !c.available) {
			holder.itemOverlayImage.setVisibility(View.VISIBLE);
			holder.itemOverlayImage.setImageDrawable(mRes
					.getDrawable(R.drawable.ic_soldout));
			holder.itemAdd.setClickable(false);
			holder.itemAdd.setBackgroundResource(R.drawable.btn_gray_default);
			holder.itemMinus.setClickable(false);
			holder.itemMinus.setBackgroundResource(R.drawable.btn_gray_default);
			holder.itemImage.setClickable(false);
		} else {
			holder.itemOverlayImage.setVisibility(View.INVISIBLE);
			holder.itemAdd.setClickable(true);
			holder.itemAdd.setBackgroundResource(R.drawable.btn_main);

			holder.itemMinus.setClickable(true);
			holder.itemMinus.setBackgroundResource(R.drawable.btn_main);

			holder.itemImage.setClickable(true);

			// Each tap adds one unit. The checks are ordered, and each failed check shows a dialog
			// and leaves the cart untouched.
			final View.OnClickListener add =
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("Button", "add");
							// Both helpers use -1 to mean no limit applies.
							int maxQtyPerTable = maxQtyPerTable(curItem);
							int maxBuffetQtyPerTable = maxBuffetQtyPerTable();

							int curOrderedQty = 0, curBuffetQty = 0;

							// check the total ordered qty of this item
							if (maxQtyPerTable != -1) {
								// Counts units of this code already sent in earlier orders. With a
								// limit of 3, 2 already ordered and 1 in the cart, 1 + 2 >= 3
								// blocks the add. matches() treats the item code as a regular
								// expression.
								for (Item orderItem : ShoppingCartHelper
										.getOrderList()) {
									if (curItem.code.matches(orderItem.code))
										curOrderedQty += orderItem.qty;
								}

								if (ShoppingCartHelper.getItemQuantity(curItem)
										+ curOrderedQty >= maxQtyPerTable) {
									String remindMsg = String
											.format(mRes
													.getString(R.string.shopping_cart_max_qty_remind),
													curItem.getDesc(),
													maxQtyPerTable);
									GoMenuUIManager.openDialog(mFragmentActivity,R.string.dialog_title, remindMsg);
									return;
								}
							}

							// check current buffet qty
							if (maxBuffetQtyPerTable != -1
									&& curItem.unitPrice == 0) {
								for (Item orderItem : ShoppingCartHelper
										.getCartList()) {

									if (orderItem.unitPrice == 0) {
										curBuffetQty += orderItem.qty;
										if (curBuffetQty >= maxBuffetQtyPerTable) {
											String remindMsg = String
													.format(mRes
															.getString(R.string.shopping_cart_max_qty_buffet_remind),
															maxBuffetQtyPerTable);
											GoMenuUIManager
													.openDialog(mFragmentActivity,R.string.dialog_title,
															remindMsg);
											return;
										}
									}

								}
							}
							// Per-order quantity limit for this item in the current cart only, not
							// counting earlier orders.
							if (ShoppingCartHelper.getItemQuantity(curItem) >= curItem.maxQtyPerOrder) {
								String remindMsg = String
										.format(mRes
												.getString(R.string.shopping_cart_max_qty_remind),
												curItem.getDesc(),
												curItem.maxQtyPerOrder);
								GoMenuUIManager.openDialog(mFragmentActivity,R.string.dialog_title, remindMsg);
							} else {
								int quantity = 1;
								SharedPreferences goMenuPref = mFragmentActivity
										.getSharedPreferences(
												"goMenuConfig",
												GoMenuConfig.PRIVATE_MODE);

								SharedPreferences wsClientPref = mFragmentActivity
										.getSharedPreferences(
												"goMenuWSClient",
												PointsoftWSClient.PRIVATE_MODE);
								final int maxAmountPerHeadPerOrder = goMenuPref
										.getInt(GoMenuConfig.PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER,
												GoMenuConfig.DEF_MAX_AMOUNT_PER_HEAD_PER_ORDER);

								// numOfPeople defaults to 1 when the web-service client has not
								// stored a guest count.
								int outletGuestNumber = wsClientPref.getInt(
										"numOfPeople", 1);
								int maxAmountPerOrder = maxAmountPerHeadPerOrder
										* outletGuestNumber;

								// Projected cart total if this unit is added. It is in hundredths,
								// so it is compared with the cap times 100. With a cap of 200 per
								// head and 2 guests, the limit is 40000, so a cart of 39800 plus
								// an item at 250 gives 40050 and is refused.
								int curCartTotal = ShoppingCartHelper
										.getCartTotal()
										+ curItem.unitPrice
										* quantity;
								if (curCartTotal > (maxAmountPerOrder * 100)) {
									String maxAmtMsg = String
											.format(mRes.getString(R.string.shopping_cart_max_amt_remind),
													ResourcesHelper
															.getStrings()
															.get("currency"),
													maxAmountPerOrder);
									GoMenuUIManager
											.openDialog(
													mFragmentActivity,R.string.dialog_title,
													maxAmtMsg);
								} else if (ShoppingCartHelper
										.getItemQuantity(curItem) >= curItem.maxQtyPerOrder) {
									String remindMsg = String
											.format(mRes
													.getString(R.string.shopping_cart_max_qty_remind),
													curItem.getDesc(),
													curItem.maxQtyPerOrder);
									GoMenuUIManager
											.openDialog(
													mFragmentActivity,R.string.dialog_title,
													remindMsg);
								} else {

									// Items with options are not put in the cart here.
									// ComboFragment gets the serialized item, replaces the main
									// UI, and is added to the back stack so Back returns to the
									// menu list.
									if (curItem.getOptionList().size() > 0) {

										Bundle mBundle = new Bundle();
										mBundle.putSerializable("item", curItem);
										ComboFragment mComboFragment = new ComboFragment();
										mComboFragment.setArguments(mBundle);
										FragmentTransaction ft = mFragmentActivity.getSupportFragmentManager().beginTransaction();
										ft.replace(R.id.MainActivityUI, mComboFragment, "combo");
										ft.addToBackStack("menuListBackStack");
										ft.commit();
									} else {
										// setQuantity is called with +1 here and with -1 in the
										// minus handler.
										ShoppingCartHelper.setQuantity(curItem,
												quantity);
										holder.itemQty
												.setText(String
														.valueOf(ShoppingCartHelper
																.getItemQuantity(curItem)));
										// Refreshes the cart badges so they show the new total.
										GoMenuUIManager
												.showAllBadgeView(mFragmentActivity);

										boolean advert = goMenuPref.getBoolean(GoMenuConfig.PREF_ADVERT_ENABLE,
												false);

										// show the advert once after the first item is added
										if(!demo && advert && !goMenuPref.getBoolean(GoMenuConfig.PREF_SKIP_ADVERT, false)){

											goMenuPref.edit().putBoolean(GoMenuConfig.PREF_SKIP_ADVERT, true).commit();

											FragmentTransaction ft = mFragmentActivity.
													getSupportFragmentManager().beginTransaction();
											ft.replace(R.id.MainActivityUI, new AdvertFragment(), "advert");
											ft.addToBackStack("menuListBackStack");
											ft.commit();
										}
									}
								}	
							}
						}
					};
					// Combo items with options may sit in the cart as several entries with the
					// same code, so removing one may need the guest to choose which entry. Other
					// items just drop one unit.
					View.OnClickListener minus = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("Button", "minus");

							if (c.isCombo && curItem.getOptionList().size() > 0) {
								if (ShoppingCartHelper.getItemQuantity(curItem) != 0) {

									final ArrayList<String> items = new ArrayList<>();
									final ArrayList<Item> comboItems = new ArrayList<>();
									final ArrayList<Item> selectedItems = new ArrayList<>();

									// items and comboItems are filled in the same loop, so the
									// dialog row index `which` maps straight to comboItems.
									for (final Item item : ShoppingCartHelper.getCartList()) {

										if (item.code.equals(curItem.code)) {
											comboItems.add(item);
											items.add(item.getName());
										}
									}
									// With a single matching entry there is nothing to choose, so
									// it is removed without a dialog.
									if (comboItems.size() == 1) {
										ShoppingCartHelper.removeItem(comboItems.get(0));
										GoMenuUIManager.showAllBadgeView(mFragmentActivity);
										// Rebinds every card, because a removed combo entry
										// changes the quantities shown.
										notifyDataSetChanged();
									} else {
										AlertDialog.Builder builder = new AlertBuilder(mFragmentActivity);
										builder.setTitle(String.format(
												mFragmentActivity.getResources()
														.getString(R.string.remove_combo_title), curItem.getDesc()))
												.setMultiChoiceItems(items.toArray(new String[items.size()]), null,
														new DialogInterface.OnMultiChoiceClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which,
															boolean isChecked) {
														// selectedItems mirrors the checked rows. Unchecking
														// removes the entry only if it was added earlier.
														if (isChecked) {
															selectedItems.add(comboItems.get(which));
														} else if (selectedItems.contains(comboItems
														.get(which))) {
															selectedItems.remove(comboItems.get(which));
														}
													}
												}).setNeutralButton(R.string.remove_combo_remove_all,
														new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														for (final Item item : comboItems) {
															Log.d(TAG, "remove " + item.getName());
															ShoppingCartHelper.removeItem(item);
														}
														GoMenuUIManager.showAllBadgeView(mFragmentActivity);
														notifyDataSetChanged();
													}
												}).setPositiveButton(R.string.remove_combo_remove_selected,
														new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														for (final Item item : selectedItems) {
															Log.d(TAG, "remove " + item.getName());
															ShoppingCartHelper.removeItem(item);
														}
														GoMenuUIManager.showAllBadgeView(mFragmentActivity);
														notifyDataSetChanged();
													}
												}).setNegativeButton(R.string.remove_combo_back, null);
										Dialog dialog = builder.create();
										dialog.show();
									}
								}
							} else {

								// Plain items and combos without options drop one unit directly.
								// When the quantity is already 0, what happens is up to
								// ShoppingCartHelper.
								ShoppingCartHelper.setQuantity(curItem, -1);

							// Only this card's quantity text is refreshed, not the whole list.
							holder.itemQty.setText(String.valueOf(ShoppingCartHelper.getItemQuantity(curItem)));
								GoMenuUIManager.showAllBadgeView(mFragmentActivity);

							}
						}
					};

					holder.itemAdd.setOnClickListener(add);
					holder.itemMinus.setOnClickListener(minus);
		}
	}

	@Override
	public int getItemCount() {
		return mItemList.size();
	}

	// parses the "code:qty,code:qty" filter; -1 when the item has no limit
	private int maxQtyPerTable(Item item) {

		SharedPreferences goMenuPref = mFragmentActivity
				.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);

		String maxQtyPerOrderItemStr = goMenuPref.getString(GoMenuConfig.PREF_MAX_QTY_PER_ORDER_ITEM_FILTER,
				GoMenuConfig.DEF_MAX_QTY_PER_ORDER_ITEM_FILTER);

		String[] maxQtyPerOrderItem = maxQtyPerOrderItemStr.split(",");

		if (maxQtyPerOrderItem[0].matches(""))
			return -1;

		for (String orderPerItem : maxQtyPerOrderItem) {
			String codeID = orderPerItem.split(":")[0].toUpperCase(Locale.getDefault());
			String maxQty = orderPerItem.split(":")[1];

			if (item.code.equals(codeID)) {

				return Integer.parseInt(maxQty);
			}

		}

		return -1;
	}

	/**
	 * The buffet cap is the per-head limit from the config times the guest count stored by the
	 * web-service client, which defaults to 1.
	 */
	private int maxBuffetQtyPerTable() {

		SharedPreferences goMenuPref = mFragmentActivity.getSharedPreferences("goMenuConfig",
				GoMenuConfig.PRIVATE_MODE);
		SharedPreferences wsClient = mFragmentActivity
				.getSharedPreferences("goMenuWSClient",
						PointsoftWSClient.PRIVATE_MODE);

		return goMenuPref.getInt(GoMenuConfig.PREF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER,
				GoMenuConfig.DEF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER)
				* wsClient.getInt("numOfPeople", 1);
	}

	/**
	 * Holds the views of one card, plus the parent size that onBindViewHolder uses to size the
	 * image.
	 */
	public class MenuItem extends RecyclerView.ViewHolder {

		public Button itemAdd;
		public Button itemMinus;
		public ImageView itemImage;
		public ImageView itemOverlayImage;
		public TextView itemPrice;
		public TextView itemPriceLabel;
		public TextView itemQty;
		public TextView itemOverlayName;
		public TextView itemUnitLabel;
		/**
		 * The parent height and width recorded when the holder was created. Every bind starts its
		 * size calculation from these.
		 */
		public int finalHeight;
		public int finalWeight;
		// calculated dimensions
		public int columnHeight;
		public int columnWidth;

		public MenuItem(View itemView, ViewGroup parent) {
			super(itemView);

			itemAdd = (Button) itemView.findViewById(R.id.itemAddQtyButton);
			itemMinus = (Button) itemView
					.findViewById(R.id.itemMinusQtyButton);
			itemImage = (ImageView) itemView.findViewById(R.id.itemImage);
			itemOverlayImage = (ImageView) itemView
					.findViewById(R.id.itemOverlayImage);
			itemPrice = (TextView) itemView.findViewById(R.id.itemPrice);
			itemPriceLabel = (TextView) itemView
					.findViewById(R.id.itemPriceLabel);
			itemQty = (TextView) itemView.findViewById(R.id.itemQty);
			itemOverlayName = (TextView) itemView
					.findViewById(R.id.itemOverlayName);
			itemUnitLabel = (TextView) itemView.findViewById(R.id.itemUnitLabel);

			// get appropriate height and width
			finalHeight = parent.getHeight();
			finalWeight = parent.getWidth();
		}
	}
}
