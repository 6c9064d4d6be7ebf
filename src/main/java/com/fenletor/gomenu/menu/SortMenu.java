/*
 * Shows a popup of price sort orders anchored to a view and applies the chosen order to the given
 * MenuListFragment. The constructor inflates a separate PopupMenu, attaches the handler and shows
 * it immediately, so building the object displays the menu. The fragment is captured by the
 * handler and is the only thing a choice acts on.
 */
package com.fenletor.gomenu.menu;

import android.content.Context;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.fenletor.gomenu.R;
import com.fenletor.gomenu.adapter.MenuPagerAdapter;
import com.fenletor.gomenu.fragment.MenuListFragment;

public class SortMenu extends PopupMenu {
    private final static String TAG = SortMenu.class.getSimpleName();

    public SortMenu(final Context context, View v, final MenuListFragment fragment) {
        super(context, v);

        final PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.sort_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                try {

                    switch (item.getItemId()) {

                        // Each item maps to one MenuPagerAdapter sort constant passed to
                        // fragment.sortItems: no sorting, price ascending or price descending.
                        case R.id.sort_price_none:
                            fragment.sortItems(MenuPagerAdapter.SORT_NONE);
                            return true;
                        case R.id.sort_price_asc:
                            fragment.sortItems(MenuPagerAdapter.SORT_PRICE_ASC);
                            return true;
                        case R.id.sort_price_dsc:
                            fragment.sortItems(MenuPagerAdapter.SORT_PRICE_DSC);
                            return true;
                        default:
                            return onMenuItemClick(item);
                    }

                } catch (Exception e) {
                    // An error during sorting is only logged, and the click is reported as
                    // unhandled by returning false.
                    Log.e(TAG, e.toString());
                }
                return false;
            }
        });

        popup.show();
    }
}
