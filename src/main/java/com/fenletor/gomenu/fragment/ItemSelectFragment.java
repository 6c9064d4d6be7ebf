package com.fenletor.gomenu.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenletor.gomenu.R;
import com.fenletor.gomenu.adapter.MoumouclubMenuAdapter;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.shoppingcart.Item;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.util.List;

public class ItemSelectFragment extends Fragment {

    private static final String TAG = "ItemSelectFragment";

    public static final int ADD_DISH = 0;
    public static final int ADD_SOUP = 1;

    List<Item> itemList;
    int mode;

    public ItemSelectFragment() {

    }

    /**
     * Must be called before the view is created. The values live only in fields, not in arguments,
     * so a fragment the system recreates comes back with a null list and mode 0 (ADD_DISH).
     */
    public void init(List<Item> itemList, int mode) {
        this.itemList = itemList;
        this.mode = mode;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.menu_list, container, false);

        root.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg);
        // With HORIZONTAL orientation the span count of 2 means two rows, scrolling sideways.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.HORIZONTAL, false);
        RecyclerView mRecyclerView = (RecyclerView) root.findViewById(R.id.menuListView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        MoumouclubMenuAdapter mAdapter = new MoumouclubMenuAdapter(itemList, getActivity());
        mAdapter.setMode(mode);
        mRecyclerView.setAdapter(mAdapter);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaving this screen empties the shopping cart, then shows all badge views again.
        ShoppingCartHelper.clear();
        GoMenuUIManager.showAllBadgeView(getActivity());
    }
}
