/*
 * Supplies grid cells for picking items of one combo Option, up to option.maxQty in total across
 * all items. Each getView inflates a fresh cell, loads the item's image through the shared
 * ImageLoader, and shows add and minus buttons according to the summed qty of all items. The add
 * and minus listeners change qty and disable on the Item objects themselves, then call
 * notifyDataSetChanged so every cell redraws from that shared state.
 */
package com.fenletor.gomenu.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.Utils;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.Option;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ComboGridviewAdapter extends BaseAdapter {
	ImageLoader imageLoader = ImageLoader.getInstance();
	private Activity activity;
	private Option option;
	private List<Item> optionItems;
	private int layoutWidth;

	public ComboGridviewAdapter(Activity activity, Option option) {
		this.activity = activity;
		this.option = option;
		// Keeps the list returned by getOptionItemList; the listeners mutate its Item objects and
		// getView reads them back on each redraw.
		optionItems = option.getOptionItemList();
	}

	@Override
	public int getCount() {
		return optionItems.size();
	}

	@Override
	public Object getItem(int position) {
		return optionItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		final Item curOptionItem = optionItems.get(position);
		// The recycled view is ignored, so a new cell is inflated on every call and no state
		// carries over between positions.
		View curView = activity.getLayoutInflater().inflate(
				R.layout.rare_option_item, viewGroup, false);

		ImageView optionImage = (ImageView) curView.findViewById(R.id.itemImage);
		ImageView optionOverlayImage = (ImageView) curView
				.findViewById(R.id.itemOverlayImage);
		TextView optionName = (TextView) curView.findViewById(R.id.itemOverlayName);
		TextView optionQty = (TextView) curView.findViewById(R.id.itemQty);
		TextView optionPrice = (TextView) curView.findViewById(R.id.itemPrice);
		Button optionBtnAdd = (Button) curView.findViewById(R.id.optionButtonAdd);
		Button optionBtnMinus = (Button) curView.findViewById(R.id.optionButtonMinus);

		View.OnClickListener add = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// qty is capped at maxQty per item, not at the remaining total; with maxQty 3 and
				// another item at 2, this item goes from 0 to 1, the sum hits 3, and every item
				// still at 0 is disabled.
				curOptionItem.qty += 1;
				if (curOptionItem.qty > option.maxQty) {
					curOptionItem.qty = option.maxQty;
				}
				int selectedQty = 0;
				for (Item item : optionItems) {
					selectedQty += item.qty;
				}
				if (selectedQty == option.maxQty) {
					for (Item item : optionItems) {
						if (item.qty == 0)
							item.disable = true;
					}
				}
				notifyDataSetChanged();
			}
		};

		View.OnClickListener minus = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once the sum drops below maxQty every item is re-enabled; with 3 of 3 chosen,
				// one minus leaves 2 and clears all disable flags.
				curOptionItem.qty -= 1;
				if (curOptionItem.qty < 0) {
					curOptionItem.qty = 0;
				}
				int selectedQty = 0;
				for (Item item : optionItems) {
					selectedQty += item.qty;
				}
				if (selectedQty < option.maxQty) {
					for (Item item : optionItems) {
						item.disable = false;
					}
				}
				notifyDataSetChanged();
			}
		};

		// Read from goMenuConfig on every cell; it is the prefix for server image URLs.
		String url = activity.getSharedPreferences(
				"goMenuConfig",
				GoMenuConfig.PRIVATE_MODE)
				.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL,
						GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);

		if (curOptionItem.imageExist) {
			// Only Chinese, English and Japanese select a localized path; for any other language
			// imageDir stays empty.
			String defaultLanguage = Locale.getDefault().getLanguage();
			String imageDir = "";
			if (defaultLanguage.equals(Locale.CHINESE.getLanguage()))
				imageDir = curOptionItem.imageTC;
			else if (defaultLanguage.equals(Locale.ENGLISH.getLanguage()))
				imageDir = curOptionItem.imageEN;
			else if (defaultLanguage.equals(Locale.JAPANESE.getLanguage()))
				imageDir = curOptionItem.imageJP;
			// Strip the scheme to get the local path, if any
			int schemeEnd = imageDir.indexOf("://");
			File f = new File(schemeEnd < 0 ? imageDir : imageDir.substring(schemeEnd
					+ "://".length()));
			if (f.exists()) {
				// An existing local file is shown through the full string with its scheme;
				// otherwise the server URL plus imageUrl is used.
				imageLoader.displayImage(imageDir, optionImage);
			} else {
				imageLoader.displayImage(url + curOptionItem.imageUrl,
						optionImage);
			}
		} else {
			imageLoader.displayImage(url + curOptionItem.imageUrl, optionImage);
		}
		optionName.setText(curOptionItem.getDesc());
		// Out of stock takes priority over disable: the sold-out overlay shows and both buttons
		// are hidden.
		if (curOptionItem.outOfStock) {
			optionOverlayImage.setVisibility(View.VISIBLE);
			optionOverlayImage.setImageDrawable(activity.getResources()
					.getDrawable(R.drawable.ic_soldout));
			optionBtnAdd.setVisibility(View.INVISIBLE);
			optionBtnMinus.setVisibility(View.INVISIBLE);
		} else if (curOptionItem.disable) {
			optionOverlayImage.setVisibility(View.INVISIBLE);
			optionBtnAdd.setVisibility(View.INVISIBLE);
			optionBtnMinus.setVisibility(View.INVISIBLE);
		} else {
			optionOverlayImage.setVisibility(View.INVISIBLE);
			int selectedQty = 0;
			for (Item item : optionItems) {
				selectedQty += item.qty;
			}
			// At the cap, add is hidden and tapping the image no longer adds; below it, both the
			// image and the add button use the add listener.
			if (selectedQty == option.maxQty) {
				/**
				 * Hide add
				 **/
				optionBtnAdd.setVisibility(View.INVISIBLE);
				optionImage.setOnClickListener(null);
			} else {
				optionImage.setOnClickListener(add);
				optionBtnAdd.setOnClickListener(add);
				optionBtnAdd.setVisibility(View.VISIBLE);
			}
			// Minus appears whenever any item in the option has qty above zero, even if this one
			// is at 0; the listener then clamps it back to 0.
			if (selectedQty <= 0) {
				/**
				 * Hide minus
				 **/
				optionBtnMinus.setVisibility(View.INVISIBLE);
			} else {
				optionBtnMinus.setOnClickListener(minus);
				optionBtnMinus.setVisibility(View.VISIBLE);
			}
		}
		// unitPrice is in hundredths, so 1250 is formatted as 12.5 with a "+" prefix; a price of
		// zero blanks the text.
		optionPrice.setText("+"
				+ Utils.getCurrencyFormat().format(
						curOptionItem.unitPrice / 100.0));
		if (curOptionItem.unitPrice == 0) {
			optionPrice.setText("");
		}
		optionQty.setText(curOptionItem.qty + "");

		// For set the width
		layoutWidth = curView.getLayoutParams().width;
		return curView;
	}
}
