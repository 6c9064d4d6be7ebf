/*
 * Holds one menu category: its id, names, flags for display and availability, checked and reload
 * states, an icon size code and image paths. A category can point to sibling Category objects for
 * Chinese, English and Japanese. getName and getBaseName read from the sibling that matches the
 * device's default language. setImages trims the given image paths and records whether the
 * Chinese-language image file exists on disk.
 */
package com.fenletor.gomenu.shoppingcart;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.net.URI;
import java.util.Locale;

public class Category {

    /**
     * Allowed icon size codes; setIcon stores any other value as ICON_UNSPECIFIED.
     */
    public static final int ICON_SIZE_1 = 1;
    public static final int ICON_SIZE_2 = 2;
    public static final int ICON_SIZE_3 = 3;
    public static final int ICON_SIZE_4 = 4;
    public static final int ICON_SIZE_6 = 6;
    public static final int ICON_SIZE_8 = 8;
    public static final int ICON_SIZE_10 = 10;
    public static final int ICON_UNSPECIFIED = -1;

    public String name;
    public String baseName;
    public String id;
    public int qty = 0;
    public boolean show;
    public boolean available;
    public boolean specialOffer;
    public boolean isCombo;
    public BadgeView badge;
    public boolean isChecked = false;
    public boolean isReload = false;
    public int viewId;
    /**
     * Starts unspecified and changes only through setIcon, which limits it to the listed size
     * codes.
     */
    private int icon = ICON_UNSPECIFIED;
    public String imageTC;
    public String imageEN;
    public String imageJP;
    public String imageUrl;
    public boolean imageExist;
    /**
     * Per-language copies of this category; getName and getBaseName need the one matching the
     * device language, and need CHINESE as the fallback.
     */
    public Category JAPANESE;
    public Category ENGLISH;
    public Category CHINESE;

    public Category() {
    }

    /**
     * Instantiates a new category.
     *
     * @param name the category name
     */
    public Category(String name) {
        this();
        this.name = name;
        this.baseName = name;
    }

    /**
     * Lets the shown name differ from the base name; the one-argument constructor sets both to the
     * same value.
     */
    public Category(String name, String baseName) {
        this();
        this.name = name;
        this.baseName = baseName;
    }

    /**
     * Instantiates a new category.
     *
     * @param name     the category name
     * @param isCombo  the isCombo
     * @param todayAdj the special offer
     */
    public Category(String id, String name, boolean todayAdj, boolean isCombo, boolean show) {
        // A category built this way is always marked available, and todayAdj becomes the special
        // offer flag.
        this(name);
        this.id = id;
        this.available = true;
        this.specialOffer = todayAdj;
        this.isCombo = isCombo;
        this.show = show;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean isReload() {
        return isReload;
    }

    public void setReload(boolean isReload) {
        this.isReload = isReload;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public int getIcon() {
        return this.icon;
    }

    public void setIcon(int icon) {
        // For example, 4 is kept, while 5 or 0 becomes ICON_UNSPECIFIED (-1).
        this.icon = (icon == ICON_SIZE_1 || icon == ICON_SIZE_2 || icon == ICON_SIZE_3
                || icon == ICON_SIZE_4 || icon == ICON_SIZE_6 || icon == ICON_SIZE_8
                || icon == ICON_SIZE_10 ? icon : ICON_UNSPECIFIED);
    }

    public String getName() {
        try {
            // Only the language code of the default locale is compared, so every region of a
            // language matches; Chinese in Taiwan and Chinese in mainland China both give "zh".
            String language = Locale.getDefault().getLanguage();
            if (language.equals(Locale.CHINESE.getLanguage()))
                return CHINESE.name;
            else if (language.equals(Locale.ENGLISH.getLanguage()))
                return ENGLISH.name;
            else if (language.equals(Locale.JAPANESE.getLanguage()))
                return JAPANESE.name;
        } catch (Exception e) {
        }
        // Reached for languages other than the three, and after any exception above is swallowed,
        // such as a missing sibling; CHINESE must be set or this line throws.
        return CHINESE.name;
    }

    public String getId()
    {
        return this.id;
    }

    public String getBaseName() {
        try {
            String language = Locale.getDefault().getLanguage();
            if (language.equals(Locale.CHINESE.getLanguage()))
                return CHINESE.baseName;
            else if (language.equals(Locale.ENGLISH.getLanguage()))
                return ENGLISH.baseName;
            else if (language.equals(Locale.JAPANESE.getLanguage()))
                return JAPANESE.baseName;
        } catch (Exception e) {

        }
        // Same fallback as getName: other languages and swallowed exceptions end here, which needs
        // CHINESE to be set.
        return CHINESE.baseName;
    }

    public void setImages(String imageTC, String imageEN, String imageJP, String imageUrl) {
        // All three image paths must be non-null because they are trimmed; imageUrl is stored
        // untrimmed.
        this.imageTC = imageTC.trim();
        this.imageEN = imageEN.trim();
        this.imageJP = imageJP.trim();
        this.imageUrl = imageUrl;
        // The trimmed Chinese path must be an absolute file URI such as one starting with file:/,
        // or URI.create or the File constructor throws; only this image's existence is checked.
        File imageFile = new File(URI.create(this.imageTC));
        this.imageExist = imageFile.exists();
    }

    /**
     * Copies the three image paths and the existence flag from another category without checking
     * the files again; imageUrl is left as it was.
     */
    public void setImages(Category item) {
        this.imageTC = item.imageTC;
        this.imageEN = item.imageEN;
        this.imageJP = item.imageJP;
        this.imageExist = item.imageExist;
    }

}
