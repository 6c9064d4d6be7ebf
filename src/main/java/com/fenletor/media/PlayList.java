/*
 * Holds one schedule entry, a day string plus its play items, which PlaybackController matches
 * against today's weekday number or "excluding".
 */
package com.fenletor.media;

import java.util.List;

public class PlayList{
	private String day;
	
	private List<PlayItem> playItemList;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public List<PlayItem> getPlayItemList() {
		return playItemList;
	}

	public void setPlayItemList(List<PlayItem> playItemList) {
		this.playItemList = playItemList;
	}
}
