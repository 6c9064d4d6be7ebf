/*
 * Lists ordered cart items that carry a follow-up option and lets the guest confirm the order or
 * go back. On view creation the follow-up pattern is read from preferences, and each cart item of
 * type "I" with an option item whose code matches the pattern goes into the list the adapter
 * shows. The price area is collapsed, and the confirm button is hidden for buffet tables past the
 * last-order time. When the fragment resumes after its first showing, the order is confirmed
 * automatically if the adapter has no items and the confirm button is still visible.
 */
package com.fenletor.gomenu.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenletor.TimePreference;
import com.fenletor.gomenu.MenuActivity;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.adapter.FollowUpAdapter;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.Option;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class FollowUpFragment extends Fragment {
    /**
     * Static and overwritten from preferences on every view creation; used as a regular expression
     * that must match a whole code.
     */
    public static String followUpCode;

    /**
     * The adapter receives this list before the loop below fills it.
     */
    List<Item> order;
    FollowUpAdapter adapter;
    Button checkOrder;
    /**
     * False until the first onResume, so only later resumes count as returns to this screen.
     */
    boolean returnFromCombo = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GoMenuUIManager.hideMenuInFragment( getActivity() );
        View rootView = inflater.inflate(R.layout.fragment_order_list, container,false);

        order = new Vector<>();
        SharedPreferences sp = getActivity().getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
        followUpCode = sp.getString(GoMenuConfig.PREF_FOLLOW_UP_CODE, GoMenuConfig.DEF_FOLLOW_UP_CODE);


        adapter = new FollowUpAdapter(getActivity(), order);

        // When showing zero prices is off, items with unit price 0 or less are skipped. Items
        // whose type is not "I" never enter the list.
        for(Item item: ShoppingCartHelper.getOrderList()){
            // FOC is invisible

            if(!sp.getBoolean(GoMenuConfig.PREF_SHOW_ZERO_PRICE, GoMenuConfig.DEF_SHOW_ZERO_PRICE) && item.getUnitPrice()<=0)
                continue;

            // an item is listed once if any of its option items matches the follow-up code
            if(item.getType().equals("I")){
                // Keeps an item from being added twice when more than one of its option items
                // matches.
                boolean isCombo = false;
                for (Option op : item.getOptionList()){
                    for(Item opItem : op.getOptionItemList()){
                        // String.matches tests the whole code: with pattern "A.*", "A12" matches
                        // but "XA12" does not.
                        if(!isCombo && opItem.getCode().matches(followUpCode)){
                            order.add(item);
                            isCombo = true;
                        }
                    }
                }

            }
        }


        // With an empty list the RecyclerView gets no layout manager or adapter, and nothing is
        // drawn.
        if(order.size() ==0) {
            Log.d(MenuActivity.TAG, "no Order");
        }
        else{
            RecyclerView orderListView = (RecyclerView)rootView.findViewById(R.id.orderList);
            orderListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

            orderListView.setAdapter(adapter);
        }
        rootView.findViewById(R.id.priceLayout).setVisibility(View.INVISIBLE);
        // INVISIBLE alone would keep the area's space; the zero height collapses it.
        rootView.findViewById(R.id.priceLayout).getLayoutParams().height = 0;

        //-back btn
        Button ok = (Button)rootView.findViewById(R.id.activity_ok);
        ok.setVisibility(View.GONE);
        Button btnBack = (Button)rootView.findViewById(R.id.activity_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        //-shopping cart btn
        checkOrder = (Button)rootView.findViewById(R.id.activity_back2);
        checkOrder.setText(R.string.shopping_cart_confirm_order);
        checkOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoMenuUIManager.confirmOrder(getFragmentManager());
            }
        });

        SharedPreferences wsClientSp = getActivity().getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
        // For buffet tables, confirming is hidden when the table-link time or the current time is
        // past the link day's last-order time. For example, a link at 22:30 with lastOrder "22:00"
        // hides the button. The default link time is now, and the default last order is 23:59.
        if(wsClientSp.getBoolean("isBuffet", false)) {
            // Only the hour and minute are read from this value; seconds are set to 0 below.
            String lastOrder = wsClientSp.getString("lastOrder", "23:59:59");
            long tableLinkTime = wsClientSp.getLong("tableLinkedTime", Calendar.getInstance().getTimeInMillis());
            Calendar linkCalendar = Calendar.getInstance();
            linkCalendar.setTimeInMillis(tableLinkTime);
            Calendar lastOrderCalendar = Calendar.getInstance();
            lastOrderCalendar.setTimeInMillis(tableLinkTime);
            lastOrderCalendar.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(lastOrder));
            lastOrderCalendar.set(Calendar.MINUTE, TimePreference.getMinute(lastOrder));
            lastOrderCalendar.set(Calendar.SECOND, 0);
            // Example: link at 21:00 with lastOrder "22:00" and now 00:30 the next day; the cutoff
            // stays at 22:00 on the link day, now is after it, and the button is hidden.
            if (linkCalendar.after(lastOrderCalendar) || Calendar.getInstance().after(lastOrderCalendar)) {
                checkOrder.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the first resume follows creation; later ones are returns to this list
        if(returnFromCombo) {
            finishFollowUp();
        }
        else{
            returnFromCombo = true;
        }
    }

    /**
     * Uses adapter and checkOrder, which exist only after onCreateView has run.
     */
    public void finishFollowUp(){
        // With nothing left in the adapter, the order is confirmed as if the button were pressed,
        // unless the button is hidden (past the buffet's last-order time).
        if(adapter.getItemCount()==0 && checkOrder.getVisibility()==View.VISIBLE) checkOrder.performClick();
    }
}
