/*
 * Enumerates the two play item kinds, each with an int code, and at class load fills a SparseArray
 * mapping every code back to its constant.
 */
package com.fenletor.media;

import android.util.SparseArray;

public enum PlayItemType {
	File(1),
	Network(2);
	
	private final int value; 
	private static final SparseArray<PlayItemType> intToTypeMap = new SparseArray<PlayItemType>();
	  
	  static {
		for (PlayItemType playItemType : PlayItemType.values()) {
			intToTypeMap.put(playItemType.value, playItemType);
	    }
	}
	   
	private PlayItemType(int value) {
		this.value = value;
	}
}
