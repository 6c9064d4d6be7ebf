package com.fenletor.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

/**
 * Base of the display widgets drawn into a container view: it holds the context, the parent
 * container and the font colour. init() builds the views into the parent, stop() takes them out
 * again.
 */
public class BaseLayoutType {
	private Context context;
	private ViewGroup parent;
	private int fontColor = Color.BLACK;

	public BaseLayoutType(Context context) {
		this.context = context;
	}

	/**
	 * Subclasses add their views to the parent first and then call this. True when a parent has
	 * been set.
	 */
	public boolean init() {
		return parent != null;
	}

	/**
	 * Removes every view from the parent and forgets it.
	 */
	public void stop() {
		if (parent != null) {
			parent.removeAllViews();
			parent = null;
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ViewGroup getParent() {
		return parent;
	}

	public void setParent(ViewGroup parent) {
		this.parent = parent;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}
}
