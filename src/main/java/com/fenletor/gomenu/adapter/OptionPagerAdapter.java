/*
 * Shows an Option's choice items as ViewPager pages and keeps each choice in the Item's own qty
 * and disable fields. The add and minus handlers change those fields and then call
 * notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, every page is rebuilt, and
 * instantiateItem draws it again from the new state. When maxQty is above 1, the handlers disable
 * unpicked items once the total reaches maxQty; otherwise picking one item clears the rest.
 * getPageWidth makes up to five pages share the screen.
 */
package com.fenletor.gomenu.adapter;

import android.app.Activity;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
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

public class OptionPagerAdapter extends PagerAdapter {

	private Activity activity;
	private List<Item> optionItems;
	private Option option;
	ImageLoader imageLoader = ImageLoader.getInstance(); //Get singleton image loader
	/**
	 * Holds the width from the layout params of the last page inflated, which getPageWidth reads.
	 */
	private int layoutWidth;

	public OptionPagerAdapter(Activity activity, Option option) {
		this.activity = activity;
		this.option = option;
		this.optionItems = option.getOptionItemList();
			

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
			
		
		final Item curOptionItem = optionItems.get(position);

		View view = activity.getLayoutInflater().inflate(R.layout.option_item,
				container, false);
		ImageView optionImage = (ImageView) view
				.findViewById(R.id.itemImage);
		TextView optionName = (TextView) view
				.findViewById(R.id.itemOverlayName);
		final TextView optionQty = (TextView) view
				.findViewById(R.id.itemQty);
		TextView optionPrice = (TextView) view
				.findViewById(R.id.itemPrice);

		Button optionBtnAdd = (Button) view
				.findViewById(R.id.optionButtonAdd);
		Button optionBtnMinus = (Button) view
				.findViewById(R.id.optionButtonMinus);
		View.OnClickListener add = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In multi-pick mode one item's qty is capped at maxQty. For example, with maxQty
				// 3, picks of 2 and 1 reach a total of 3, so every item still at 0 is disabled.
				if (option.maxQty > 1) {
					// can selected more than one
					curOptionItem.qty++;
					if (curOptionItem.qty > option.maxQty) {
						curOptionItem.qty = option.maxQty;
					}
					int selectedQty = 0;
					for (Item item : optionItems) {
						selectedQty += item.qty;
					}
					if (selectedQty == option.maxQty) {
						for (Item item : optionItems) {
							if (item.qty == 0) {
								item.disable = true;
							}
						}
					}
				} else {
					// can selected only once
					for (Item item : optionItems) {
						// In single-pick mode all quantities are cleared first, so only the tapped
						// item ends with qty 1.
						item.qty = 0;
					}
					curOptionItem.qty++;
				}
				OptionPagerAdapter.this.notifyDataSetChanged();
			}
		};
		View.OnClickListener minus = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Quantity is clamped at zero, so extra taps on minus do no harm.
				curOptionItem.qty--;
				if (curOptionItem.qty < 0) {
					curOptionItem.qty = 0;
				}
				if (option.maxQty > 1) {
					int selectedQty = 0;
					for (Item item : optionItems) {
						selectedQty += item.qty;
					}
					// As soon as the total drops below maxQty, every item is enabled again,
					// including the ones that are still picked.
					if (selectedQty < option.maxQty) {
						for (Item item : optionItems) {
							item.disable = false;
						}
					}
				}
				OptionPagerAdapter.this.notifyDataSetChanged();
			}
		};

		// Load item feature image
		final String url = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
		    	  .getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
		
		if(curOptionItem.imageExist)
		{
			String locale = Locale.getDefault().getLanguage();
			String imageUrl = "";
			if(locale.equals(Locale.CHINESE.getLanguage()))
			{
				imageUrl = curOptionItem.imageTC;
				
			}else if(locale.equals(Locale.ENGLISH.getLanguage()))
			{
				imageUrl = curOptionItem.imageEN;
				
			}else if(locale.equals(Locale.JAPANESE.getLanguage()))
			{
				imageUrl = curOptionItem.imageJP;
				
			}	
			// strip the scheme to get the local file path
			int pathStart = imageUrl.indexOf("://")+"://".length();
			// Same image choice as the grid adapter: a local file for the language if it exists,
			// or else the server path.
			File imageFile = new File(pathStart <= imageUrl.length() ? imageUrl.substring(pathStart) : "");
			if(imageFile.exists())
			{
				imageLoader.displayImage(imageUrl, optionImage);
			}else{
				imageLoader.displayImage(url+ curOptionItem.imageUrl, optionImage);
			}
		}else{
				imageLoader.displayImage(url+ curOptionItem.imageUrl, optionImage); 
		}

		optionImage.setOnClickListener(add);
		
		optionName.setText(curOptionItem.getDesc());

		
		// The page is drawn in one of three states: disabled with no controls, picked with minus
		// only, or unpicked with add and a tappable image.
		if(curOptionItem.disable){
			optionQty.setText("");
			optionQty.setVisibility(View.GONE);
			optionBtnAdd.setVisibility(View.INVISIBLE);
			optionBtnMinus.setVisibility(View.INVISIBLE);
			optionImage.setClickable(false);
		}else if (curOptionItem.qty > 0) {
			
			// A single unit shows the "selected" text; more than one shows the count.
			if(curOptionItem.qty >1){
				optionQty.setText(String.valueOf(curOptionItem.qty));
				
			}else{
				optionQty.setText(R.string.combo_option_selected);
			}
			optionQty.setVisibility(View.VISIBLE);
			optionQty.setSelected(true);
			optionBtnAdd.setVisibility(View.INVISIBLE);
			optionBtnMinus.setOnClickListener(minus);
			optionBtnMinus.setVisibility(View.VISIBLE);
			optionImage.setClickable(false);
		} else {
			optionQty.setText("");
			optionQty.setVisibility(View.GONE);
			optionBtnMinus.setVisibility(View.INVISIBLE);
			optionBtnAdd.setOnClickListener(add);
			optionBtnAdd.setVisibility(View.VISIBLE);
			optionImage.setClickable(true);
		}

		optionPrice.setText("+" + 
				Utils.getCurrencyFormat().format(
						curOptionItem.unitPrice / 100.0));
		// Free items show no price at all instead of "+0.00".
		if (curOptionItem.unitPrice == 0) {
			optionPrice.setText("");
		}
		layoutWidth = view.getLayoutParams().width;

		container.addView(view);

		return view;
	}

	@Override
	public int getCount() {
		return optionItems.size();
	}

	/**
	 * POSITION_NONE makes the pager drop and rebuild every page on each notifyDataSetChanged,
	 * which is how qty and disable changes get drawn.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public float getPageWidth(int position) {
		float pageWidth;
		// With five or fewer items they share the width, so 4 items give 0.25 each. With more, the
		// page width is its layout width over the screen width, so 240 px on a 1200 px screen
		// gives 0.2. A MATCH_PARENT layout falls back to the default full page.
		if (getCount() > 5) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			if (layoutWidth != ViewGroup.LayoutParams.MATCH_PARENT) {
				pageWidth = layoutWidth / (float) size.x;
			} else {
				pageWidth = super.getPageWidth(position);
			}
		} else {
			pageWidth = 1f / getCount();
		}
		return pageWidth;
	}
}
