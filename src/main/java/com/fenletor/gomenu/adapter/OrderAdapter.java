/*
 * Binds the shopping cart to a two-level expandable list: each group row is a cart Item, and its
 * child rows are the option Items of that item's options that have a positive quantity. Row
 * controls change the cart through ShoppingCartHelper: a multi-choice dialog toggles modifiers,
 * plus and minus buttons change quantity by one, an edit button opens ComboFragment for items with
 * options, and a delete button removes the item. Each change ends in notifyDataSetChanged, which
 * reloads the group list from ShoppingCartHelper.getCartList() before redrawing, so the cart, not
 * the list passed in, is the data that is shown. Quantity changes also rewrite the total_amount
 * TextView of the hosting activity, so that activity must be a FragmentActivity. When the adapter
 * is built as not modifiable, the action buttons are hidden and each quantity label gets the
 * item's time.
 */
package com.fenletor.gomenu.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletor.gomenu.AlertBuilder;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.ResourcesHelper;
import com.fenletor.gomenu.core.Utils;
import com.fenletor.gomenu.fragment.ComboFragment;
import com.fenletor.gomenu.fragment.PlaceOrderFragment;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.Modifier;
import com.fenletor.gomenu.shoppingcart.Option;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the order list; groups are positions in mOrderList and children are positions in the
 * filtered list built by getOptionItem.
 */
public class OrderAdapter extends BaseExpandableListAdapter {

	static final String TAG = OrderAdapter.class.getSimpleName();

	/**
	 * Held as an Activity but cast to FragmentActivity in the click handlers, for fragment
	 * transactions and for the total_amount lookup.
	 */
	private Activity mContext;
	/**
	 * Replaced by ShoppingCartHelper.getCartList() on every notifyDataSetChanged, so the
	 * constructor's list is only shown until the first refresh.
	 */
	private List<Item> mOrderList;
	private LayoutInflater mInflater;
	private Resources mRes;

	/**
	 * When false, the list is read-only: modifier, edit, delete and quantity buttons are hidden,
	 * and the quantity label ends with the item's time.
	 */
	private boolean mModifiable = true;

	public OrderAdapter(Activity context, List<Item> orderList) {
		// Defaults to an editable list.
		this(context, orderList, true);
	}

