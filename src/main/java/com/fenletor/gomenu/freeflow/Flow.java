/*
 * Flow holds one placed element of a menu page: its position and size, a type code, and only the
 * fields that type uses. Each typed constructor first runs the positional one, then fills its own
 * fields and sets type to one of the constants below. The positional constructor alone leaves type
 * at 0. Item elements carry an Item and a Template for drawing it, and pick-up elements build
 * their own PickUpSettings. Any element can also point to a next Page and carry a tag, link,
 * category and filter keys through its setters.
 */
package com.fenletor.gomenu.freeflow;

import android.graphics.Typeface;
import android.view.Gravity;

import com.fenletor.gomenu.shoppingcart.Item;

import java.util.ArrayList;

public class Flow {

    public static final int TYPE_IMAGE=1;
    public static final int TYPE_ITEM=2;

    public static final int TYPE_TEXT=3;
    public static final int TYPE_PICKUP=4;
    public static final int TYPE_SLIDESHOW=5;
    public static final int TYPE_WEBVIEW=6;
    public static final int TYPE_CALLSERVICE=7;
    /**
     * Per-language image names. The constructors that set them trim each one, so a null name
     * passed there throws NullPointerException. The item constructor sets all three to "", so the
     * getters return "" for items rather than null.
     */
    String imageTC;
    String imageEN;
    String imageJP;
    String imageTCUrl;
    String imageENUrl;
    String imageJPUrl;

    /**
     * Position and size are stored as given; no constructor checks them for zero or negative
     * values.
     */
    int x,y,height,width;
    String tag;
    int type;
    Item item;
    int templateId;
    String link;
    ArrayList<String> category;
    ArrayList<String> filterKey;
    boolean filterKeyMatchDisableOthers=false;
    String webViewUrl;
    String callServiceKey;

    Template template;

    String text;
    int fontSize;
    String fontColor;
    String fontFamily;
    int fontStyle;
    int textAlign;
    int lines;
    String bgColor;

    /**
     * -1 means no idle timer is set, and isIdleShow treats it as an off switch.
     */
    int idleTimer = -1;
    boolean idleShow;

    PickUpSettings pickUpSettings;

    Page nextLayout;

    /**
     * Leaves type at 0, which matches none of the TYPE_ constants, and every other field at its
     * default. The other constructors call this one first.
     */
    public Flow(int x, int y, int height, int width){
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
    }

    public Flow(int x, int y, int height, int width, Item item, int templateId, Template template) {
        this(x, y, height, width);
        imageTC="";
        imageEN="";
        imageJP="";
        this.item = item;
        this.templateId = templateId;
        this.template = template;
        this.type = TYPE_ITEM;
    }

    /**
     * The one URL is copied into all three language URL fields, so the three getters return the
     * same value until a setter changes one of them.
     */
    public Flow(String imageTC, String imageEN, String imageJP, String imageUrl, int x, int y, int height, int width) {
        this(x,y,height,width);
        this.imageTC=imageTC.trim();
        this.imageEN=imageEN.trim();
        this.imageJP=imageJP.trim();
        this.imageTCUrl=imageUrl;
        this.imageENUrl=imageUrl;
        this.imageJPUrl=imageUrl;
        this.type = TYPE_IMAGE;
    }

    public Flow(String imageTC, String imageEN, String imageJP, String imageTCUrl, String imageENUrl, String imageJPUrl, int x, int y, int height, int width) {
        this(x,y,height,width);
        this.imageTC=imageTC.trim();
        this.imageEN=imageEN.trim();
        this.imageJP=imageJP.trim();
        this.imageTCUrl=imageTCUrl;
        this.imageENUrl=imageENUrl;
        this.imageJPUrl=imageJPUrl;
        this.type = TYPE_IMAGE;
    }

    public Flow(int x, int y, int height, int width, String text, int fontSize, String fontColor, String fontStyle, String textAlign, String fontFamily){
        this(x,y,height,width);
        this.text = text;
        this.fontSize = fontSize;
        this.fontColor = fontColor;

        // fontStyle and textAlign must be non-null because equals is called on them. A style
        // string other than "bold", "italic" or "bold|italic" leaves fontStyle at 0, which is
        // Typeface.NORMAL.
        if (fontStyle.equals("bold"))
            this.fontStyle = Typeface.BOLD;
        if (fontStyle.equals("italic"))
            this.fontStyle = Typeface.ITALIC;
        if (fontStyle.equals("bold|italic"))
            this.fontStyle = Typeface.BOLD_ITALIC;

        // An unmatched alignment string leaves textAlign at 0, which is Gravity.NO_GRAVITY.
        // Layout, by contrast, starts at CENTER_VERTICAL.
        if (textAlign.equals("left"))
            this.textAlign = Gravity.START | Gravity.CENTER_VERTICAL;
        if (textAlign.equals("center"))
            this.textAlign = Gravity.CENTER;
        if (textAlign.equals("right"))
            this.textAlign = Gravity.END | Gravity.CENTER_VERTICAL;

        // A name such as "Roboto" becomes "fonts/Roboto.ttf", while null stays null, so callers
        // can tell that no family was given.
        if (fontFamily == null)
            this.fontFamily = null;
        else
            this.fontFamily = "fonts/" + fontFamily + ".ttf";
        this.type = TYPE_TEXT;

    }

