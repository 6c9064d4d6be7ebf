package com.fenletor.gomenu.freeflow;

/**
 * Screen-design settings at the top of layoutFlow.json. width and height are the design size
 * the flows' positions refer to. orientation is 2 for portrait and 1 for landscape.
 * The no-arg settings (before a layout is loaded) have black text on white and a 0 size.
 */
public class FlowSettings {

    int orientation = 1;
    String backgroundColor = "#FFFFFF";
    String fontColor = "#000000";
    int height;
    int width;

    public FlowSettings() {
    }

    public FlowSettings(int orientation, String backgroundColor, String fontColor, int height, int width) {
        this.orientation = orientation;
        this.backgroundColor = backgroundColor;
        this.fontColor = fontColor;
        this.height = height;
        this.width = width;
    }

    public String getFontColor() {
        return fontColor;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
