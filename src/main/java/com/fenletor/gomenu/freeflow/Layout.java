/*
 * Layout is one positioned slot inside a Template, tied to a mapping string. Its type is set after
 * construction by one of the setTypeAs methods, and until then type stays 0, which matches no
 * TYPE_ constant. Text slots also carry font size, colour, style, alignment, line count and font
 * family. These are converted from strings the same way Flow's text constructor does it.
 */
package com.fenletor.gomenu.freeflow;

import android.graphics.Typeface;
import android.view.Gravity;

public class Layout {

    public static final int TYPE_TEXT=1;
    public static final int TYPE_IMAGE=2;
    public static final int TYPE_OPTIONLIST=3;


    int x,y,width,height;
    String fontColor = "";
    String mapping;
    /**
     * textAlign starts as Gravity.CENTER_VERTICAL, and a layout keeps it unless "left", "center"
     * or "right" is given. fontColor starts as "" rather than null.
     */
    int type, fontSize, fontStyle, textAlign = Gravity.CENTER_VERTICAL, lines;
    String fontFamily;
    public Layout(int x, int y, int width, int height, String mapping) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.mapping = mapping;
    }

    /**
     * Sets only type, size and lines; colour, style, alignment and family keep their current
     * values.
     */
    public void setTypeAsText(int fontSize, int lines) {
        this.type = TYPE_TEXT;
        this.fontSize = fontSize;
        this.lines = lines;
    }

    /**
     * fontStyle and textAlign must be non-null. An unmatched string leaves that field as it was,
     * so a second call with an unknown style keeps the style from the first call.
     */
    public void setTypeAsText(int fontSize, String fontColor, String fontStyle, String textAlign, int lines, String fontFamily) {
        setTypeAsText(fontSize, lines);
        this.fontColor = fontColor;

        if (fontStyle.equals("bold"))
            this.fontStyle = Typeface.BOLD;
        if (fontStyle.equals("italic"))
            this.fontStyle = Typeface.ITALIC;
        if (fontStyle.equals("bold|italic"))
            this.fontStyle = Typeface.BOLD_ITALIC;

        if (textAlign.equals("left"))
            this.textAlign = Gravity.START | Gravity.CENTER_VERTICAL;
        if (textAlign.equals("center"))
            this.textAlign = Gravity.CENTER;
        if (textAlign.equals("right"))
            this.textAlign = Gravity.END | Gravity.CENTER_VERTICAL;

        // For example, "Roboto" becomes "fonts/Roboto.ttf".
        if (fontFamily == null)
            this.fontFamily = null;
        else
            this.fontFamily = "fonts/" + fontFamily + ".ttf";

    }

    /**
     * Changes only type; any text settings from an earlier setTypeAsText call remain.
     */
    public void setTypeAsImage(){
        this.type = TYPE_IMAGE;
    }
    public void setTypeAsOptionList(){
        this.type = TYPE_OPTIONLIST;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMapping() {
        return mapping;
    }

    public int getType() {
        return type;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getFontColor() {
        return fontColor;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public int getLines() {
        return lines;
    }

    public String getFontFamily() {
        return fontFamily;
    }
}
