/*
 * Shows the menu screen: a left navigation bar, a content area and a bottom bar of action buttons.
 * The content area holds either a layout page built by FlowHelper or a ViewPager of product
 * categories with a matching category button bar. Navigation callbacks from FlowHelper call back
 * into setLayout or buildMenuPager. Each of these first removes whatever content mainFrame
 * currently holds before adding its own. Layout pages are recorded in the breadcrumb list, whose
 * indexes are the positions passed around, and the back button uses them to step back. The
 * optional buttons are shown or hidden from the "goMenuConfig" shared preferences each time the
 * view is created.
 */
package com.fenletor.gomenu.fragment;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.readystatesoftware.viewbadger.BadgeView;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.adapter.MenuPagerAdapter;
import com.fenletor.gomenu.core.CallServiceHelper;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.UpdateMenu;
import com.fenletor.gomenu.core.Utils;
import com.fenletor.gomenu.freeflow.FlowHelper;
import com.fenletor.gomenu.freeflow.FlowOnClickListener;
import com.fenletor.gomenu.freeflow.Page;
import com.fenletor.gomenu.menu.LocaleMenu;
import com.fenletor.gomenu.shoppingcart.Category;
import com.fenletor.gomenu.shoppingcart.ShoppingCartHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

/**
 * Registered as the pager's page-change listener in buildMenuPager so a swipe updates which
 * category button is activated.
 */
public class MenuListFragment extends Fragment implements ViewPager.OnPageChangeListener {
	public static final String TAG = "MenuListFragment";
	/**
	 * Used both as the category bar's view id and in the pager's BELOW rule, which keeps the pager
	 * under the bar.
	 */
	public static final int categoryID = 888;
	/**
	 * Static, so it is shared by every instance; passed to setCurrentItem when a category button
	 * is tapped.
	 */
	public static boolean smoothScroll = true;

	public ViewPager mPager;
	private RelativeLayout bottomBar;
	RelativeLayout mainFrame;
	RelativeLayout layoutFrame;
	RelativeLayout navigationBar;
	LinearLayout categoryBar;
	List<Category> categoryList;

	private Button backButton, returnButton;

	MenuPagerAdapter adapter;
	/**
	 * Rebuilt on every getViewPager call; only its first element is used.
	 */
	private ViewPager[] listViewPager;
	private Vector<ViewPager> mViewPagerList;

	boolean isShowCallOfService = false;
	boolean isShowLoadPreorder = false;
	boolean isShowPromotion = false;

	/**
	 * Read once when the fragment instance is constructed, so later changes in ShoppingCartHelper
	 * are not picked up by this instance.
	 */
	int navigationWidth = ShoppingCartHelper.getNavigationWidth();
	List<Page> pageList = ShoppingCartHelper.getPageList();

	/**
	 * Loaded from preferences in buildMenuPager and handed to the adapter; stays 0 if the
	 * preference is absent.
	 */
	long serverTimeInterval = 0;

