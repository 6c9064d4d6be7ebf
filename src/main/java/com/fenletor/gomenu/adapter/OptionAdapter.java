/*
 * Binds menu items into grid cells that show an image, a name, a price, the quantity in the cart
 * and add/minus buttons. getView reuses inflated cells through a ViewItem holder kept as the view
 * tag. It sizes the image to a 16:9 box from the grid's column width and picks a local image for
 * the language, or else a server image built from the "goMenuConfig" download URL. An add click
 * either opens a ComboFragment for combo lists or adds one unit to the shared ShoppingCartHelper
 * cart after a spending-cap check and a per-item quantity check. A minus click takes one unit off
 * and refreshes the shown quantity.
 */
package com.fenletor.gomenu.adapter;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.ResourcesHelper;
import com.fenletor.gomenu.core.Utils;
import com.fenletor.gomenu.fragment.AdvertFragment;
import com.fenletor.gomenu.fragment.ComboFragment;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.io.File;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class OptionAdapter extends BaseAdapter{
	static final String TAG = OptionAdapter.class.getSimpleName();
	private List<Item> mItemList;
	private LayoutInflater mInflater;
	private Resources mRes;
	private FragmentActivity mFragmentActivity;
	/**
	 * When true, the price label shows the special-offer text instead of the plain price text.
	 */
	boolean specialOffer;
	/**
	 * When true, each cell gets the combo image-wrapper size, and add opens the combo screen
	 * instead of changing the cart.
	 */
	boolean isCombo;
	ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
	
	//Constructor
	public OptionAdapter(List<Item> itemList, LayoutInflater inflater,
			Resources res, boolean specialOffer, boolean isCombo,FragmentActivity fragmentActivity)
	{
		mItemList = itemList;
		mInflater = inflater;
		mRes = res;
		this.specialOffer = specialOffer;
		this.isCombo = isCombo;
		mFragmentActivity = fragmentActivity;
	}
	
	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItem viewItem;
		// Only a fresh inflate looks up the child views; a recycled cell takes its cached holder
		// from the tag, so the layout must keep all eight ids.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_item, null);
			viewItem = new ViewItem();
			viewItem.itemAdd = (Button)convertView.findViewById(R.id.itemAddQtyButton);
			viewItem.itemMinus = (Button)convertView.findViewById(R.id.itemMinusQtyButton);
			viewItem.itemImage = (ImageView) convertView.findViewById(R.id.itemImage);
			viewItem.itemOverlayImage = (ImageView) convertView.findViewById(R.id.itemOverlayImage);
			viewItem.itemPrice = (TextView) convertView.findViewById(R.id.itemPrice);
			viewItem.itemPriceLabel = (TextView) convertView.findViewById(R.id.itemPriceLabel);
			viewItem.itemQty = (TextView) convertView.findViewById(R.id.itemQty);
			viewItem.itemOverlayName = (TextView) convertView.findViewById(R.id.itemOverlayName);
			convertView.setTag(viewItem);
		} else {
			viewItem = (ViewItem) convertView.getTag();
		}
		
		final Item curItem = mItemList.get(position);
		
		// The wrapper size is set only in combo mode, so non-combo cells keep the size from the
		// layout.
		if(isCombo)
		{//change the layout size for combo
			convertView.findViewById(R.id.menuItemImageWrapper).getLayoutParams().width = (int) mRes.getDimension(R.dimen.menu_item_combo_width);
			convertView.findViewById(R.id.menuItemImageWrapper).getLayoutParams().height = (int) mRes.getDimension(R.dimen.menu_item_combo_height);
		}
		// The cast needs the parent to be a GridView; any other parent throws ClassCastException.
		int columnWidth = ((GridView)parent).getColumnWidth();
		// Integer division runs before the multiply, so the height is rounded down in steps of 9:
		// a 330 px column gives 330/16 = 20, then 180 px rather than 185.
		int columnHeight = columnWidth/16 * 9;
		Log.d(TAG,curItem.getDesc() + " " + position + " column Width " + columnWidth + " column Height " + columnHeight);
		viewItem.itemImage.getLayoutParams().width = columnWidth;
		viewItem.itemImage.getLayoutParams().height = columnHeight;
		viewItem.itemOverlayImage.getLayoutParams().width = columnWidth;
		viewItem.itemOverlayImage.getLayoutParams().height = columnHeight;
		viewItem.itemOverlayName.getLayoutParams().width = columnWidth;
		//Load item feature image
		final String url = mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
		    	  .getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
		// If the language is none of the three, imageUrl stays empty, pathStart becomes -1 + 3 =
		// 2, which is past the end, and the empty File does not exist, so the server image is
		// used.
		if(curItem.imageExist)
		{
			String locale = Locale.getDefault().getLanguage();
			String imageUrl = "";
			if(locale.equals(Locale.CHINESE.getLanguage()))
			{
				imageUrl = curItem.imageTC;
				
			}else if(locale.equals(Locale.ENGLISH.getLanguage()))
			{
				imageUrl = curItem.imageEN;
				
			}else if(locale.equals(Locale.JAPANESE.getLanguage()))
			{
				imageUrl = curItem.imageJP;
				
			}	
			// strip the scheme to get the local file path
			int pathStart = imageUrl.indexOf("://")+"://".length();
			// The scheme is cut off so the file check looks at a plain path; a string without
			// "://" is checked from its third character.
			File imageFile = new File(pathStart <= imageUrl.length() ? imageUrl.substring(pathStart) : "");
			if(imageFile.exists())
			{
				imageLoader.displayImage(imageUrl, viewItem.itemImage);
			}else{
				imageLoader.displayImage(url+ curItem.imageUrl, viewItem.itemImage);
			}
		}else{
				imageLoader.displayImage(url+ curItem.imageUrl, viewItem.itemImage); 
		}
		viewItem.itemOverlayName.setText(curItem.getDesc());
		viewItem.itemOverlayName.setSelected(true);
		//Set item qty in cart
		viewItem.itemQty.setText(String.valueOf(ShoppingCartHelper.getItemQuantity(curItem)));
		// unitPrice is in cents, so 1250 is shown as 12.50 in the app currency format.
		viewItem.itemPrice.setText(Utils.getCurrencyFormat().format(
				curItem.unitPrice / 100.0));
		
		// special offer
		viewItem.itemPrice.setTextColor(Color.RED);
		// Both the price and its label are red whether or not the item is a special offer.
		viewItem.itemPriceLabel.setTextColor(Color.RED);
		if (specialOffer) {
			viewItem.itemPriceLabel.setText(ResourcesHelper
					.getStrings().get("shopping_cart_special_offer_price"));
		} else {
			viewItem.itemPriceLabel.setText(ResourcesHelper
					.getStrings().get("shopping_cart_price"));
		}

		// Out-of-stock cells show the sold-out overlay, and both buttons are grey and set not
		// clickable.
		if (curItem.outOfStock) {
			viewItem.itemOverlayImage.setVisibility(View.VISIBLE);
			viewItem.itemOverlayImage.setImageDrawable(mRes
					.getDrawable(R.drawable.ic_soldout));
			viewItem.itemAdd.setClickable(false);
			viewItem.itemAdd.setBackgroundResource(R.drawable.btn_gray_default);
			viewItem.itemMinus.setClickable(false);
			viewItem.itemMinus.setBackgroundResource(R.drawable.btn_gray_default);
		} else {
			viewItem.itemOverlayImage.setVisibility(View.INVISIBLE);
			viewItem.itemAdd.setClickable(true);
			viewItem.itemAdd.setBackgroundResource(R.drawable.btn_main);
			viewItem.itemMinus.setClickable(true);
			viewItem.itemMinus.setBackgroundResource(R.drawable.btn_main);
			// A final copy of the holder lets the click handlers below update this cell's quantity
			// text.
			final ViewItem item = viewItem;
			viewItem.itemAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Add button
					// increment qty here
					Log.d("Button", "add");
					
					// Combo items are built in ComboFragment, which gets the item through the
					// "item" bundle key and replaces the main UI on the back stack.
					if(isCombo)
					{
						FragmentTransaction ft;
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("item", curItem);
						ComboFragment mComboFragment = new ComboFragment();
						mComboFragment.setArguments(mBundle);
						ft = mFragmentActivity.getSupportFragmentManager().beginTransaction();
						 ft.replace(R.id.MainActivityUI, mComboFragment, "combo");
						 ft.addToBackStack("menuListBackStack");
				          ft.commit();
					}else{
						int addQuantity = 1;
						SharedPreferences sharedPref = mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
						SharedPreferences psPref = mFragmentActivity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
						
						SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mFragmentActivity);
						// The cap is in whole currency units per head times the number of people,
						// and the test below scales it to cents. For example, 200 per head for 3
						// people is 600; a cart of 58000 cents plus an item of 2500 gives 60500,
						// which is more than 60000, so the reminder dialog opens and nothing is
						// added.
						int maxAmtPpl = sharedPref.getInt(GoMenuConfig.PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER,GoMenuConfig.DEF_MAX_AMOUNT_PER_HEAD_PER_ORDER);
						// With no "numOfPeople" stored, the cap is worked out for one person.
						int orderPpl = psPref.getInt("numOfPeople", 1);	// default is 1
						int order_amount = maxAmtPpl * orderPpl;

						int unitPriceCent = curItem.unitPrice;
						int shoppingCart_amount = ShoppingCartHelper.getCartTotal();
						int current_all_amount = shoppingCart_amount + addQuantity*unitPriceCent;

						if (current_all_amount > order_amount*100) {
							String msg = String.format(mRes.getString(R.string.shopping_cart_max_amt_remind), ResourcesHelper.getStrings().get("currency") ,order_amount);
							GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg);		
						}else{
							// Once the cart already holds maxQtyPerOrder units of this item, a
							// reminder is shown instead of adding one.
							if(ShoppingCartHelper.getItemQuantity(curItem)>= curItem.maxQtyPerOrder){
								String msg = String.format(mRes.getString(R.string.shopping_cart_max_qty_remind),curItem.getDesc(),curItem.maxQtyPerOrder);
								GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg);		
							}else {
								// The cell's quantity is read back from the cart after the change,
								// not counted on its own, so it matches the cart.
								ShoppingCartHelper.setQuantity(curItem, addQuantity);
								item.itemQty.setText(String.valueOf(ShoppingCartHelper.getItemQuantity(curItem)));
								boolean isDemo = defPref.getBoolean(mFragmentActivity.getString(R.string.pref_demo), false);
								// The advert opens only outside demo mode, only when adverts are
								// on, and only while the skip flag is unset.
								if (!isDemo && sharedPref.getBoolean(GoMenuConfig.PREF_ADVERT_ENABLE, false) && 
										!sharedPref.getBoolean(GoMenuConfig.PREF_SKIP_ADVERT, false)) {
							    	// The skip flag is written at once, before the transaction, so
							    	// later adds do not open the advert again while the flag stays
							    	// set.
							    	sharedPref.edit().putBoolean(GoMenuConfig.PREF_SKIP_ADVERT, true).commit();
							    	FragmentTransaction ft;
							    	AdvertFragment mAdvertFragment = new AdvertFragment();
							    	ft = mFragmentActivity.getSupportFragmentManager().beginTransaction();
									 ft.replace(R.id.MainActivityUI, mAdvertFragment, "advert");
									 ft.addToBackStack("menuListBackStack");
							       
							         ft.commit();
								}
							}
						}
					}
				}
			});
			viewItem.itemMinus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Minus button
					// decrement qty here
					Log.d("Button", "minus");
					// The minus handler does no bound check here; the shown count is whatever the
					// cart reports after the -1.
					ShoppingCartHelper.setQuantity(curItem, -1);
					item.itemQty.setText(String.valueOf(ShoppingCartHelper.getItemQuantity(curItem)));
				}
			});

		}
		
		// Stores the cell's view id on the item after each bind, so it holds the id of the view
		// that shows it at present.
		curItem.setViewId(convertView.getId());
		return convertView;
	}

	/**
	 * The holder caches child lookups for each inflated cell so recycled cells skip findViewById.
	 */
	private class ViewItem {
		ImageView itemImage,itemOverlayImage;
		TextView itemOverlayName;
		TextView itemPrice, itemPriceLabel, itemQty;
		Button itemAdd,itemMinus;
	}
	
}
