package com.fenletor.gomenu.freeflow;

import com.fenletor.gomenu.shoppingcart.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * One free-flow screen from layoutFlow.json: its tag and the flows placed on it. A page without
 * a "tag" has the tag "", and a page whose layout failed to parse keeps a null flow list.
 */
public class Page {

    String tag = "";
    List<Flow> flow;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<Flow> getFlow() {
        return flow;
    }

    public void setFlow(List<Flow> flow) {
        this.flow = flow;
    }

    /**
     * The items of this page's item flows, in flow order. Empty when the page has no flows.
     */
    public List<Item> getItemsOnPage() {
        List<Item> items = new ArrayList<>();
        if (flow != null) {
            for (Flow f : flow) {
                if (f.getType() == Flow.TYPE_ITEM && f.getItem() != null) {
                    items.add(f.getItem());
                }
            }
        }
        return items;
    }
}
