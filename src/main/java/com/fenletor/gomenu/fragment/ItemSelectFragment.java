/*
 * Shows a list of items as a sideways-scrolling two-row grid in one of two modes. init stores the
 * items and mode both in fields and in the fragment's arguments. onCreateView restores them from
 * the arguments when the fields are empty, then hands both to the adapter. Detaching empties the
 * shopping cart and calls GoMenuUIManager.showAllBadgeView on the host activity.
 */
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

import java.util.ArrayList;
import java.util.List;

public class ItemSelectFragment extends Fragment {

    private static final String TAG = "ItemSelectFragment";

    /**
     * Mode values passed to init and forwarded unchanged to the adapter's setMode.
     */
    public static final int ADD_DISH = 0;
    public static final int ADD_SOUP = 1;

    List<Item> itemList;
    int mode;

    public ItemSelectFragment() {

    }

    /**
     * Must be called before the fragment is added. The values are kept in its arguments too, so a
     * fragment the system recreates gets them back in onCreateView.
     */
    public void init(List<Item> itemList, int mode) {
        this.itemList = itemList;
        this.mode = mode;
        Bundle args = new Bundle();
        // Copied into an ArrayList because putSerializable needs a Serializable value; the field
        // still refers to the caller's list.
        args.putSerializable("itemList", new ArrayList<>(itemList));
        args.putInt("mode", mode);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // The field is null when the system recreated the fragment without calling init, so the
        // saved arguments are used instead.
        if (itemList == null && getArguments() != null) {
            itemList = (List<Item>) getArguments().getSerializable("itemList");
            mode = getArguments().getInt("mode");
        }
        View root = inflater.inflate(R.layout.menu_list, container, false);

        root.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg);
        // Two spans with horizontal orientation give two rows that scroll sideways.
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
        // Each detach empties the cart, so selections do not outlive this screen.
        ShoppingCartHelper.clear();
        GoMenuUIManager.showAllBadgeView(getActivity());
    }
}
