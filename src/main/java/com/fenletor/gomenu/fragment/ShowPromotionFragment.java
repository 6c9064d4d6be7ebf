/*
 * Shows promotion images in a ViewPager with a single button that moves to the next page or, on
 * the last page, returns to the menu. Each image path from UpdateMenu.getAdvertImages is loaded
 * from the local promotion folder when a file with that name exists there, or from the server
 * download URL otherwise. A page-change listener swaps the button's click listener and look so
 * that they always match the current page. In the "PNP" flavor the button is an ImageView, and in
 * other flavors it is a Button.
 */
package com.fenletor.gomenu.fragment;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.adapter.ShowPromotionAdapter;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.IdleTimer;
import com.fenletor.gomenu.core.ImageHelper;
import com.fenletor.gomenu.core.UpdateMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class ShowPromotionFragment extends Fragment {

	/**
	 * Page count, set at the end of onCreateView and used by SwipeLeft.
	 */
	private int size;
	private ViewPager mPager;
	private ArrayList<String> advertUrl;
	private ArrayList<File> advertImages;
	private PagerAdapter mPagerAdapter;
	/**
	 * Static, so one setting applies to every instance, and it is passed to setCurrentItem.
	 */
	public static boolean smoothScroll = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.show_promotion, container, false);
		ImageHelper imageHelper = ImageHelper.getInstance(getActivity());
		final SharedPreferences pref = getActivity().getSharedPreferences("goMenuConfig",GoMenuConfig.PRIVATE_MODE);
		String serverDownloadURL = pref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);
		
		advertUrl = UpdateMenu.getAdvertImages();
		mPager = (ViewPager) view.findViewById(R.id.showPromotionViewPager);
		
		Vector<View> views = new Vector<View>();
		for(int i = 0; i < advertUrl.size(); i++) {
			ImageView iv = new ImageView(getContext());
			iv.setAdjustViewBounds(true);
			// The local name is the folder plus the part from the last "/" onward, so
			// "promo/a.jpg" becomes LOCAL_PROMOTION_DIR + "/a.jpg". Every path needs a "/",
			// because substring(-1) throws.
			String filename = GoMenuConfig.LOCAL_PROMOTION_DIR+advertUrl.get(i).substring(advertUrl.get(i).lastIndexOf("/"));
			File localImage = new File(filename);
			// A local copy is preferred, and otherwise the server download URL is joined with the
			// path.
			String uri = localImage.exists() ? Uri.fromFile(localImage).toString() : serverDownloadURL + advertUrl.get(i);
			imageHelper.loadImage(uri, iv);
			views.add(iv);
		} 

		final View.OnClickListener nextClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				SwipeLeft();
			} 
		};
		final View.OnClickListener backClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The idle timer is reset only in the "moumouclub" flavor. matches needs the whole
				// name to match.
				if(BuildConfig.FLAVOR_product.matches("moumouclub")) {
					IdleTimer.getInstance(getActivity()).resetIdleTimer();
				}
				getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		};
		
		final View mButton = view.findViewById(R.id.showPromotionButton);
		// With one page or none, the button starts as close; with more pages it starts as next.
		if(advertUrl.size() > 1){
			mButton.setOnClickListener(nextClickListener);
			// The cast follows the flavor, so the layout's view type must match it or a
			// ClassCastException is thrown.
			if(BuildConfig.FLAVOR_product.matches("PNP")){
				((ImageView) mButton).setImageResource(R.drawable.pnp_btn_promotion_next);
			}else{
				((Button) mButton).setText(R.string.user_guide_next);
			}
		}else{
			mButton.setOnClickListener(backClickListener);
			if(BuildConfig.FLAVOR_product.matches("PNP")){
				((ImageView) mButton).setImageResource(R.drawable.pnp_btn_home);
			}else{
				((Button) mButton).setText(R.string.user_guide_close);
			}
		}
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				// position + 1 equals the size only on the last page; with 3 images that is
				// position 2.
				if(position+1 == advertUrl.size()){
					mButton.setOnClickListener(backClickListener);
					if(BuildConfig.FLAVOR_product.matches("PNP")){
						((ImageView) mButton).setImageResource(R.drawable.pnp_btn_home);
					}else{
						((Button) mButton).setText(R.string.user_guide_close);
					}
				}else{
					mButton.setOnClickListener(nextClickListener);
					if(BuildConfig.FLAVOR_product.matches("PNP")){
						((ImageView) mButton).setImageResource(R.drawable.pnp_btn_promotion_next);
					}else{
						((Button) mButton).setText(R.string.user_guide_next);
					}
				}
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
		mPagerAdapter = new ShowPromotionAdapter(views);
		mPager.setAdapter(mPagerAdapter);
		size = views.size();
		return view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoMenuUIManager.hideMenuInFragment(getActivity());
	}
	/**
	 * Moves one page forward and wraps to 0 from the last page; with size 3, page 2 goes to 0.
	 */
	public void SwipeLeft() {
		int nextitem;
		if(mPager.getCurrentItem() < size - 1)
			nextitem = mPager.getCurrentItem() + 1; 
		else
			nextitem = 0;
		mPager.setCurrentItem(nextitem, smoothScroll);
	}
	public void SwipeRight() {
		int nextitem;
		int size = mPager.getChildCount();
		if(size > 0) 
			nextitem = mPager.getCurrentItem();
		else
			nextitem = size;
		mPager.setCurrentItem(nextitem, smoothScroll);
	}
}
