/*
 * Index describes one entry with a time, label, sequence number, duration and its list of pages.
 * It can also have a navigation bar of Flow elements with a width. The constructor used decides
 * hasNavBar.
 */
package com.fenletor.gomenu.freeflow;

import java.util.List;

public class Index {


    String time;
    String label;
    boolean hasNavBar; //true when built with a navigation list
    int seq;
    int duration;
    List<Flow> navigationList;
    List<Page> pageList;

    int navigationWidth;

    /**
     * Leaves navigationWidth at 0 and navigationList null, so callers should check isHasNavBar
     * before using either.
     */
    public Index(String time, String label, List<Page> pageList, int seq, int duration) {
        this.time = time;
        this.label = label;
        this.pageList = pageList;
        this.seq = seq;
        this.duration = duration;
        this.hasNavBar = false;
        this.navigationList = null;
    }

    /**
     * Sets hasNavBar to true even when navigationList is null.
     */
    public Index(String time, String label, List<Page> pageList, List<Flow> navigationList, int navigationWidth, int seq, int duration) {
        this.time = time;
        this.label = label;
        this.hasNavBar = true;
        this.seq = seq;
        this.duration = duration;
        this.navigationList = navigationList;
        this.navigationWidth = navigationWidth;
        this.pageList = pageList;
    }

    public String getTime() {
        return time;
    }

    public String getLabel() {
        return label;
    }

    public boolean isHasNavBar() {
        return hasNavBar;
    }

    public int getSeq() {
        return seq;
    }

    public int getDuration() {
        return duration;
    }

    public List<Flow> getNavigationList() {
        return navigationList;
    }

    public int getNavigationWidth() {
        return navigationWidth;
    }

    public List<Page> getPageList() {
        return pageList;
    }
}