	/**
	 * Trail of layout pages from the root; the index of each page is the position value used by
	 * setLayout and setBackButton.
	 */
	private ArrayList<Page> breadcrumb = new ArrayList<Page>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_menu_list, container, false);

		bottomBar = (RelativeLayout) v.findViewById(R.id.bottomLayout);
		mainFrame = (RelativeLayout) v.findViewById(R.id.mainFrame);
		navigationBar = (RelativeLayout) v.findViewById(R.id.navigationBar);
		backButton = (Button) v.findViewById(R.id.back_layout);
		returnButton = (Button) v.findViewById(R.id.button_call_service_back);

		// Set up the navigation
		double navigationFraction = ShoppingCartHelper.adjustWidthRatio(getActivity());
		// Example: navigationWidth 200 and a fraction of 0.83 give 166.0, which becomes 166 px;
		// floor always rounds down.
		int actualWidth = (int) Math.floor(navigationWidth
				* navigationFraction);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				actualWidth, RelativeLayout.LayoutParams.MATCH_PARENT);

		navigationBar.setLayoutParams(rp);
		FlowHelper.setNavigationBar(getActivity(), navigationBar,
				new FlowOnClickListener() {

					@Override
					public void setLayout(@NotNull Page page, int position) {
						MenuListFragment.this.setLayout(page);
					}

					@Override
					public void buildMenuPager(
							@NotNull ArrayList<String> productId, int position) {
						MenuListFragment.this.buildMenuPager(
								productId, position);
					}
				});

		// An empty page list makes get(0) throw, and any failure while showing the first page logs
		// the user out.
		try {
			setLayout(pageList.get(0));
		} catch (Exception e) {
			// No usable first page, log out
			GoMenuUIManager.processLogout(getActivity(), null);
		}

		// Set up the functions
		v.findViewById(R.id.button_confirm_order).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GoMenuUIManager.confirmOrder(getFragmentManager());
					}
				});

		v.findViewById(R.id.button_check_order).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GoMenuUIManager.checkOrder(getFragmentManager(),
								getActivity());

					}
				});

		v.findViewById(R.id.button_user_guide).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showUserGuide();
					}
				});

		// The three flags are re-read on each onCreateView, so preference changes take effect the
		// next time the view is built.
		SharedPreferences goMenuConfig = getActivity()
				.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		isShowCallOfService = goMenuConfig.getBoolean(
				GoMenuConfig.PREF_SHOW_CALL_OF_SERVICE, false);
		isShowLoadPreorder = goMenuConfig.getBoolean(
				GoMenuConfig.PREF_SHOW_LOAD_PREORDER, false);
		isShowPromotion = goMenuConfig.getBoolean(
				GoMenuConfig.PREF_SHOW_PROMOTION, false);
		if (isShowCallOfService) {
			v.findViewById(R.id.button_call_service).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Page page = CallServiceHelper.instance
									.showCallServiceMenu(getActivity(), v);
							if (page != null)
								setLayout(page);
						}
					});
		} else {
			(v.findViewById(R.id.button_call_service)).setVisibility(View.GONE);
			(v.findViewById(R.id.button_call_service_back))
					.setVisibility(View.GONE);
		}

		if (isShowLoadPreorder) {
			v.findViewById(R.id.button_load_preorder).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GoMenuUIManager.scanPreorder(getFragmentManager());
						}
					});
			((Button) v.findViewById(R.id.button_load_preorder))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
							R.dimen.menu_footer_button_text_size_en));
		} else {
			v.findViewById(R.id.button_load_preorder).setVisibility(View.GONE);
		}

		// check advertisement
		if (UpdateMenu.getAdvertImages().size() <= 0) {
			isShowPromotion = false;
		}
		if (isShowPromotion) {
			v.findViewById(R.id.button_show_promotion).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setShowPromotion();
						}
					});
		} else {
			v.findViewById(R.id.button_show_promotion).setVisibility(View.GONE);
		}

		// Setup the Locale
		v.findViewById(R.id.button_locale).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new LocaleMenu(getActivity(), v);
					}
				});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GoMenuUIManager.showAllBadgeView(getActivity());
	}

	/**
	 * Starts a new trail, so the page sits at position 0 and the back button is hidden.
	 */
	public void setLayout(Page page) {
		breadcrumb = new ArrayList<Page>();
		setLayout(page, 0);
	}

	/**
	 * position must be the page's index in breadcrumb. A value larger than the breadcrumb size
	 * makes setBackButton throw on the back-page lookup.
	 */
	public void setLayout(final Page page, final int position) {

		// Remove the old content from the menu head/pager/pager category
		if (layoutFrame != null) {
			mainFrame.removeView(layoutFrame);
		}
		// The pager and category bar are always added together, so both are removed and cleared
		// together.
		if (mPager != null) {
			mainFrame.removeView(mPager);
			mainFrame.removeView(categoryBar);
			mPager = null;
			categoryBar = null;
		}

		// contains uses equals. A page reached again through the back button is already in the
		// list and is not added twice.
		if (!breadcrumb.contains(page)) {
			breadcrumb.add(page);
		}

		// Display the layout
		layoutFrame = FlowHelper.generateLayoutPage(getActivity(), page,
				position, new FlowOnClickListener() {

					@Override
					public void setLayout(@NotNull Page page, int position) {
						MenuListFragment.this.setLayout(page, position);
					}

					@Override
					public void buildMenuPager(
							@NotNull ArrayList<String> productId, int position) {
						MenuListFragment.this.buildMenuPager(
								productId, position);
					}
				});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Fills the space to the right of the navigation bar and above the bottom bar.
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.navigationBar);
		lp.addRule(RelativeLayout.ABOVE, R.id.bottomLayout);

		layoutFrame.setLayoutParams(lp);
		mainFrame.addView(layoutFrame);
		ShoppingCartHelper.setCurrentPage(page);
		// fromLayout true means a back click also drops the last breadcrumb entry before showing
		// the previous page.
		setBackButton(position, true);
		setReturnButton(page);
	}

	/**
	 * Example: breadcrumb [A, B, C] and position 2 make the button show B. With fromLayout true a
	 * click trims the list to [A, B] and calls setLayout(B, 1). Pager content is never added to
	 * breadcrumb, so with fromLayout false nothing is removed.
	 */
	public void setBackButton(final int position, final boolean fromLayout) {

		if (position == 0) {
			backButton.setOnClickListener(null);
			backButton.setVisibility(View.GONE);
		} else {
			final Page page = breadcrumb.get(position - 1);
			backButton.setVisibility(View.VISIBLE);
			backButton.bringToFront();
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (fromLayout) {
						breadcrumb.remove((breadcrumb.size()-1));
					}
					setLayout(page, position - 1);
				}
			});
		}
	}

	public void setReturnButton(Page page) {

		// Requires page.getTag() to be non-null. The button appears only for a "callService" page
		// when call service is enabled and no navigation list is set.
		if (isShowCallOfService && page.getTag().equals("callService")
				&& ShoppingCartHelper.getNavigationList() == null) {
			returnButton.setVisibility(View.VISIBLE);
			returnButton.bringToFront();
			returnButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Goes back to the first top-level page with a new trail; an empty page list
					// causes a logout.
					try {
						Page page = pageList.get(0);
						setLayout(page);
						returnButton.setVisibility(View.GONE);
					} catch (Exception e) {
						GoMenuUIManager.processLogout(getActivity(), null);
					}
				}
			});
		} else {
			returnButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Searches only the top-level pages of pageList and returns the first match, or null if none
	 * match.
	 */
	public Page findPage(String tag) {
		for (int i = 0; i < pageList.size(); i++) {
			Page p = findPage(pageList.get(i), tag);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	public Page findPage(Page page, String tag) {
		// String.matches treats tag as a regular expression over the whole page tag, so a tag
		// "a.c" would also match a page tagged "abc".
		if (page.getTag().matches(tag)) {
			return page;
		}
		return null;
	}


	/**
	 * Replaces the whole MainActivityUI container. The back-stack name is the one that category
	 * buttons pop when tapped.
	 */
	private void showUserGuide() {
		FragmentTransaction tx = getFragmentManager().beginTransaction();
		tx.replace(R.id.MainActivityUI, new UserGuideFragment(), "userGuide");
		tx.addToBackStack("menuListBackStack");
		tx.commit();
	}

	private void setShowPromotion() {
		FragmentTransaction tx = getFragmentManager().beginTransaction();
		tx.replace(R.id.MainActivityUI, new ShowPromotionFragment(),
				"promotion");
		tx.addToBackStack("menuListBackStack");
		tx.commit();
	}

	/**
	 * Always creates a new, empty ViewPager and returns the single element of the one-element
	 * array.
	 */
	private ViewPager getViewPager() {
		mViewPagerList = new Vector<ViewPager>();
		mViewPagerList.add(new ViewPager(getActivity()));

		listViewPager = new ViewPager[mViewPagerList.size()];
		mViewPagerList.copyInto(listViewPager);
		return listViewPager[0];
	}

	public void buildMenuPager(ArrayList<String> productList, int position) {

		SharedPreferences sp = getActivity().getSharedPreferences(
				"goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		SharedPreferences goMenuConfig = getActivity().getSharedPreferences(
				"goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		serverTimeInterval = sp.getLong("serverTimeInterval", 0);
		// The default "00:00:00" gives midnight when no table open time is stored.
		String tableOpenTime = sp.getString("tableOpenTime",
				"00:00:00");

		// The value must be three colon-separated integers. Example: "18:30:15" moves today's date
		// to 18:30:15 and keeps the current milliseconds. Fewer parts throw
		// ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
		String[] timeParts = tableOpenTime.split(":");
		Calendar orderEntryDate = Calendar.getInstance();
		orderEntryDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
		orderEntryDate.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
		orderEntryDate.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));

		String specialOfferFilter = goMenuConfig.getString(
				GoMenuConfig.PREF_SPECIAL_OFFER_FILTER,
				GoMenuConfig.DEF_SPECIAL_OFFER_FILTER);
		categoryList = ShoppingCartHelper.findCategoryByCode(productList,
				orderEntryDate.getTimeInMillis(), specialOfferFilter, false);

		// With no matching categories, only a dialog is shown and the current content stays in
		// place.
		if (categoryList.size() > 0) { // at least one category

			// Remove the old content from the menu head/pager/pager category
			if (layoutFrame != null) {
				mainFrame.removeView(layoutFrame);
			}
			if (mPager != null) {
				mainFrame.removeView(mPager);
				mainFrame.removeView(categoryBar);
				mPager = null;
				categoryBar = null;
			}
			mPager = getViewPager();
			setBackButton(position, false);

			// A freshly created ViewPager has no children, so this branch runs on each successful
			// call.
			if (mPager.getChildCount() == 0) {
				// Must run before the pager is laid out, because the pager's BELOW rule refers to
				// the category bar's id. It also reads the categoryList assigned above.
				buildCategory();
				adapter = new MenuPagerAdapter(getActivity(), categoryList, serverTimeInterval);
				// Set the size
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				lp.addRule(RelativeLayout.RIGHT_OF, R.id.navigationBar);
				lp.addRule(RelativeLayout.ABOVE, R.id.bottomLayout);
				lp.addRule(RelativeLayout.BELOW, categoryID);
				mPager.setLayoutParams(lp);
				mPager.setOnPageChangeListener(this);
				// Leaves a 30 dp gap between adjacent category pages, converted to pixels for the
				// current screen.
				mPager.setPageMargin(Utils.convertDp2Pixels(getActivity(), 30));
				
				mPager.setHorizontalFadingEdgeEnabled(true);
				mPager.setFadingEdgeLength(10);
				mPager.setFilterTouchesWhenObscured(true);

				// Size the adapter once the frame has been laid out
				mainFrame.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
 
						@Override
						public void onGlobalLayout() {
							// removeOnGlobalLayoutListener exists from API 16; older releases only
							// have the older method name.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								mainFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								mainFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}

							// Example: a 1280 px wide frame with a 166 px navigation bar gives the
							// adapter a width of 1114 px.
							int menuWidth = mainFrame.getWidth() - navigationBar.getWidth();

							int menuHeight = mainFrame.getHeight();
							adapter.setMenuWidth(menuWidth);
							adapter.setMenuHeight(menuHeight);
							mPager.setAdapter(adapter);
						}
					});
			}

			// When the fragment has no view, the pager is not attached, though the category bar
			// has already been added to mainFrame.
			if (getView() == null) {
				Log.d(TAG, "null getView()");
			} else {
				mainFrame.addView(mPager);
			}
		} else {
			GoMenuUIManager.openDialog(getActivity(),
					R.string.dialog_title, getActivity().getString(
							R.string.no_categories_available));
		}
	}

	/**
	 * Adds one button per category in list order. Each button's id and its category's viewId equal
	 * its index, which is also the pager page index.
	 */
	public void buildCategory() {

		/**
		 * Create the category bar
		 */
		categoryBar = new LinearLayout(getActivity());
		categoryBar.setGravity(Gravity.CENTER);
		categoryBar.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				Math.round(getResources().getDimension(
						R.dimen.menu_header_height)));
		rparams.addRule(RelativeLayout.RIGHT_OF, R.id.navigationBar);
		categoryBar.setLayoutParams(rparams);

		categoryBar.setId(categoryID);
		mainFrame.addView(categoryBar);

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		SharedPreferences sp = getActivity().getSharedPreferences(
				"goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		String tableOpenTime = sp.getString("tableOpenTime",
				"00:00:00");
		String[] timeParts = tableOpenTime.split(":");
		Calendar orderEntryDate = Calendar.getInstance();
		orderEntryDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
		orderEntryDate.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
		orderEntryDate.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));
		for (Category category : categoryList) {
			// Inflated without attaching so the button can be added to the bar explicitly on the
			// next lines.
			Button categoryButton = (Button) inflater.inflate(
					R.layout.category_button, categoryBar,
					false/* attachToRoot */).findViewById(R.id.category_button);
			categoryButton.setText(category.getName());
			categoryBar.addView(categoryButton);
			// The button was just added, so this is its index. Example: the third category gives
			// childCount 3 and viewId 2.
			final int viewId = categoryBar.getChildCount() - 1;
			if (viewId == 0) {
				categoryButton.setActivated(true);
			}
			categoryButton.setId(viewId);
			category.setViewId(viewId);

			// The badge wraps the button. The badge's parent is tagged with the Category so
			// onPageSelected can find the button through badge.getTarget().
			category.badge = new BadgeView(getActivity(), categoryButton);
			category.badge.setText("0");

			((ViewGroup) category.badge.getParent()).setTag(category);

			categoryButton.setTag("categoryBtn");

			categoryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Pops each "menuListBackStack" entry inclusively, closing the user guide or
					// promotion screen before switching to the tapped category.
					for (int i = 0; i < getFragmentManager()
							.getBackStackEntryCount(); i++) {

						FragmentManager.BackStackEntry entry = getFragmentManager()
								.getBackStackEntryAt(i);
						if (entry.getName() != null) {
							if (entry.getName().equals("menuListBackStack")) {
								getFragmentManager().popBackStack(
										"menuListBackStack",
										FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}
						}
					}
					// viewId is both the button index and the pager page index.
					mPager.setCurrentItem(viewId, smoothScroll);
				}
			});
		}
	}

	/**
	 * Redraws the last page in the trail at its own position. An empty breadcrumb throws
	 * IndexOutOfBoundsException.
	 */
	public void refreshPage() {
		int position = breadcrumb.size() - 1;
		Page page = breadcrumb.get(position);
		setLayout(page, position);
	}

	/**
	 * adapter is only set by buildMenuPager, so this relies on a category pager having been built.
	 */
	public void sortItems(int sortType) {
		adapter.sortItems(sortType);
	}

	/**
	 * This method will be invoked when a new page becomes selected.
	 * 
	 * @param position
	 *            Position index of the new selected page.
	 */
	@Override
	public void onPageSelected(int position) {
		// Child index equals page index because buttons are added in category order. Only the
		// child at position is activated.
		for (int i = 0; i < categoryBar.getChildCount(); i++) {
			View c = categoryBar.getChildAt(i);
			Object tag = c.getTag();
			Button b = null;
			// A child is either the plain button tagged "categoryBtn" or a container tagged with
			// its Category, from which the button is taken via the badge.
			if (tag instanceof String) {
				if (((String) tag).equals("categoryBtn")) {
					b = ((Button) c);
				}
			} else if (tag instanceof Category) {
				b = (Button) ((Category) tag).badge.getTarget();
			}

			c.getLayoutParams();
			if (i == position) {
				b.setActivated(true);
			} else {
				b.setActivated(false);
			}

		}
	}

	/**
	 * Invoked when the current page is scrolled; nothing to do here.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Called when the scroll state changes.
	 * 
	 * @param state
	 *            The new scroll state.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// Every scroll state is ignored; the switch only lists them.
		switch (state) {
		case ViewPager.SCROLL_STATE_DRAGGING:
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			break;
		case ViewPager.SCROLL_STATE_IDLE:
			break;
		}
	}
}
