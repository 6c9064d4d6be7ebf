/*
 * Shows menu items in a RecyclerView, using one of two card layouts chosen by a single
 * adapter-wide mode. Dish cards load a language-specific image, show the description and the cart
 * quantity, and have add and minus buttons. These buttons check limits read from SharedPreferences
 * before changing the cart through ShoppingCartHelper, or open ComboFragment or AdvertFragment.
 * Soup cards size their image to 16:9 from the parent height, and a tap publishes an addSoup JSON
 * message through MQTTUIMessenger. The cart state lives in ShoppingCartHelper and is shared with
 * the rest of the app, so the bound quantities follow it rather than the item list.
 */
package com.fenletor.gomenu.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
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
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.mqtt.MQTTUIMessenger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MoumouclubMenuAdapter extends RecyclerView.Adapter<MoumouclubMenuAdapter.BaseViewHolder> {
	/**
	 * Log tag used by the combo-removal handlers.
	 */
	final static String TAG = MoumouclubMenuAdapter.class.getSimpleName();

	/**
	 * Held by reference, so positions passed to onBindViewHolder index straight into the caller's
	 * list.
	 */
	private List<Item> mItemList;
	private LayoutInflater mInflater;
	private Resources mRes;
	private FragmentActivity mFragmentActivity;
	/**
	 * 0 selects the dish layout and any other value selects the soup layout; every position
	 * reports this same value as its view type.
	 */
	int mode = 0;
	ImageLoader imageLoader = ImageLoader.getInstance();

	SharedPreferences defPref;
	/**
	 * Read once in the constructor, so later changes to the demo preference are not seen by this
	 * adapter.
	 */
	boolean demo;

    public class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Dish card holder; columnWidth and columnHeight are never set for dish cards.
     */
    public class DishItem extends BaseViewHolder {
        public TextView itemQty;
        public ImageView itemOverlayImage, itemImage;
        public TextView itemOverlayName;
        public Button itemMinus, itemAdd;
        public int finalHeight, finalWeight;
        public int columnWidth, columnHeight;

        public DishItem(View v, ViewGroup p) {
            super(v);
            itemAdd = (Button) v.findViewById(R.id.item_add_button);
            itemMinus = (Button) v.findViewById(R.id.item_minus_button);
            itemImage = (ImageView) v.findViewById(R.id.itemImage);
            itemOverlayImage = (ImageView) v.findViewById(R.id.itemOverlayImage);
            itemQty = (TextView) v.findViewById(R.id.itemQty);
            itemOverlayName = (TextView) v.findViewById(R.id.itemOverlayName);

            // Parent size at the moment the holder is created; a parent that has not been laid out
            // yet reports 0.
            finalHeight = p.getHeight();
            finalWeight = p.getWidth();
        }
    }

    /**
     * Soup card holder; its image and name sizes are computed in onBindViewHolder from the
     * captured parent size.
     */
    public class SoupItem extends BaseViewHolder {
        public RelativeLayout itemLayout;
        public ImageView itemImage;
        public TextView itemName;

        public int finalHeight, finalWeight;
        public int columnWidth, columnHeight;

        public SoupItem(View v, ViewGroup p) {
            super(v);
            itemLayout = (RelativeLayout) v.findViewById(R.id.itemLayout);
            itemImage = (ImageView) v.findViewById(R.id.itemImage);
            itemName = (TextView) v.findViewById(R.id.itemOverlayName);

            finalHeight = p.getHeight();
            finalWeight = p.getWidth();

        }
    }

	public MoumouclubMenuAdapter(List<Item> items, FragmentActivity fragmentActivity) {
		mItemList = items;
		mInflater = fragmentActivity.getLayoutInflater();
        mRes = fragmentActivity.getResources();
		mFragmentActivity = fragmentActivity;

		defPref = PreferenceManager.getDefaultSharedPreferences(mFragmentActivity);
		// The preference key comes from a string resource, and the value defaults to false when it
		// is absent.
		demo = defPref.getBoolean(mFragmentActivity.getString(R.string.pref_demo), false);
	}

	/**
	 * Changes the view type of every position at once; holders that are already bound keep their
	 * old layout until they are rebound.
	 */
	public void setMode(int m){
		mode = m;
	}

	@Override
	public int getItemViewType(int position){
		return this.mode;
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup viewgroup, int mode) {
        BaseViewHolder holder = null;
        View v;

		if (mode == 0) {
            v = mInflater.inflate(R.layout.menu_item, viewgroup, false);
            holder = new DishItem(v, viewgroup);
        } else {
			v = mInflater.inflate(R.layout.soup_item, viewgroup, false);
            holder = new SoupItem(v, viewgroup);
		}

		return holder;
	}

	@Override
    public void onBindViewHolder(BaseViewHolder holderParam, final int position) {
        // Captured by the listeners created below; new listeners are attached on every bind, so a
        // recycled holder acts on the item bound last.
        final Item curItem = mItemList.get(position);


		if(holderParam.getItemViewType() == 0) {
            final DishItem holder = (DishItem) holderParam;

            SharedPreferences prefs = mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
            // Base URL for server images, read on every bind; the item's relative image path is
            // appended to it.
            String imgDownloadUrl =
                    prefs.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);

            // TC is the default; the device language then picks TC, EN or JP, and any other
            // language (for example "fr") keeps TC.
            if (curItem.getImageExist()) {
                String imgUrl = curItem.getImageTC();
                String srcImgUrl = "";
                Locale loc = Locale.getDefault();
                String strLang = loc.getLanguage();

                if (strLang.equals(Locale.CHINESE.getLanguage()))
                    imgUrl = curItem.getImageTC();
                else if (strLang.equals(Locale.ENGLISH.getLanguage()))
                    imgUrl = curItem.getImageEN();
                else if (strLang.equals(Locale.JAPANESE.getLanguage()))
                    imgUrl = curItem.getImageJP();

                srcImgUrl = imgUrl;
                imgUrl = imgUrl.substring(imgUrl.indexOf("://") + "://".length());
                File imgPath = new File(imgUrl);
                if (imgPath.exists())
                    imageLoader.displayImage(srcImgUrl, holder.itemImage);
                else
                    imageLoader.displayImage(imgDownloadUrl + curItem.getImageUrl(), holder.itemImage);
            } else
                imageLoader.displayImage(imgDownloadUrl + curItem.getImageUrl(), holder.itemImage);

            holder.itemOverlayName.setText(curItem.getDesc());
            // The shown quantity comes from the cart, not from the Item, so it reflects additions
            // made on other screens.
            holder.itemQty.setText(String.valueOf(ShoppingCartHelper.getItemQuantity(curItem)));

            // Sold-out cards show an overlay and unclickable buttons; no new listeners are
            // attached in this branch.
            if (curItem.getOutOfStock()) {
                holder.itemOverlayImage.setVisibility(View.VISIBLE);
                holder.itemOverlayImage.setImageDrawable(mRes.getDrawable(R.drawable.ic_soldout));
                holder.itemAdd.setClickable(false);
                holder.itemAdd.setBackgroundResource(R.drawable.btn_unavailable);
                holder.itemMinus.setClickable(false);
                holder.itemMinus.setBackgroundResource(R.drawable.btn_unavailable);
                holder.itemImage.setClickable(false);
            } else {
                // Every property set in the sold-out branch is reset here because holders are
                // recycled between items.
                holder.itemOverlayImage.setVisibility(View.INVISIBLE);
                holder.itemAdd.setClickable(true);
                holder.itemAdd.setBackgroundResource(R.drawable.btn_main);
                holder.itemMinus.setClickable(true);
                holder.itemMinus.setBackgroundResource(R.drawable.btn_main);
                holder.itemImage.setClickable(true);

                // The checks run in order, and the first one that fails opens a dialog and returns
                // without touching the cart.
                View.OnClickListener addListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("Button", "add");

                        // Both helpers return limits read from preferences; -1 from maxQtyPerTable
                        // means the item has no per-table limit.
                        int maxQtyPerOrder = maxQtyPerTable(curItem);
                        int maxBuffetQtyPerOrder = maxBuffetQtyPerTable();

                        // Check max qty per table
                        if (maxQtyPerOrder != -1) {
                            // The table total counts order-list entries with this item's code,
                            // plus this item's cart quantity. For example, order B×3, C×1, A×2 and
                            // cart A×1 give 2 + 1 = 3 when adding A.
                            int totalQty = 0;
                            for (Item item : ShoppingCartHelper.getOrderList()) {
                                // The order-list entry's code is used as a regular-expression
                                // pattern against the current code, so a code with no special
                                // characters matches only itself.
                                if (!curItem.getCode().matches(item.getCode()))
                                    continue;
                                totalQty += item.getQty();
                            }
                            totalQty += ShoppingCartHelper.getItemQuantity(curItem);

                            // Uses >= because one more unit is about to be added, e.g. a limit of
                            // 3 with a total of 3 is refused and a total of 2 is allowed.
                            if (totalQty >= maxQtyPerOrder) {
                                String msg = String.format(mRes.getString(R.string.shopping_cart_max_qty_remind),
                                        curItem.getDesc(), maxQtyPerOrder);
                                GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg);
                                return;
                            }
                        }

                        // Check max buffet qty per table
                        if (maxBuffetQtyPerOrder != -1 && curItem.getUnitPrice() == 0) {
                            // Buffet items are those with unit price 0. Only the cart is summed,
                            // and the loop stops as soon as the limit is reached, e.g. 2 per head
                            // × 3 people = 6, and cart free items of 4 and 2 reach 6 and block the
                            // add.
                            int totalBuffetQty = 0;
                            for (Item item : ShoppingCartHelper.getCartList()) {
                                if (item.getUnitPrice() == 0) {
                                    totalBuffetQty += item.getQty();
                                    if (totalBuffetQty >= maxBuffetQtyPerOrder) {
                                        String msg = String.format(mRes.getString(R.string.shopping_cart_max_qty_buffet_remind),
                                                maxBuffetQtyPerOrder);
                                        GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg);
                                        return;
                                    }
                                }
                            }
                        }

                        // Per-order cap on this item's quantity in the cart alone, separate from
                        // the per-table total above.
                        if (ShoppingCartHelper.getItemQuantity(curItem) >= curItem.getMaxQtyPerOrder()) {
                            String msg = String.format(mRes.getString(R.string.shopping_cart_max_qty_remind),
                                    curItem.getDesc(), curItem.getMaxQtyPerOrder());
                            GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg);
                            return;
                        }

                        SharedPreferences prefs = mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
                        SharedPreferences wsClientPref = mFragmentActivity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
                        // Per-head amount multiplied by the party size, which defaults to 1 when
                        // the WS client preferences have no head count.
                        int maxAmount = prefs.getInt(GoMenuConfig.PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER, GoMenuConfig.DEF_MAX_AMOUNT_PER_HEAD_PER_ORDER)
                                * wsClientPref.getInt("numOfPeople", 1);

                        // The cap is scaled by 100 before comparing with the cart total plus one
                        // unit price, e.g. 200 per head × 2 people gives 40000, so a cart of 39800
                        // plus a price of 500 (40300) is refused.
                        if (ShoppingCartHelper.getCartTotal() + curItem.getUnitPrice() * 1 > maxAmount * 100) {
                            String msg = String.format(mRes.getString(R.string.shopping_cart_max_amt_remind),
                                    ResourcesHelper.getStrings().get("currency"), maxAmount);
                            GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg);
                            return;
                        }

                        if (ShoppingCartHelper.getItemQuantity(curItem) >= curItem.getMaxQtyPerOrder()) {
                            String msg = String.format(mRes.getString(R.string.shopping_cart_max_qty_remind),
                                    curItem.getDesc(), curItem.getMaxQtyPerOrder());
                            GoMenuUIManager.openDialog(mFragmentActivity, R.string.dialog_title, msg);
                            return;
                        }

                        // Items with options hand the Item to ComboFragment in a Bundle and
                        // replace the main container. The back stack entry lets Back return to the
                        // menu, and the cart is not changed here.
                        if (curItem.getOptionList().size() > 0) {
                            Bundle fragArgs = new Bundle();
                            fragArgs.putSerializable("item", curItem);
                            ComboFragment frag = new ComboFragment();
                            frag.setArguments(fragArgs);
                            FragmentTransaction ft = mFragmentActivity.getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.MainActivityUI, frag, "combo");
                            ft.addToBackStack("menuListBackStack");
                            ft.commit();
                        } else {
                            // Called with 1 here and with -1 in the minus handler; the label is
                            // then re-read from the cart rather than incremented locally.
                            ShoppingCartHelper.setQuantity(curItem, 1);
                            holder.itemQty.setText(String.valueOf(ShoppingCartHelper.getItemQuantity(curItem)));
                            // Refreshes the cart badges after the quantity changed.
                            GoMenuUIManager.showAllBadgeView(mFragmentActivity);

                            // Skip show advert if in demo mode
                            if (!demo) {
                                // The advert shows only when enabled and not yet skipped.
                                if (prefs.getBoolean(GoMenuConfig.PREF_ADVERT_ENABLE, false)) {
                                    if (!prefs.getBoolean(GoMenuConfig.PREF_SKIP_ADVERT, false)) {
                                        // The skip flag is written synchronously before the
                                        // fragment opens, so later additions do not show the
                                        // advert again until the flag is cleared elsewhere.
                                        prefs.edit().putBoolean(GoMenuConfig.PREF_SKIP_ADVERT, true).commit();

                                        FragmentTransaction ft = mFragmentActivity.getSupportFragmentManager().beginTransaction();
                                        ft.replace(R.id.MainActivityUI, new AdvertFragment(), "advert");
                                        ft.addToBackStack("menuListBackStack");
                                        ft.commit();
                                    }
                                }
                            }
                        }
                    }
                };

                holder.itemAdd.setOnClickListener(addListener);
                // Combo items can occupy several cart entries with the same code, so removing them
                // needs a choice; plain items are decremented.
                holder.itemMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("Button", "minus");
                        if (curItem.getOptionList().size() > 0) {
                            // Nothing to remove when the cart holds none of this item.
                            if (ShoppingCartHelper.getItemQuantity(curItem) == 0)
                                return;

                            // comboItemName and comboItem are filled in the same order, so a
                            // dialog row index selects the matching cart entry.
                            final List<String> comboItemName = new ArrayList<>();
                            final List<Item> comboItem = new ArrayList<>();
                            final List<Item> comboSelectedItem = new ArrayList<>();

                            for (Item cartItem : ShoppingCartHelper.getCartList()) {
                                if (cartItem.getCode().equals(curItem.getCode())) {
                                    comboItem.add(cartItem);
                                    comboItemName.add(cartItem.getName());
                                }
                            }
                            // A single matching entry is removed without asking;
                            // notifyDataSetChanged rebinds every card so all quantity labels
                            // refresh.
                            if (comboItem.size() == 1) {
                                ShoppingCartHelper.removeItem(comboItem.get(0));
                                GoMenuUIManager.showAllBadgeView(mFragmentActivity);
                                notifyDataSetChanged();
                            } else {
                                // Rows start unchecked (null checked array), and comboSelectedItem
                                // tracks the current checks.
                                AlertDialog.Builder alertDialogBuilder = new AlertBuilder(mFragmentActivity);
                                alertDialogBuilder
                                        .setTitle(String.format(mFragmentActivity.getResources().
                                                getString(R.string.remove_combo_title), curItem.getDesc()))
                                        .setMultiChoiceItems(comboItemName.toArray(new String[comboItemName.size()]), null,
                                                new DialogInterface.OnMultiChoiceClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                                                        // This position is the dialog row index and hides
                                                        // the bound adapter position; unchecking removes the
                                                        // entry from the selection only if it is there.
                                                        if (isChecked)
                                                            comboSelectedItem.add(comboItem.get(position));
                                                        else if (comboSelectedItem.contains(comboItem.get(position)))
                                                            comboSelectedItem.remove(comboItem.get(position));
                                                    }
                                                }
                                        )
                                        .setNeutralButton(R.string.remove_combo_remove_all, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Removes every cart entry that shares this item's
                                                // code, whatever is checked.
                                                for (Item item : comboItem) {
                                                    Log.d(TAG, "remove " + item.getName());
                                                    ShoppingCartHelper.removeItem(item);
                                                }
                                                GoMenuUIManager.showAllBadgeView(mFragmentActivity);
                                                notifyDataSetChanged();
                                            }
                                        })
                                        .setPositiveButton(R.string.remove_combo_remove_selected, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Removes only checked entries; with none checked
                                                // the cart is unchanged but the badges and list are
                                                // still refreshed.
                                                for (Item item : comboSelectedItem) {
                                                    Log.d(TAG, "remove " + item.getName());
                                                    ShoppingCartHelper.removeItem(item);
                                                }
                                                GoMenuUIManager.showAllBadgeView(mFragmentActivity);
                                                notifyDataSetChanged();
                                            }
                                        })
                                        .setNegativeButton(R.string.remove_combo_back, null);

                                final AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        } else {
                            // Non-combo items are decremented by one through the same call used to
                            // add.
                            ShoppingCartHelper.setQuantity(curItem, -1);
                            holder.itemQty.setText(String.valueOf(ShoppingCartHelper.getItemQuantity(curItem)));
                            GoMenuUIManager.showAllBadgeView(mFragmentActivity);
                        }
                    }
                });
            }
        }
        else {
            SoupItem holder = (SoupItem) holderParam;

            // Image height is half the parent height minus the name area and 10 px, and width
            // keeps 16:9. E.g. height 1000 with an 80 px dimension gives 500 - 90 = 410, and 410 /
            // 9 × 16 = 728.9, truncated to 728.
            holder.columnHeight = holder.finalHeight / 2;
            // This width from the parent is replaced two lines below by the 16:9 width.
            holder.columnWidth = holder.finalWeight;
            holder.columnHeight -= mRes.getDimensionPixelOffset(R.dimen.menu_item_name_min_height) + 10;
            holder.columnWidth = (int) (holder.columnHeight / 9.0f * 16.0f);
            // Layout params are changed in place; the name label gets the image width so the text
            // lines up under it.
            holder.itemImage.getLayoutParams().height = holder.columnHeight;
            holder.itemImage.getLayoutParams().width = holder.columnWidth;
            holder.itemName.getLayoutParams().width = holder.columnWidth;

            SharedPreferences prefs = mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
            String imgDownloadUrl =
                    prefs.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);

            if (curItem.getImageExist()) {
                String imgUrl = curItem.getImageTC();
                String srcImgUrl = "";
                Locale loc = Locale.getDefault();
                String strLang = loc.getLanguage();

                if (strLang.equals(Locale.CHINESE.getLanguage()))
                    imgUrl = curItem.getImageTC();
                else if (strLang.equals(Locale.ENGLISH.getLanguage()))
                    imgUrl = curItem.getImageEN();
                else if (strLang.equals(Locale.JAPANESE.getLanguage()))
                    imgUrl = curItem.getImageJP();

                srcImgUrl = imgUrl;
                imgUrl = imgUrl.substring(imgUrl.indexOf("://") + "://".length());
                File imgPath = new File(imgUrl);
                if (imgPath.exists())
                    imageLoader.displayImage(srcImgUrl, holder.itemImage);
                else
                    imageLoader.displayImage(imgDownloadUrl + curItem.getImageUrl(), holder.itemImage);
            } else
                imageLoader.displayImage(imgDownloadUrl + curItem.getImageUrl(), holder.itemImage);

            holder.itemName.setText(curItem.getDesc());
            // The tap looks up the item code from the list at the position captured when the card
            // was bound.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSoupMessage(mItemList.get(position).getCode());
                }
            });
        }
	}

	@Override
	public int getItemCount() {
		return mItemList.size();
	}
	
	// Check max qty per table 
	// Return -1 if no limit
	private int maxQtyPerTable(Item item) {
		// Reads a comma-separated "CODE:QTY" filter and returns the qty for this item's code, or
		// -1. E.g. "a1:3,b2:5" returns 5 for code "B2".
		SharedPreferences prefs = 
			mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);			
		String maxQtyPerOrderItemFilter =
			prefs.getString(GoMenuConfig.PREF_MAX_QTY_PER_ORDER_ITEM_FILTER, GoMenuConfig.DEF_MAX_QTY_PER_ORDER_ITEM_FILTER);
		String[] filterItems = maxQtyPerOrderItemFilter.split(",");
		// An empty setting splits to a single empty string, which skips the loop and gives -1.
		if (!filterItems[0].matches("")) {
			for (String filterItem : filterItems) {
				// Configured codes are upper-cased with the default locale, so they match only
				// upper-case item codes. An entry without ':' throws
				// ArrayIndexOutOfBoundsException, and a non-numeric qty throws
				// NumberFormatException.
				String code = filterItem.split(":")[0].toUpperCase(Locale.getDefault());
				String qty = filterItem.split(":")[1];

				if (item.getCode().equals(code))
					return Integer.parseInt(qty);
			}
		}
			
		return -1;
	}
	
	// Check max buffet qty per table 
	private int maxBuffetQtyPerTable() {
		// Per-head buffet cap multiplied by the head count, e.g. 4 per head × 3 people = 12.
		SharedPreferences prefs = 
				mFragmentActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		SharedPreferences wsClientPref = 
				mFragmentActivity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		int maxBuffetQtyPerHeadPerOrder =
				prefs.getInt(GoMenuConfig.PREF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER, GoMenuConfig.DEF_MAX_BUFFET_QTY_PER_HEAD_PER_ORDER);
		// Defaults to one person when no head count has been stored.
		int numOfPeople = wsClientPref.getInt("numOfPeople", 1);
		
		return maxBuffetQtyPerHeadPerOrder * numOfPeople;
	}

    /**
     * Sends one dish of the given soup code for the current table; with no network it returns
     * without sending or showing anything.
     */
    public void addSoupMessage(String itemCode) {
        if (Utils.isNetworkAvailable(mFragmentActivity)) {
            // Message id, table number and time all come from the MQTTUIMessenger singleton.
            String id = MQTTUIMessenger.getInstance().getUniqueId();
            String tableno = MQTTUIMessenger.getInstance().getTableNum();
            String time = MQTTUIMessenger.getInstance().getTime();

            try {
                JSONObject msg = new JSONObject();
                msg.put("action", "addSoup");
                msg.put("id", id);
                msg.put("tableno", tableno);
                msg.put("time", time);
                msg.put("itemCode", itemCode);
                msg.put("dish", 1);

                // The success dialog opens only after the message is handed over. A JSON or
                // messenger exception skips the dialog and is only printed.
                MQTTUIMessenger.getInstance().addDiceMessage(msg);
                GoMenuUIManager.openDialog(mFragmentActivity,
                        null, mFragmentActivity.getResources().getString(R.string.shopping_cart_submit_success), false, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
