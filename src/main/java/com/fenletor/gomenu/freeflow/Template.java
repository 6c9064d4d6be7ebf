/*
 * Template groups the Layout slots used to draw an item element, along with an id, a name and an
 * overall size.
 */
package com.fenletor.gomenu.freeflow;

import java.util.ArrayList;
import java.util.List;

public class Template {
    int templateId;
    String templateName;
    int height, width;
    List<Layout> layoutList;

    public Template(int templateId, String templateName, int height, int width, List<Layout> layoutList) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.height = height;
        this.width = width;
        this.layoutList = layoutList;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * A null list is replaced by a new empty list and kept. This method therefore never returns
     * null, and later calls return that same list.
     */
    public List<Layout> getLayoutList() {
        if (layoutList == null)
            layoutList = new ArrayList<>();
        return layoutList;
    }
}
