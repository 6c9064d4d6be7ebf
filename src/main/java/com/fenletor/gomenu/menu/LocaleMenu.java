/*
 * Shows a popup of language choices anchored to a view and switches the app locale to the one
 * picked. The two-argument constructor does all the work. It inflates the menu into a separate
 * PopupMenu, hides the entry for the language already in use, attaches the click handler and shows
 * the popup at once, so constructing the object is what displays it. A choice calls
 * GoMenuUIManager.changeLocale with the context passed to the constructor.
 */
package com.fenletor.gomenu.menu;

import android.content.Context;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuUIManager;

import java.util.Locale;

public class LocaleMenu extends PopupMenu {
    private final static String TAG = LocaleMenu.class.getSimpleName();

    private Context mContext;

    /**
     * Only calls the superclass: it builds, hides and shows nothing, and it leaves mContext null.
     */
    public LocaleMenu(Context context) {
        super(context, null);
    }

    public LocaleMenu(final Context context, View v) {
        super(context, v);

        mContext = context;

        final PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.locale_menu, popup.getMenu());

        // hide the current locale
        String localeLanguage = Locale.getDefault().getLanguage();
        // Only the language part of the default locale is compared. For example, a default of
        // language "ja" in any region hides just the Japanese item, while Chinese and English stay
        // visible; any other language hides none.
        if (localeLanguage.equals(Locale.CHINESE.getLanguage())) {
            popup.getMenu().findItem(R.id.menu_locale_zh).setVisible(false);
        } else if (localeLanguage.equals(Locale.ENGLISH.getLanguage())) {
            popup.getMenu().findItem(R.id.menu_locale_en).setVisible(false);
        } else if (localeLanguage.equals(Locale.JAPANESE.getLanguage())) {
            popup.getMenu().findItem(R.id.menu_locale_ja).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                try {

                    switch (item.getItemId()) {

                        case R.id.menu_locale_zh:
                            // Locale.CHINESE.toString() yields the language code "zh"; the English
                            // and Japanese cases below pass "en" and "ja" the same way.
                            GoMenuUIManager.changeLocale(context, Locale.CHINESE.toString());
                            return true;
                        case R.id.menu_locale_en:
                            GoMenuUIManager.changeLocale(context, Locale.ENGLISH.toString());
                            return true;
                        case R.id.menu_locale_ja:
                            GoMenuUIManager.changeLocale(context, Locale.JAPANESE.toString());
                            return true;
                        default:
                            return onMenuItemClick(item);
                    }

                } catch (Exception e) {
                    // A failure while changing the locale is only logged, and the handler then
                    // reports the click as unhandled by returning false.
                    Log.e(TAG, e.toString());
                }
                return false;
            }
        });

        popup.show();
    }
}
