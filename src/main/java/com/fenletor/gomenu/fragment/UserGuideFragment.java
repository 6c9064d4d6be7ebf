/*
 * Builds a pager of user-guide pages for the device language, with swiping turned off. Chinese,
 * English and Japanese map to "zh", "en" and "ja", and any other language passes an empty code to
 * UpdateMenu.getUserGuides. Each page is an inflated layout with an image, loaded from the local
 * guide folder when the file exists or from the server otherwise, and a button of its own. The
 * buttons are fixed when the pages are built: the last page's button returns to the menu, and each
 * other page's button advances with SwipeLeft.
 */
package com.fenletor.gomenu.fragment;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.SmartViewPager;
import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.adapter.ShowPromotionAdapter;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.UpdateMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class UserGuideFragment extends Fragment {
	private SmartViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private int size;
	/**
	 * Static, so one setting applies to every instance, and it is passed to setCurrentItem.
	 */
	public static boolean smoothScroll = true;
	private ArrayList<Integer> userGuideImages;
	private ArrayList<String> userGuideUrl;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		ImageLoader imageLoader = ImageLoader.getInstance();
		final SharedPreferences pref = getActivity().getSharedPreferences("goMenuConfig",GoMenuConfig.PRIVATE_MODE);
		String serverDownloadURL = pref.getString(GoMenuConfig.PREF_SERVER_DOWNLOAD_URL, GoMenuConfig.DEF_SERVER_DOWNLOAD_URL);

		// getLanguage gives the lowercase language code alone, so a Taiwan Chinese locale yields
		// "zh" and maps to "zh".
		String language = Locale.getDefault().getLanguage();
		String langCode = "";
		if (language.equals(Locale.CHINESE.getLanguage())) {
			langCode = "zh";
		} else if (language.equals(Locale.ENGLISH.getLanguage())) {
			langCode = "en";
		} else if (language.equals(Locale.JAPANESE.getLanguage())) {
			langCode = "ja";
		}
		userGuideUrl = UpdateMenu.getUserGuides(langCode);
		// Pages change only through the page buttons, so swiping is off.
		mPager = new SmartViewPager(getActivity());
		mPager.setSwipeable(false);
		Vector<View> views = new Vector<View>();
		for (int i = 0; i < userGuideUrl.size(); i++) {
			View layout = inflater.inflate(R.layout.user_guide, null);
			ImageView iv = (ImageView) layout.findViewById(R.id.userGuideImage);
			// Same naming rule as the promotions: "guide/p1.png" becomes LOCAL_USERGUIDE_DIR +
			// "/p1.png", and every path needs a "/".
			String filename = GoMenuConfig.LOCAL_USERGUIDE_DIR+ userGuideUrl.get(i).substring(userGuideUrl.get(i).lastIndexOf("/"));
			File localImage = new File(filename);
	        String uri = localImage.exists() ? Uri.fromFile(localImage).toString() : serverDownloadURL + userGuideUrl.get(i);
	        imageLoader.displayImage(uri, iv);
			final View mButton = layout.findViewById(R.id.userGuideButton);
			// Only the last page gets the close button, so a guide with one page shows close at
			// once.
			if(i+1 == userGuideUrl.size()) {
				// The cast follows the flavor, so the layout's button type must match it.
				if(BuildConfig.FLAVOR_product.matches("PNP")){
					((ImageView) mButton).setImageResource(R.drawable.pnp_btn_promotion_back);
				}else{
					((Button) mButton).setText(getResources().getString(R.string.user_guide_close));
				}
				mButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					} 
				});
			}else{
				if(BuildConfig.FLAVOR_product.matches("PNP")) {
					((ImageView) mButton).setImageResource(R.drawable.pnp_btn_promotion_next);
				}else{
					((Button) mButton).setText(getResources().getString(R.string.user_guide_next));
				}
				
				mButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SwipeLeft();
					} 
				});
			}
			views.add(layout);
		} 
		mPagerAdapter = new ShowPromotionAdapter(views);
		mPager.setAdapter(mPagerAdapter);
		size = views.size();
		// The pager itself is the fragment's root view, and the container is not used.
		return mPager;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoMenuUIManager.hideMenuInFragment(getActivity());
	}
	/**
	 * Moves one page forward and wraps to 0 from the last page; with size 4, page 3 goes to 0.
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
		int lastIndex = mPager.getChildCount() - 1;
		if(lastIndex > 0) 
			nextitem = mPager.getCurrentItem() - 1;
		else
			nextitem = lastIndex;
		mPager.setCurrentItem(nextitem, smoothScroll);
	}
}
