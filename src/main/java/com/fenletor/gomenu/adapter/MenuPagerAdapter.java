/*
 * Supplies one ViewPager page per category, each a two-row horizontal grid RecyclerView of that
 * category's catalog items handed to MenuAdapter. instantiateItem filters the catalog taken from
 * ShoppingCartHelper at construction, orders the result by the current sort code and inflates the
 * page. sortItems stores a new code and calls notifyDataSetChanged. Because getItemPosition
 * answers POSITION_NONE, the pager then rebuilds every page in the new order. The returned layout
 * view is itself the page key that isViewFromObject and destroyItem work with.
 */
package com.fenletor.gomenu.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.model.GoMenuMode;
import com.fenletor.gomenu.shoppingcart.Category;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class MenuPagerAdapter extends PagerAdapter {
	private static final String TAG = "MenuPagerAdapter";

	public static final int SORT_NONE = 0;
	public static final int SORT_PRICE_ASC = 1;
	public static final int SORT_PRICE_DSC = 2;

	private List<Category> category;
	private List<Item> catalog;
	private Activity activity;
	private int menuHeight;
	private int menuWidth;
	/**
	 * One of SORT_NONE, SORT_PRICE_ASC or SORT_PRICE_DSC; any other value leaves items unsorted,
	 * as the switch has no default.
	 */
	private int sortCode = SORT_NONE;
	private long serverTimeInterval;

	public MenuPagerAdapter(Activity activity, List<Category> categories, long serverTimeInterval) {
		this.activity = activity;
		this.category = categories;
		this.catalog = ShoppingCartHelper.getCatalog();
		this.serverTimeInterval = serverTimeInterval;
	}
	@SuppressLint("WrongViewCast")
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// shared Prefs for table information
		SharedPreferences goMenuWSClient = activity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		SharedPreferences goMenuConfig = activity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		// Stored as "HH:mm:ss"; the default "00:00:00" puts the open time at midnight today.
		String hourMinSec = goMenuWSClient.getString("tableOpenTime", "00:00:00");
		String arr[] = hourMinSec.split(":");
		Calendar tableOpenTime = Calendar.getInstance();
		// Only outside pre-order mode and the goKiosk flavor is the clock set to today's table
		// open time; otherwise the availability check below uses the current time.
		if(GoMenuMode.PreOrder.getMode() != BuildConfig.mode && !BuildConfig.FLAVOR_product.matches("goKiosk")) {
			tableOpenTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arr[0]));
			tableOpenTime.set(Calendar.MINUTE, Integer.parseInt(arr[1]));
			tableOpenTime.set(Calendar.SECOND, Integer.parseInt(arr[2]));
		}
		final Category cate;
		// Descending price order also reverses the page order: with three categories, position 0
		// shows category index 2 and position 2 shows index 0.
		if (sortCode == SORT_PRICE_DSC) {
			cate = category.get(category.size() - position - 1);
		} else {
			cate = category.get(position);
		}

		// filter the items
		List<Item> items = new Vector<Item>();
		// An item is kept only if it is shown, in this category, has a non-blank image and code,
		// and is available. Its price must be above zero unless zero prices are allowed, and
		// checkItemAvailable must accept it for the open time.
		for (Item item : catalog) {
			if(item.getShow() == false)
				continue;
			if (!item.getCategory().equals(cate.id))
				continue;
			if (item.getImageTC().trim().isEmpty() || item.getCode().trim().isEmpty())
				continue;
			if (item.getAvailable()) {
				if (!goMenuConfig.getBoolean(GoMenuConfig.PREF_SHOW_ZERO_PRICE, GoMenuConfig.DEF_SHOW_ZERO_PRICE)
						&& item.getUnitPrice() <= 0)
					continue;
				if(!ShoppingCartHelper.checkItemAvailable(tableOpenTime.getTimeInMillis(), item)) {
					continue;
				}
				items.add(item);
			}
		}

		// sort the items
		switch (sortCode) {
		case SORT_NONE:
			break;
		case SORT_PRICE_ASC:
			Collections.sort(items, new Comparator<Item>() {
				@Override
				public int compare(Item item1, Item item2) {
					// Ascending by price difference: prices 120 and 80 give 40, so the 80 item
					// comes first.
					return item1.getUnitPrice() - item2.getUnitPrice();
				}
			});
			break;
		case SORT_PRICE_DSC:
			Collections.sort(items, new Comparator<Item>() {
				@Override
				public int compare(Item item1, Item item2) {
					return item2.getUnitPrice() - item1.getUnitPrice();
				}
			});
			break;
		}

		// initialize the layout and RecyclerView
		final LayoutInflater layoutInflater = activity.getLayoutInflater();
		final View layout = layoutInflater.inflate(R.layout.menu_list, container, false);

		GridLayoutManager gridLayoutManager = null;
		// Both branches build the same two-row horizontal grid, so the icon value matters only to
		// the span lookup below.
		if(cate.getIcon() >= 4){
			gridLayoutManager = new GridLayoutManager(activity, 2, GridLayoutManager.HORIZONTAL, false);
		} else {
			gridLayoutManager = new GridLayoutManager(activity, 2, GridLayoutManager.HORIZONTAL, false);
		}

		if(BuildConfig.FLAVOR_product.matches("PNP")){

		   // Help by indicating which span size should be used for any position
		   gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			   @Override
			   public int getSpanSize(int position) {
				   // In a two-row horizontal grid a span of 2 fills a whole column. With an icon
				   // above 2, only the first item does this and later items stack two per column;
				   // otherwise every item gets its own column.
				   if (cate.getIcon() > 2
						   && (position != 0))
					   return 1;
				   else
					   return 2;
			   }
		   });
		}

		RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.menuListView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(gridLayoutManager);
		// The activity must be a FragmentActivity, or this cast throws ClassCastException.
		recyclerView.setAdapter(new MenuAdapter((FragmentActivity) activity , items, cate));
		
		// add the view to be displayed
		container.addView(layout);
		// The tag carries the page position, not the category index, so in descending mode
		// "category0" holds the last category.
		layout.setTag("category" + position);
		return layout;
	}

	@Override
	public int getCount() {
		return category.size();
	}

	@Override
	public boolean isViewFromObject(View v, Object obj) {
		return v.equals(obj);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
		container.removeView((View) obj);
	}

	public int getMenuWidth() {
		return menuWidth;
	}

	public void setMenuWidth(int menuWidth) {
		this.menuWidth = menuWidth;
	}

	public int getMenuHeight() {
		return menuHeight;
	}

	public void setMenuHeight(int menuHeight) {
		this.menuHeight = menuHeight;
	}

	public void sortItems(int sortCode) {
		this.sortCode = sortCode;

		// update data
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every page instead
		// of keeping the old views.
		return POSITION_NONE;
	}
	
}