    /**
     * Every argument after width is passed straight to PickUpSettings in the same order.
     */
    public Flow(int x, int y, int height, int width, int row, int col, String direction, int numberLength, String title, String titleFontColour, int titleFontSize, String queueFontColour, int queueFontSize, boolean callNumber) {
        this(x, y, height, width);
        this.pickUpSettings = new PickUpSettings(row, col, direction, numberLength, title, titleFontColour, titleFontSize, queueFontColour, queueFontSize, callNumber);
        this.type = TYPE_PICKUP;
    }

    public Flow(int x, int y, int height, int width, String webViewUrl) {
        this(x,y,height,width);
        this.webViewUrl = webViewUrl;
        this.type = TYPE_WEBVIEW;
    }

    /**
     * Builds an image element like the one-URL image constructor, but with type TYPE_CALLSERVICE
     * and a callServiceKey. The single URL fills all three language URL fields.
     */
    public Flow(String imageTC, String imageEN, String imageJP, String imageTCUrl, int x, int y, int height, int width, String callServiceKey) {
        this(x,y,height,width);
        this.imageTC=imageTC.trim();
        this.imageEN=imageEN.trim();
        this.imageJP=imageJP.trim();
        this.imageTCUrl=imageTCUrl;
        this.imageENUrl=imageTCUrl;
        this.imageJPUrl=imageTCUrl;
        this.callServiceKey=callServiceKey;
        this.type = TYPE_CALLSERVICE;
    }

    public String getImageTC() {
        return imageTC;
    }

    public void setImageTC(String imageTC) {
        this.imageTC = imageTC;
    }

    public String getImageEN() {
        return imageEN;
    }

    public void setImageEN(String imageEN) {
        this.imageEN = imageEN;
    }

    public String getImageJP() {
        return imageJP;
    }

    public void setImageJP(String imageJP) {
        this.imageJP = imageJP;
    }

    public String getImageTCUrl() {
        return imageTCUrl;
    }

    public String getImageENUrl() {
        return imageENUrl;
    }

    public void setImageENUrl(String imageENUrl) {
        this.imageENUrl = imageENUrl;
    }

    public String getImageJPUrl() {
        return imageJPUrl;
    }

    public void setImageJPUrl(String imageJPUrl) {
        this.imageJPUrl = imageJPUrl;
    }

    public void setImageTCUrl(String imageTCUrl) {
        this.imageTCUrl = imageTCUrl;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * True once setNextLayout has been given a non-null Page.
     */
    public boolean hasNextLayout() {
        return nextLayout != null;
    }

    public Page getNextLayout() {
        return nextLayout;
    }

    public void setNextLayout(Page nextLayout) {
        this.nextLayout = nextLayout;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public ArrayList<String> getCategory() {
        return category;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getCategory.
     */
    public void setCategory(ArrayList<String> category) {
        this.category = category;
    }

    public ArrayList<String> getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(ArrayList<String> filterKey) {
        this.filterKey = filterKey;
    }

    public boolean isFilterKeyMatchDisableOthers() {
        return filterKeyMatchDisableOthers;
    }

    public void setFilterKeyMatchDisableOthers(boolean filterKeyMatchDisableOthers) {
        this.filterKeyMatchDisableOthers = filterKeyMatchDisableOthers;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public String getText() {
        return text;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public PickUpSettings getPickUpSettings() {
        return pickUpSettings;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public int getIdleTimer() {
        return idleTimer;
    }

    public void setIdleTimer(int idleTimer) {
        this.idleTimer = idleTimer;
    }

    /**
     * While idleTimer is still -1, this returns false whatever idleShow holds. For example,
     * setIdleShow(true) alone gives false, and after setIdleTimer(30) the same flag gives true.
     */
    public boolean isIdleShow() {
        if (idleTimer == -1)
            return false;
        else
            return idleShow;
    }

    public void setIdleShow(boolean idleShow) {
        this.idleShow = idleShow;
    }
}