	public OrderAdapter(Activity context, List<Item> orderList, boolean isModifiable) {
		mContext = context;
		mOrderList = orderList;
		mInflater = context.getLayoutInflater();
		mRes = context.getResources();
		this.mModifiable = isModifiable;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Builds a new filtered list on each call, so a child position counts only option items
		// with qty above zero, in option order; position 1 is the second such item across all of
		// the group's options.
		return this.getOptionItem(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		OptionItem viewItem;

		// Inflates and caches the child views only for a new row; recycled rows reuse the
		// OptionItem holder stored in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.order_list_option, null);
			viewItem = new OptionItem();
			viewItem.optionDetailName = (TextView) convertView
					.findViewById(R.id.TextViewItem);
			viewItem.optionDetailQty = (TextView) convertView
					.findViewById(R.id.TextViewQty);
			viewItem.optionDetailEdit = (Button) convertView
					.findViewById(R.id.ediitOrder);
			viewItem.optionDetailDelete = (Button) convertView
					.findViewById(R.id.removeOrder);
			viewItem.optionDetailModifier = (Button) convertView.findViewById(R.id.addModifier);

			if("GyuTa".matches("LL")) {
				viewItem.optionDetailEdit.setBackgroundColor(mContext.getResources().getColor(R.color.category_background));
				viewItem.optionDetailEdit.setTextColor(Color.WHITE);
				viewItem.optionDetailDelete.setBackgroundColor(mContext.getResources().getColor(R.color.category_background));
				viewItem.optionDetailDelete.setTextColor(Color.WHITE);
				viewItem.optionDetailModifier.setBackgroundColor(mContext.getResources().getColor(R.color.category_background));
				viewItem.optionDetailModifier.setTextColor(Color.WHITE);
			}
			convertView.setTag(viewItem);
		} else {
			viewItem = (OptionItem) convertView.getTag();
		}

		final Item curOrder = (Item)getChild(groupPosition, childPosition);
		viewItem.optionDetailName.setText(curOrder.getNameWithModifier());
		viewItem.optionDetailQty.setText(concateQuantityWithLabel(curOrder));
		// Highlight negative quantities in red
		if (curOrder.qty < 0) {
			convertView.setBackgroundColor(Color.argb(60, 234, 41, 36));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		// The modifier dialog is reachable only on an editable list and for items with at least
		// one modifier group; the listener goes on both the button and the whole row.
		if( mModifiable && curOrder.getModifierGroupList().size() > 0 ) {
			final View.OnClickListener addModifier = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<Modifier> modifiers = new ArrayList<Modifier>();
					ArrayList<String> items = new ArrayList<String>();
					// category.matches treats each group string as a regular expression that must
					// match the whole category; a modifier that matches two groups is listed
					// twice.
					for (Modifier modifier : ShoppingCartHelper.getModifier()) {
						for( String modifierGroup : curOrder.getModifierGroupList() ) {
							if (modifier.category.matches(modifierGroup)) {
								modifiers.add(modifier);
								items.add(modifier.getDesc());
							}
						}
					}
					// checkedItems runs parallel to modifiers; an entry is checked when any
					// modifier already on the item has the same code.
					boolean[] checkedItems = new boolean[modifiers.size()];
					int index = 0;
					for (Modifier modifier : modifiers) {
						boolean checked = false;
						for (Modifier addedModifier : curOrder.getModifierList()) {
							if (modifier.code.equals(addedModifier.code)) {
								checked = true;
							}
						}
						checkedItems[index] = checked;
						index++;
					}
					AlertDialog.Builder builder = new AlertBuilder(mContext);
					builder.setTitle(String.format(mContext.getResources()
							.getString(R.string.order_modifier_title_for_one_item), curOrder.getDesc()))
							.setMultiChoiceItems(items.toArray(new String[items.size()]), checkedItems,
									new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which, boolean isChecked) {
											// Checking adds the Modifier object; unchecking
											// removes every entry with that code, duplicates
											// included.
											if (isChecked) {
												curOrder.getModifierList().add(modifiers.get(which));
											} else {
												Iterator<Modifier> it = curOrder.getModifierList().iterator();
												while (it.hasNext()) {
													Modifier modifier = it.next();
													if (modifier.code.equals(modifiers.get(which).code)) {
														it.remove();
													}
												}
											}
											// Redraws so the row name, built by
											// getNameWithModifier, shows the new modifiers.
											notifyDataSetChanged();
										}
									})
							.setNeutralButton(R.string.dialog_ok, null);
					android.app.AlertDialog dialog = builder.create();
					dialog.show();
				}
			};

			viewItem.optionDetailModifier.setVisibility(View.VISIBLE);
			viewItem.optionDetailModifier.setOnClickListener(addModifier);
			convertView.setOnClickListener(addModifier);
		} else {
			// Recycled rows may still carry the previous row's listener, so it is cleared and the
			// row made unclickable.
			viewItem.optionDetailModifier.setVisibility(View.INVISIBLE);
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		}

		if(!mModifiable){
			viewItem.optionDetailModifier.setVisibility(View.INVISIBLE);
		}

		// Child rows never show the edit, delete or quantity controls, so those stay hidden on
		// every bind.
		viewItem.optionDetailEdit.setVisibility(View.INVISIBLE);
		viewItem.optionDetailDelete.setVisibility(View.INVISIBLE);
		convertView.findViewById(R.id.qtyLeftView).setVisibility(View.INVISIBLE);
		convertView.findViewById(R.id.qtyRightView).setVisibility(View.INVISIBLE);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.getOptionItem(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mOrderList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mOrderList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		ViewItem viewItem;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.order_list_detail, null);
			viewItem = new ViewItem();
			viewItem.orderDetailName = (TextView) convertView.findViewById(R.id.TextViewItem);
			viewItem.orderDetailQty = (TextView) convertView.findViewById(R.id.TextViewQty);
			viewItem.orderDetailQtyPlus = (Button) convertView.findViewById(R.id.qtyAddButton);
			viewItem.orderDetailQtyMinus = (Button) convertView.findViewById(R.id.qtyMinusButton);
			viewItem.orderDetailEdit = (Button) convertView.findViewById(R.id.ediitOrder);
			viewItem.orderDetailDelete = (Button) convertView.findViewById(R.id.removeOrder);
			viewItem.orderDetailModifier = (Button) convertView.findViewById(R.id.addModifier);

			if("GyuTa".matches("LL")) {
				viewItem.orderDetailQtyPlus.setBackgroundColor(mContext.getResources().getColor(R.color.category_background));
				viewItem.orderDetailQtyPlus.setTextColor(Color.WHITE);
				viewItem.orderDetailQtyMinus.setBackgroundColor(mContext.getResources().getColor(R.color.category_background));
				viewItem.orderDetailQtyMinus.setTextColor(Color.WHITE);
				viewItem.orderDetailEdit.setBackgroundColor(mContext.getResources().getColor(R.color.category_background));
				viewItem.orderDetailEdit.setTextColor(Color.WHITE);
				viewItem.orderDetailDelete.setBackgroundColor(mContext.getResources().getColor(R.color.category_background));
				viewItem.orderDetailDelete.setTextColor(Color.WHITE);
				viewItem.orderDetailModifier.setBackgroundColor(mContext.getResources().getColor(R.color.category_background));
				viewItem.orderDetailModifier.setTextColor(Color.WHITE);
			}
			convertView.setTag(viewItem);
		} else {
			viewItem = (ViewItem) convertView.getTag();
		}
		// Keep every group expanded so its option items are always shown
		((ExpandableListView) parent).expandGroup(groupPosition);
		((ExpandableListView) parent).setGroupIndicator(null);

		final Item curOrder = mOrderList.get(groupPosition);
		viewItem.orderDetailName.setText(curOrder.getNameWithModifier());
		viewItem.orderDetailQty.setText(concateQuantityWithLabel(curOrder));
		if (curOrder.qty < 0) {
			convertView.setBackgroundColor(Color.argb(60, 234, 41, 36));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}


		// This check ignores mModifiable; on a read-only list the else branch near the end hides
		// the button again.
		if( curOrder.getModifierGroupList().size() > 0 ) {
			viewItem.orderDetailModifier.setVisibility(View.VISIBLE);
			// Same modifier dialog as on child rows, but bound only to the button and not to the
			// whole row.
			viewItem.orderDetailModifier.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<Modifier> modifiers = new ArrayList<Modifier>();
					ArrayList<String> items = new ArrayList<String>();
					for (Modifier modifier : ShoppingCartHelper.getModifier()) {
						for( String modifierGroup : curOrder.getModifierGroupList() ) {
							if (modifier.category.matches(modifierGroup)) {
								modifiers.add(modifier);
								items.add(modifier.getDesc());
							}
						}
					}
					boolean[] checkedItems = new boolean[modifiers.size()];
					int index = 0;
					for (Modifier modifier : modifiers) {
						boolean checked = false;
						for (Modifier addedModifier : curOrder.getModifierList()) {
							if (modifier.code.equals(addedModifier.code)) {
								checked = true;
							}
						}
						checkedItems[index] = checked;
						index++;
					}
					AlertDialog.Builder builder = new AlertBuilder(mContext);
					builder.setTitle(String.format(mContext.getResources()
							.getString(R.string.order_modifier_title_for_one_item), curOrder.getDesc()))
							.setMultiChoiceItems(items.toArray(new String[items.size()]), checkedItems,
									new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which, boolean isChecked) {
											if (isChecked) {
												curOrder.getModifierList().add(modifiers.get(which));
											} else {
												Iterator<Modifier> it = curOrder.getModifierList().iterator();
												while (it.hasNext()) {
													Modifier modifier = it.next();
													if (modifier.code.equals(modifiers.get(which).code)) {
														it.remove();
													}
												}
											}
											notifyDataSetChanged();
										}
									})
							.setNeutralButton(mContext.getString(R.string.dialog_ok), null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		} else {
			viewItem.orderDetailModifier.setVisibility(View.INVISIBLE);
		}

		if(mModifiable){

			// Final copy of the holder so the click listeners can update this row's quantity text.
			final ViewItem item = viewItem;

			viewItem.orderDetailEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Items with options open ComboFragment in edit mode in place of
					// MainActivityUI, pushed on the back stack so Back returns to the order list;
					// other items go to the quantity dialog.
					if (curOrder.getOptionList().size() > 0) {
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("item", curOrder);
						mBundle.putBoolean("isEdit", true);
						ComboFragment mComboFragment = new ComboFragment();
						mComboFragment.setArguments(mBundle);
						FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.MainActivityUI, mComboFragment, "combo");
						ft.addToBackStack("orderListBackStack");
						ft.commit();
					} else {
						setQuantity(curOrder, item);
					}
				}
			});

			// The edit button appears only for items that have options.
			if(curOrder.getOptionList().size()==0){
				viewItem.orderDetailEdit.setVisibility(View.GONE);
			} else {
				viewItem.orderDetailEdit.setVisibility(View.VISIBLE);
			}

			viewItem.orderDetailQtyPlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// An inStock value of -1 means unlimited stock
					if (curOrder.inStock != -1 && ShoppingCartHelper.getItemQuantity(curOrder) + 1 > curOrder.inStock) {
						String message = String.format(mRes.getString(R.string.shopping_cart_remainder_in_stock),
								curOrder.getDesc(), curOrder.inStock);
						GoMenuUIManager.openDialog(mContext, Integer.valueOf(R.string.dialog_title), message);
					} else {
						// The second argument is a change, not a new quantity: this adds one unit.
						ShoppingCartHelper.setQuantity(curOrder, 1);
						item.orderDetailQty.setText(concateQuantityWithLabel(curOrder));
						TextView totalAmountTextView = (TextView) ((FragmentActivity) mContext).findViewById(R.id.total_amount);
						// The cart total is kept in hundredths of the currency unit, so a total of
						// 1250 is shown as 12.50 in the currency format.
						totalAmountTextView.setText(Utils.getCurrencyFormat().format(ShoppingCartHelper.getCartTotal()/100.0) );
						notifyDataSetChanged();
					}
				}
			});
			viewItem.orderDetailQtyMinus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Takes away one unit through the same change call; the stock check applies
					// only to the plus button.
					ShoppingCartHelper.setQuantity(curOrder, -1);
					item.orderDetailQty.setText(concateQuantityWithLabel(curOrder));

					TextView totalAmountTextView = (TextView) ((FragmentActivity) mContext).findViewById(R.id.total_amount);
					totalAmountTextView.setText(Utils.getCurrencyFormat().format(ShoppingCartHelper.getCartTotal()/100.0));
					notifyDataSetChanged();
				}
			});

			// Plus and minus are shown only for items with index 0 and no options.
			if(curOrder.index != 0 || curOrder.getOptionList().size()>0){
				viewItem.orderDetailQtyPlus.setVisibility(View.GONE);
				viewItem.orderDetailQtyMinus.setVisibility(View.GONE);
			} else {
				viewItem.orderDetailQtyPlus.setVisibility(View.VISIBLE);
				viewItem.orderDetailQtyMinus.setVisibility(View.VISIBLE);
			}

			viewItem.orderDetailDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After removal the badges are refreshed, and the PlaceOrderFragment attached
					// under tag "shoppingCart" must exist for its modifier list visibility to be
					// updated.
					ShoppingCartHelper.removeItem(curOrder);
					GoMenuUIManager.showAllBadgeView(mContext);
					notifyDataSetChanged();
					((PlaceOrderFragment)((FragmentActivity)mContext).getSupportFragmentManager().findFragmentByTag("shoppingCart")).setModifierListVisibility();
				}
			});
		}else{
			// Read-only rows hide every action button, including the modifier button that may have
			// been shown above.
			viewItem.orderDetailModifier.setVisibility(View.INVISIBLE);
			viewItem.orderDetailEdit.setVisibility(View.INVISIBLE);
			viewItem.orderDetailDelete.setVisibility(View.INVISIBLE);
			viewItem.orderDetailQtyPlus.setVisibility(View.INVISIBLE);
			viewItem.orderDetailQtyMinus.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows report as selectable so row clicks reach the modifier listener.
		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		// Handlers change the cart through ShoppingCartHelper, so the list is fetched again before
		// views are rebuilt.
		mOrderList = ShoppingCartHelper.getCartList();
		super.notifyDataSetChanged();
	}

	/**
	 * Flattens all option item lists of the group into one list, keeping only entries with qty
	 * above zero; options that are all zero give no child rows.
	 */
	private List<Item> getOptionItem(int groupPosition) {

		List<Item> childItemList = new ArrayList<Item>();
		List<Option> optionList = mOrderList.get(groupPosition).getOptionList();
		for (Option opt : optionList) {
			for (Item optItem : opt.getOptionItemList()) {
				if(optItem.qty > 0) {
					childItemList.add(optItem);
				}
			}
		}
		return childItemList;
	}

	/**
	 * Holder for the views of a group row, stored in the row's tag.
	 */
	private class ViewItem {
		TextView orderDetailName;
		TextView orderDetailQty;
		Button orderDetailQtyPlus;
		Button orderDetailQtyMinus;
		Button orderDetailEdit;
		Button orderDetailDelete;
		Button orderDetailModifier;
	}

	/**
	 * Holder for a child row; the edit and delete buttons are found but always hidden.
	 */
	private class OptionItem {
		TextView optionDetailName;
		TextView optionDetailQty;
		Button optionDetailEdit;
		Button optionDetailDelete;
		Button optionDetailModifier;
	}

	/**
	 * Shows a number picker for the item's quantity and, on OK, applies the difference from the
	 * cart quantity if the cart total stays within the per-order amount limit.
	 */
	private void setQuantity(final Item curOrder, final ViewItem v) {
		
		View textEntryView = mInflater.inflate(R.layout.dialog_set_quantity, null);
		final NumberPicker np = (NumberPicker) textEntryView
				.findViewById(R.id.quantityPicker);
		
		// Limit the selectable quantity
		np.setMaxValue(curOrder.maxQtyPerOrder);
		// The minimum is 1, so this dialog cannot set a quantity of zero.
		np.setMinValue(1);
		np.setWrapSelectorWheel(false);
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// The picker starts at the item's current quantity.
		np.setValue(curOrder.qty);

		AlertDialog.Builder builder = new AlertBuilder(mContext);
		builder.setTitle(curOrder.getDesc())
		.setView(textEntryView)
		.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If reading the picker throws, quantity stays 0 and a toast is shown before the
				// change is still computed.
				int quantity = 0;
				try {
					quantity = np.getValue();
				} catch (Exception e) {
					Toast.makeText(mContext, "Please enter a numeric quantity", Toast.LENGTH_SHORT).show();
				}

				// Change relative to the quantity already in the cart
				quantity = quantity - ShoppingCartHelper.getItemQuantity(curOrder);

				SharedPreferences confPref = mContext.getSharedPreferences(
						"goMenuConfig", GoMenuConfig.PRIVATE_MODE);
				SharedPreferences psPref = mContext.getSharedPreferences(
						"goMenuWSClient",
						PointsoftWSClient.PRIVATE_MODE);

				int maxAmountPerHeadPerOrder = confPref.getInt(GoMenuConfig.PREF_MAX_AMOUNT_PER_HEAD_PER_ORDER,
						GoMenuConfig.DEF_MAX_AMOUNT_PER_HEAD_PER_ORDER);
				// The order limit is the per-head maximum times numOfPeople, and numOfPeople
				// defaults to 1 when it is not stored.
				int maxAmountPerOrder = maxAmountPerHeadPerOrder
						* psPref.getInt("numOfPeople", 1);

				// Projected cart total in hundredths after applying the change at the item's unit
				// price.
				int total = ShoppingCartHelper.getCartTotal() + curOrder.unitPrice * quantity;

				// Per head 50 with 2 people gives a limit of 100, compared as 10000; a cart at
				// 9000 plus unitPrice 600 times 2 is 10200, so the dialog shows and nothing
				// changes.
				if (total > maxAmountPerOrder * 100) {
					String message = String.format(
							mRes.getString(R.string.shopping_cart_max_amt_remind),
							ResourcesHelper.getStrings().get("currency"), maxAmountPerOrder);
					GoMenuUIManager.openDialog(mContext, Integer.valueOf(R.string.dialog_title), message);
				} else {
					ShoppingCartHelper.setQuantity(curOrder, quantity);
					GoMenuUIManager.showAllBadgeView(mContext);

					v.orderDetailQty.setText(concateQuantityWithLabel(curOrder));

					TextView totalAmountTextView = (TextView) ((FragmentActivity) mContext).findViewById(R.id.total_amount);
					totalAmountTextView.setText(Utils.getCurrencyFormat().format(ShoppingCartHelper.getCartTotal()/100.0));
					notifyDataSetChanged();
				}
			}
		})
		.setNegativeButton(R.string.cancel, null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Quantity 2 gives "x2" followed by the label; zero or negative quantities get no "x" prefix,
	 * and a read-only list adds the item's time in parentheses.
	 */
	private String concateQuantityWithLabel(Item curOrder) {

		String out = Integer.toString(curOrder.qty) + String.valueOf(ResourcesHelper.getStrings().get("shopping_cart_qty_label"));
		if (curOrder.qty > 0) {
			out = "x" + out;
		}
		if (!mModifiable) {
			out = out + " (" + curOrder.time + ")";
		}
		return out;
	}
}
