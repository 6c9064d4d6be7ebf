/*
 * Runs the tablet's menu screen. It fills the main area with either a pop-up fragment or the paged
 * menu list, builds a row of category buttons that drive that list's pager, and offers a side
 * drawer for language, volume, reload and password-guarded logout. Session values such as the
 * table number come from the "goMenuWSClient" preferences, and display switches come from
 * "goMenuConfig". While resumed, the activity stays bound to the MQTT messenger and subscribed to
 * its table's topic. Category buttons and pager pages share one index, so button i selects page i.
 */
package com.fenletor.gomenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.OptionMenuOverlayInfo;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.ResourcesHelper;
import com.fenletor.gomenu.fragment.MenuListFragment;
import com.fenletor.gomenu.fragment.PopUpFragment;
import com.fenletor.gomenu.shoppingcart.Category;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;
import com.fenletor.mqtt.MQTTUIMessenger;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class MenuActivity extends FragmentActivity {
	public final static String TAG = MenuActivity.class.getSimpleName();
	/**
	 * Exists only between onResume and onPause; onPause unregisters it and sets it back to null,
	 * so a second pause does nothing.
	 */
	private OptionMenuOverlayInfo mOptionMenuOverlayInfo = null;
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private String[] mDrawerString;
    MQTTUIMessenger mMessenger;
	/**
	 * Read once in onCreate, so the subscription in onResume sees a changed table number only
	 * after the activity is recreated.
	 */
	String tableNum;
	TextView remarkTextView;
	/**
	 * Holds the last password typed into the logout dialog, whether it was confirmed by the OK
	 * button or by the keyboard.
	 */
	private String password = "";
	UnlockScreenReceiver unlockScreenReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar and lets the layout draw underneath it; it is set before
		// setContentView.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
		GoMenuUIManager.setKeepSceenOn(this);
		setContentView(R.layout.activity_menu);
		mMessenger	= MQTTUIMessenger.getInstance(this);
		GoMenuUIManager.setLayoutBackground(this, findViewById(R.id.bg));
		ShoppingCartHelper.initBuffet();

		mDrawerString = getResources().getStringArray(R.array.drawer_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList   = (ListView) findViewById(R.id.drawer_list);
		// Drawer rows follow the order of drawer_array, and DrawerItemClickListener acts on the
		// row position, so the array and the listener's position checks must change together.
		mDrawerList.setAdapter(new ArrayAdapter(this, R.layout.drawer_list_item, mDrawerString));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		tableNum 	= getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE).getString("tableNum", "");

		// Show POP UP Fragment if necessary
		boolean mShowPOPUP = getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE).getBoolean(GoMenuConfig.PREF_SHOW_POP_UP, GoMenuConfig.DEF_SHOW_POP_UP);
		// Only the menu-list branch tags its fragment "menuList", and the category buttons made in
		// buildCategory look the fragment up by that tag.
		if (mShowPOPUP) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.MainActivityUI, (new PopUpFragment()) , null); 
			ft.commit();
		}
		else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.MainActivityUI, (new MenuListFragment()) , "menuList"); 
			ft.commit();
		}
		
		remarkTextView = (TextView) findViewById(R.id.remark);
		// The banner text comes from the string table held by ResourcesHelper, under the key
		// "shopping_cart_remark1", not from Android resources.
		remarkTextView.setText(ResourcesHelper.getStrings().get("shopping_cart_remark1"));
		// A TextView runs a marquee only while selected, so this starts the banner scrolling if
		// its layout uses marquee ellipsizing.
		remarkTextView.setSelected(true);
		
		unlockScreenReceiver = new UnlockScreenReceiver();
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity, not just while it is visible.
		this.registerReceiver(unlockScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}


	@Override
	protected void onPause() {
		if(mOptionMenuOverlayInfo!=null) {
			mOptionMenuOverlayInfo.unregisterReceiver();
			mOptionMenuOverlayInfo = null;
		}
		// Mirrors the bind in onResume, so the service connection is held only while the activity
		// is in the foreground.
		MQTTUIMessenger.getInstance(this).doUnbindService();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MQTTUIMessenger.getInstance(this).doBindService();
		// The topic is built from the table number: tableNum "12" gives "wo/gm/table/12/", and an
		// empty table number gives "wo/gm/table//".
		MQTTUIMessenger.getInstance(this).subscribeToBroker(new String [] {"wo/gm/table/" +tableNum+ "/"});
		MQTTUIMessenger.getInstance(this).unsubUnusedTables();
		
		// A fresh instance is made on every resume because onPause discards the previous one.
		mOptionMenuOverlayInfo = new OptionMenuOverlayInfo(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(unlockScreenReceiver);
	}

	public void callbackAction(int action, Object... params) {
	}

    /**
     * Maps drawer row positions 0 to 5 to actions; any other position does nothing.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	if (position == 0) {
        		GoMenuUIManager.changeLocale(MenuActivity.this, Locale.CHINESE.toString());
        	}
        	else if (position == 1) {
        		GoMenuUIManager.changeLocale(MenuActivity.this, Locale.ENGLISH.toString());
        	}
        	else if (position == 2) {
        		GoMenuUIManager.changeLocale(MenuActivity.this, Locale.JAPANESE.toString());
        	}
        	else if (position == 3) {
        		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        		// ADJUST_SAME leaves the music volume unchanged, and FLAG_SHOW_UI only brings up
        		// the system volume panel so the user can set it there.
        		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        		mDrawerLayout.closeDrawers();
        	}
        	else if (position == 4) {
        		// Reload Button onCLick
    			SharedPreferences mSharedPref = MenuActivity.this.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);	
    			String mTableNum = mSharedPref.getString("tableNum", "");
    			// The number of people defaults to 1 when none is stored, and it is passed to
    			// processReload as a string.
    			int mNumberOfPeople = mSharedPref.getInt("numOfPeople", 1);
    			
    			GoMenuUIManager.processReload(MenuActivity.this, mTableNum, String.valueOf(mNumberOfPeople), null);
        	}
        	else if (position == 5) {
        		// Logout Button onCLick
        		final String checkPassword = MenuActivity.this.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE)
        				.getString(GoMenuConfig.PREF_DEVICE_PASSWORD, GoMenuConfig.DEF_DEVICE_PASSWORD);
	            // The expected password is read before the dialog opens, so it stays fixed for
	            // this dialog.
	            View view2 = LayoutInflater.from(MenuActivity.this).inflate(R.layout.dialog_request_password, null);
	            final EditText password_et = (EditText) view2.findViewById(R.id.password);
	            // The field starts empty: the last password entered is not shown again.
	            final AlertDialog alertDialog = new AlertBuilder(MenuActivity.this).setView(view2)
	            		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){
	            			@Override
	            			public void onClick(DialogInterface dialog, int which) {
	            				password = password_et.getText().toString();
								GoMenuUIManager.validateLogoutInput(MenuActivity.this, checkPassword, password);
	            			}
	            		}
	            		).setNegativeButton(R.string.dialog_cancel, null).create();
	            alertDialog.show();
	            // Called after show(), so the keyboard targets a field that is already displayed.
	            GoMenuUIManager.showSoftKeyboard(MenuActivity.this, password_et);
	            password_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            	@Override
	            	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            		// Accepts the keyboard's Search or Done action as well as a hardware Enter
	            		// key-down; event may be null for soft-keyboard actions, hence the null
	            		// check.
	            		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE 
	            				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	            			// This path bypasses the OK button, which would otherwise close the
	            			// dialog, so it dismisses the dialog itself and then validates exactly
	            			// as OK does.
	            			alertDialog.dismiss();
	            			password = password_et.getText().toString();
							GoMenuUIManager.validateLogoutInput(MenuActivity.this, checkPassword, password);
	            			return true;
	            		}
	            		else {
	            			return false;
	            		}
	            	}
	            });
        	}
        	
        	
        }
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back never reaches super, so the default handling that would finish the activity does
    	// not run. If fragments are on the back stack, the top one is popped instead.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				return false;
			}
			else {
				getSupportFragmentManager().popBackStack();
				return false;
			}
    	}
    	else if (keyCode == KeyEvent.KEYCODE_POWER) {
    		return false;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the right-hand drawer and then still falls through to
            // super.onKeyDown.
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            	mDrawerLayout.closeDrawers();
            }
            else {
            	mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
    	}
    	return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
	public void buildCategory() {
		LinearLayout menu_left = (LinearLayout)findViewById(R.id.LinearLayout_menu_left);
		// Clearing first lets buildCategory run again without duplicating buttons.
		menu_left.removeAllViews();
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(MenuActivity.this);
		SharedPreferences sharePref = getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		SharedPreferences configPref = getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		boolean demoMode = setting.getBoolean(getString(R.string.pref_demo), false);
		// tableOpenTime is expected as "HH:mm:ss", defaulting to "00:00:00", and its parts are set
		// onto today's date. For example, "18:30:05" gives today at 18:30:05, and that instant is
		// passed to getCategory. A value without three numeric parts throws while parsing.
		String [] openTimeSplit = sharePref.getString("tableOpenTime", "00:00:00").split(":");
		Calendar openCal = Calendar.getInstance();
		openCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(openTimeSplit[0]));
		openCal.set(Calendar.MINUTE, Integer.parseInt(openTimeSplit[1]));
		openCal.set(Calendar.SECOND, Integer.parseInt(openTimeSplit[2]));
		String specialOfferFilter = configPref.getString(GoMenuConfig.PREF_SPECIAL_OFFER_FILTER,
				GoMenuConfig.DEF_SPECIAL_OFFER_FILTER);
		List<Category> categorys = ShoppingCartHelper.getCategory(openCal.getTimeInMillis(), specialOfferFilter);

		// Demo mode replaces the time-filtered list with the unfiltered category list.
		if (demoMode) {
			categorys = ShoppingCartHelper.getCategory();
		}
		
		for (final Category category : categorys) {
			Button btn = (Button) getLayoutInflater().inflate(R.layout.category_button, menu_left, false).findViewById(R.id.category_button);
			btn.setText(category.getName());
			menu_left.addView(btn);
			// Because menu_left was cleared above, this equals the category's position in the
			// list; for example, the third category gets 2. It serves as the button id, the
			// category's view id and the pager page chosen on click.
			final int viewId = menu_left.getChildCount() - 1;
			if (viewId == 0) {
				// Only the first button starts activated, matching the pager's first page.
				btn.setActivated(true);
			}
			btn.setId(viewId);
			category.setViewId(viewId);
			// The BadgeView wraps the button in a container inside menu_left. That container is
			// tagged with the category, so changeMenuIcon can get back to the button through
			// badge.getTarget().
			category.badge = new BadgeView(this, btn);
			category.badge.setText("0");
			((ViewGroup)category.badge.getParent()).setTag(category);
			// The string tag marks a bare button; changeMenuIcon accepts either this tag or a
			// Category tag on a badge container.
			btn.setTag("categoryBtn");
			btn.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Pops any entry named "menuListBackStack", together with everything above it,
					// so the menu list is visible again before its page changes.
					for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
						FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(i);
						if (backEntry.getName() != null && backEntry.getName().equals("menuListBackStack")) {
							getSupportFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
					}
					MenuListFragment menuListFrag = (MenuListFragment)getSupportFragmentManager().findFragmentByTag("menuList");
					// Moves the pager to the page with this button's index; smoothScroll is a
					// static setting on MenuListFragment.
					menuListFrag.mPager.setCurrentItem(viewId, MenuListFragment.smoothScroll);
				}
			}
			);
		}
	}
	
	/**
	 * Activates the category button at position, deactivates all others and scrolls the bar so the
	 * chosen button is fully visible. Any exception, such as a missing view, is logged and ends
	 * the call.
	 */
	public void changeMenuIcon(int position) {
		try {
			HorizontalScrollView scroll_view_category = (HorizontalScrollView)findViewById(R.id.scroll_view_category);
			LinearLayout LinearLayout_menu_left = (LinearLayout)scroll_view_category.findViewById(R.id.LinearLayout_menu_left);
			RelativeLayout.LayoutParams scrollViewCategoryMarginParams = (RelativeLayout.LayoutParams) scroll_view_category.getLayoutParams();
			int scrollX = scroll_view_category.getScrollX();
			// The right edge of the visible window in content coordinates; for example, width 800,
			// scroll 200 and no padding give 1000.
			int scrollRight = scroll_view_category.getWidth() + scrollX + scroll_view_category.getPaddingRight();
			
			for (int i = 0; i < LinearLayout_menu_left.getChildCount(); i++) {
				View btn = LinearLayout_menu_left.getChildAt(i);
				
				Button catagoryBtn = null;
				// A child is either a bare category button or a badge container tagged with its
				// Category, and both lead to the button to activate.
				Object tag = btn.getTag();
				if (tag instanceof String && ((String)tag).equals("categoryBtn")) {
					catagoryBtn = (Button)btn;
				}
				else if (tag instanceof Category) {
					Category category = (Category) tag;
					catagoryBtn = (Button) category.badge.getTarget();
				}
				
				int rightMargin = 0;
				ViewGroup.LayoutParams layoutParams = btn.getLayoutParams();
				if (layoutParams instanceof FrameLayout.LayoutParams){
					
					rightMargin = ((FrameLayout.LayoutParams)layoutParams).rightMargin;
				} 
				else if (layoutParams instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
					rightMargin = linearLayoutParams.rightMargin;
				}
				int left = btn.getLeft();
				// The button's right edge plus its margin and the bar's margins and padding, so
				// scrolling leaves room beside it. For example, left 950, width 120 and no extras
				// give 1070; with a visible right of 1000 the bar scrolls to 1070 − 800 = 270.
				int right = left + btn.getWidth() + rightMargin + scrollViewCategoryMarginParams.leftMargin + scrollViewCategoryMarginParams.rightMargin + scroll_view_category.getPaddingLeft() + scroll_view_category.getPaddingRight();
				int top = btn.getTop();
				if (i == position) {
					// A button cut off on the left is aligned to the left edge, one cut off on the
					// right is aligned to the right edge, and a fully visible button causes no
					// scroll.
					if (left < scrollX) {
						scroll_view_category.scrollTo(left, top);
					} else if (right > scrollRight) {
						scroll_view_category.scrollTo(right-scroll_view_category.getWidth(), top);
					}
					catagoryBtn.setActivated(true);
				} else {
					catagoryBtn.setActivated(false);
				}
			}
		}
		catch(Exception e){
			Log.e(TAG, e.toString(), e);
		}
	}
	
}
