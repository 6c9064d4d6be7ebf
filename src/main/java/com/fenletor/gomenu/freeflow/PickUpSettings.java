/*
 * PickUpSettings holds the grid, number and title settings of a pick-up element. It is built once
 * by Flow's pick-up constructor and then read through getters.
 */
package com.fenletor.gomenu.freeflow;

public class PickUpSettings {
    /**
     * The constructor does not set this field, so it stays false unless code in this package
     * assigns it.
     */
    boolean screenSaver;
    boolean callNumber;
    int row;
    int col;
    String direction;
    int numberLength;
    String title;
    String titleFontColour;
    int titleFontSize;
    String queueFontColour;
    int queueFontSize;

    /**
     * Stores each argument unchanged; nothing checks row, col or numberLength for zero or negative
     * values.
     */
    public PickUpSettings(int row, int col, String direction, int numberLength, String title, String titleFontColour, int titleFontSize, String queueFontColour, int queueFontSize, boolean callNumber) {
        this.row = row;
        this.col = col;
        this.direction = direction;
        this.numberLength = numberLength;
        this.title = title;
        this.titleFontSize = titleFontSize;
        this.titleFontColour = titleFontColour;

        this.queueFontSize = queueFontSize;
        this.queueFontColour = queueFontColour;

        this.callNumber = callNumber;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getDirection() {
        return direction;
    }

    public int getNumberLength() {
        return numberLength;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleFontSize() {
        return titleFontSize;
    }

    public int getQueueFontSize() {
        return queueFontSize;
    }

    public boolean isCallNumber() {
        return callNumber;
    }

    public boolean isScreenSaver() {
        return screenSaver;
    }
}
