/*
 * Shows modifiers as toggle buttons that apply a modifier to the whole cart at once. Turning one
 * on or off sets its isChecked flag and adds it to, or removes it from, the modifier list of each
 * cart item that has a modifier group matching its category. The shared OrderAdapter is then
 * refreshed, so the order rows show the new modifiers.
 */
package com.fenletor.gomenu.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.fenletor.gomenu.R;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.Modifier;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.util.List;

/**
 * The list items are Modifier objects, and each view is one ToggleButton.
 */
public class OrderModifierAdapter extends BaseAdapter {
	private List<Modifier> mModifierList;
    /**
     * Refreshed after each toggle, so that the order list shows the changed modifiers.
     */
    private OrderAdapter mOrderAdapter;
	private LayoutInflater mInflater;

	public OrderModifierAdapter(List<Modifier> modifierList, LayoutInflater inflater, OrderAdapter orderAdapter) {
		this.mModifierList = modifierList;
        this.mInflater = inflater;
        this.mOrderAdapter = orderAdapter;
	}
	
	@Override
	public int getCount() {
		return mModifierList.size();
	}

	@Override
	public Object getItem(int position) {
		return mModifierList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions in the modifier list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewItem viewItem;

		// Inflates the button layout only for a new row; recycled rows reuse the holder kept in
		// the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.modifier_button, null);
			viewItem = new ViewItem();
			viewItem.orderModifierButton = (ToggleButton) convertView
					.findViewById(R.id.modifierButton);
			convertView.setTag(viewItem);
		} else {
			viewItem = (ViewItem) convertView.getTag();
		}

		final Modifier curModifier = mModifierList.get(position);
		// On, off and normal text are all the modifier's description, so the label does not change
		// with the toggle state.
		viewItem.orderModifierButton.setText(curModifier.getDesc());
		viewItem.orderModifierButton.setTextOn(curModifier.getDesc());
		viewItem.orderModifierButton.setTextOff(curModifier.getDesc());
		// The checked state comes from the Modifier itself, so recycled buttons show the state of
		// the modifier now bound to them. The previous modifier's listener is dropped first, so
		// setting the state does not apply that modifier.
		viewItem.orderModifierButton.setOnCheckedChangeListener(null);
		viewItem.orderModifierButton.setChecked(curModifier.isChecked);
		viewItem.orderModifierButton.setOnCheckedChangeListener(new
                                                                        CompoundButton.OnCheckedChangeListener() {
                                                                            @Override
                                                                            public void onCheckedChanged (CompoundButton buttonView,boolean isChecked){
                                                                                if( "goMenuRARE".matches("itacho") ) {
                                                                                    curModifier.isChecked = isChecked;
                                                                                } else {
                                                                                    curModifier.isChecked = isChecked;
                                                                                    // Apply the modifier to every cart item of a matching group
                                                                                    for (Item item : ShoppingCartHelper.getCartList()) {
                                                                                        for (String modifierGroup : item.getModifierGroupList()) {
                                                                                            // Group strings are used as regular expressions that
                                                                                            // must match the whole category, as in the
                                                                                            // OrderAdapter dialog.
                                                                                            if (curModifier.category.matches(modifierGroup)) {
                                                                                                if (isChecked) {
                                                                                                    // contains and remove compare by Modifier.equals,
                                                                                                    // unlike the code comparison in the OrderAdapter
                                                                                                    // dialog; the contains check prevents a second copy.
                                                                                                    if (!item.getModifierList().contains(curModifier)) {
                                                                                                        item.getModifierList().add(curModifier);
                                                                                                    }
                                                                                                } else {
                                                                                                    item.getModifierList().remove(curModifier);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    // Reloads the cart list in the order adapter and
                                                                                    // redraws its rows.
                                                                                    mOrderAdapter.notifyDataSetChanged();
                                                                                }
                                                                            }
                                                                        });
		return convertView;
	}

	/**
	 * Holder for the toggle button of one row.
	 */
	private class ViewItem {
		ToggleButton orderModifierButton;
	}
}
