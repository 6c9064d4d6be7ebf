/*
 * Builds a weekly time-of-day video schedule and hands out its items in order. setWeeklyPlayList
 * parses playlist elements into per-day PlayList objects and a list of excluded dates. getPlayList
 * picks today's list using the clock from PlaybackManager. getCurrentItem and getItem then walk
 * that list to an item whose start and end window contains the current time. The playing flag on
 * each PlayItem is the only record of position, so getItem clears it on the old item and sets it
 * on the new one. mPlayList is static, so the fallback list is shared by every controller
 * instance.
 */
package com.fenletor.media;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlaybackController {
    private static final String TAG = "PlaybackController";
	private static List<PlayItem> mPlayList;
	
	private Object mediaObject;

    /**
     * Set by getItem to true when a step runs past the end of the list and to false on an in-range
     * forward step; a backward step leaves it unchanged.
     */
    private boolean isLast = false;
    /**
     * Parses excludingDays dates and is reused in getPlayList, so both sides of the date
     * comparison fall on midnight of their day.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	private List<PlayList> weeklyPlayLists = new ArrayList<>();
    private List<Date> excludingDayList = new ArrayList<>();
	
    private boolean loop;
    
    public void setPlayList(List<PlayItem> playList) {
    	mPlayList = playList;
    }
    
    public void setPlayList(String[] playList) {
    	// If a weekly list matches today, mPlayList becomes that list, so it is the one cleared
    	// and refilled; otherwise the shared fallback list is.
    	mPlayList = getPlayList();
    	
    	mPlayList.clear();
    	for (String playItem : playList) {
			mPlayList.add(new PlayItem(playItem));
		}
    }
    
    public ArrayList<PlayItem> createDailyPlayList(NodeList items, String path) {
    	ArrayList<PlayItem> playItems =  new ArrayList<>();
		for(int i = 0; i < items.getLength(); i++){
			Element item = (Element)items.item(i);
			String time = item.getAttribute("time");
			// A time attribute of "08:00-12:30" gives a start of "08:00:00" and an end of
			// "12:30:00"; with no '-', indexOf returns -1 and substring throws.
			String startTime = time.substring(0, time.indexOf("-"))+":00";
			String endTime = time.substring(time.indexOf("-")+1)+":00";

			playItems.add(new PlayItem(path + item.getTextContent(), item.getAttribute("duration"),
						item.getAttribute("anim_type"), startTime, endTime));
		}
		return playItems;
    }
         
	public void setWeeklyPlayList(Element itemsNode, String path){
		NodeList playlists = itemsNode.getElementsByTagName("playlist");

		// Each call appends to weeklyPlayLists, so loading twice keeps both sets, and getPlayList
		// returns the first match.
		for (int i = 0; i < playlists.getLength(); i++) {
			Element playlist = (Element) playlists.item(i);
			PlayList weeklyItemList = new PlayList();
			weeklyItemList.setDay(playlist.getAttribute("day"));
			weeklyItemList.setPlayItemList(createDailyPlayList(playlist.getElementsByTagName("item"), path));
			weeklyPlayLists.add(weeklyItemList);
		}

        // Only the first excludingDays element is read; a date that fails to parse is printed and
        // skipped, and the rest are still added.
        NodeList excludingDays = itemsNode.getElementsByTagName("excludingDays");
        if(excludingDays != null && excludingDays.getLength() > 0){
            Element excludingDaysNode = (Element)excludingDays.item(0);
            NodeList dateList = excludingDaysNode.getElementsByTagName("date");
            for (int i = 0; i < dateList.getLength(); i++) {
                try {
                    Date date = format.parse(dateList.item(i).getTextContent());
                    excludingDayList.add(date);
                } catch (DOMException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }
	  
	public List<PlayItem> getPlayList() {
		if(mPlayList == null)
			mPlayList = new ArrayList<PlayItem>();
		
		Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();
        String year = Integer.toString(currentTime.get(Calendar.YEAR));
		// MONTH is zero-based, hence the +1; the string is parsed with format so it compares equal
		// to an excluded date on the same day.
		String dateString = year + "-" + String.format("%02d",(currentTime.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d",(currentTime.get(Calendar.DAY_OF_MONTH)));
		boolean isExcludingDay = false;
		try {
			for (Date date : excludingDayList){
				if (date.compareTo(format.parse(dateString)) == 0){
					isExcludingDay = true;
				}
			}
		} catch (ParseException e) {
			Log.d(TAG, e.toString(), e);
		}

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is matched as text against each
		// list's day attribute.
		int day = currentTime.get(Calendar.DAY_OF_WEEK);

		for (PlayList weeklyPlayList : weeklyPlayLists){
			if(isExcludingDay){
				if(weeklyPlayList.getDay().equalsIgnoreCase("excluding")){
					return weeklyPlayList.getPlayItemList();
				}
			}else{
				if (weeklyPlayList.getDay().equalsIgnoreCase(Integer.toString(day))){
					return weeklyPlayList.getPlayItemList();
				}
			}
		}

		// Reached when no weekly list matches, including an excluded day with no "excluding" list.
		return mPlayList;
	}

	/**
	 * Returns the last item flagged as playing; otherwise it scans from index 0 for the first
	 * available item. If none is available, the scan wraps back to index 0 and returns that item.
	 * An empty list makes get(0) throw, so callers check hasItemAvailable first.
	 */
	public PlayItem getCurrentItem() {
		List<PlayItem> playList = getPlayList();	
		int playingIndex = -1;

		for (int index = 0; index < playList.size(); index++) {
			if (playList.get(index).isPlaying())
			{
				playingIndex = index;
			}
		}
        if(playingIndex == -1){
            int count = 0;
            playingIndex = count;
            while (count != playList.size()){
                if (checkItemAvailable(playList.get(playingIndex))){
                    break;
                }

                count++;
                playingIndex++;
                if(playList.size() == playingIndex){
                    playingIndex = 0;
                }
            }
        }

		return playList.get(playingIndex);
	}
	
	public PlayItem getNextItem() {
		return getItem(1);
	}
	
	public PlayItem getPreviousItem() {
		return getItem(-1);
	}
	
	/**
	 * With next = 1, size 3 and item 2 playing, the target is 3, so isLast becomes true and the
	 * result is index 0 if loop is set, else null. With next = -1 and item 0 playing without loop,
	 * the target stays -1 and is reset to 0 below. The old item's flag is cleared even when null
	 * is returned.
	 */
	public PlayItem getItem(int next) {
		int replayItemIndex = -1;
		int playingIndex = -1;
		List<PlayItem> playList = getPlayList();

		if (playList.isEmpty()){
			Log.d(TAG, "playlist is empty");
			return null;
		}

		for (int i = 0; i < playList.size(); i++)
		{
			if (!playList.get(i).isPlaying()) {
				continue;
			}
			
			playList.get(i).setPlaying(false);
			Log.d(TAG, "Playing item is " + playList.get(i).getFileName() + "(" + i + ")");
			playingIndex = i;

			replayItemIndex = playingIndex + next;
			
			if (playList.size() <= replayItemIndex) {
				isLast = true;
				if(loop){
					replayItemIndex = 0;
				} else {
					// Past the last item without loop there is no next item.
					return null;
				}
			} else if (replayItemIndex < 0) {
				replayItemIndex = loop ? playList.size() - 1 : replayItemIndex;
			} else {
				isLast = false;
			}
			
			break;
		}
		
		// Also reached by stepping back from index 0 without loop, so the search starts at the
		// first item.
		if(replayItemIndex == -1){
			Log.d(TAG, "Nothing is playing");
			replayItemIndex = 0;
		}

		// Tries at most size items, stepping by next and wrapping past either end.
		int count = 0;
		while (count != playList.size()){
			if (checkItemAvailable(playList.get(replayItemIndex))){
				break;
			}

			count++;
			replayItemIndex += next;
			if(playList.size() == replayItemIndex){
				replayItemIndex = 0;
			} else if (replayItemIndex < 0) {
				replayItemIndex = playList.size() - 1;
			}
		}

		Log.d(TAG, "Next item is " + playList.get(replayItemIndex).getFileName() + "(" + replayItemIndex + ")");

		// count equals size only when every item was tried and none is available; the old flag is
		// already cleared, so nothing is marked as playing.
		if(count == playList.size() || replayItemIndex == -1){
			return null;
		}
		
		playList.get(replayItemIndex).setPlaying(true);
		return playList.get(replayItemIndex);
	}

	public boolean hasItemAvailable(){
		for (PlayItem item : getPlayList()) {
            if(checkItemAvailable(item))
                return true;
        }

		return false;
	}

	/**
	 * The window is strict at both ends, so an item starting at 08:00:00 is not available at
	 * exactly 08:00:00. Both bounds are placed on today's date, so a window like 22:00-02:00 never
	 * matches. A null from ParseTime throws inside the try and yields false.
	 */
	public boolean checkItemAvailable(PlayItem item){
		try {
			Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();
			Calendar startTime = PlaybackManager.getInstance().ParseTime(item.getStartTime());
			Calendar endTime = PlaybackManager.getInstance().ParseTime(item.getEndTime());

			if (currentTime.compareTo(startTime) > 0 && currentTime.compareTo(endTime) < 0) {
                return !item.isCorrupt();
            }
			
			return false;
		} catch (Exception ex) {
			Log.e(TAG, "checkItemAvailable error" , ex);
		}
		
		return false;
	}

	/**
	 * Picks the item whose start is soonest after now, moving start times already passed to the
	 * next day; a tie keeps the earlier item. At 10:00, items starting at 09:00 and 11:00 are 23 h
	 * and 1 h away, so the 11:00 item wins. An empty list gives null.
	 */
	public PlayItem getNextAvailableItem(){
		Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();

		PlayItem result = null;
		for (PlayItem item : getPlayList()){
			if (result != null)
			{
				Calendar targetTime = PlaybackManager.getInstance().ParseTime(result.getStartTime());
				long targetTimeInMiliSec = targetTime.getTimeInMillis() - currentTime.getTimeInMillis();
				if (targetTimeInMiliSec < 0)
				{
					targetTime.add(Calendar.DAY_OF_YEAR,1);
					targetTimeInMiliSec = targetTime.getTimeInMillis() - currentTime.getTimeInMillis();
				}

				Calendar startTime = PlaybackManager.getInstance().ParseTime(item.getStartTime());
				long startTimeInMiliSec = startTime.getTimeInMillis() - currentTime.getTimeInMillis();
				if (startTimeInMiliSec < 0)
				{
					startTime.add(Calendar.DAY_OF_YEAR,1);
					startTimeInMiliSec = startTime.getTimeInMillis() - currentTime.getTimeInMillis();
				}

				if (startTimeInMiliSec >= targetTimeInMiliSec)
				{
					continue;
				}
			}
			result = item;
		}

		return result;
	}

	/**
	 * Moves the passed Calendar forward in place; a start exactly at now counts as passed and
	 * gives a delay of a full day.
	 */
	public long calculateNextAvilableTime(Calendar startTime){
		Calendar currentTime = PlaybackManager.getInstance().getCurrentTime();
		long delay = startTime.getTimeInMillis() - currentTime.getTimeInMillis();
		if (delay <= 0){
			startTime.add(Calendar.DAY_OF_YEAR, 1);
			delay = startTime.getTimeInMillis() - currentTime.getTimeInMillis();
		}
		return delay;
	}

	/**
	 * Clearing every flag makes the next getCurrentItem search from the first available item.
	 */
	public void resetPlayback(){
		for(PlayItem playItem : getPlayList()){
			playItem.setPlaying(false);
		}
	}

	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean last) {
		isLast = last;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public List<PlayList> getWeeklyPlayLists() {
		return weeklyPlayLists;
	}

	public void setWeeklyPlayLists(List<PlayList> weeklyPlayLists) {
		this.weeklyPlayLists = weeklyPlayLists;
	}

	public List<Date> getExcludingDayList() {
		return excludingDayList;
	}

	public void setExcludingDayList(List<Date> excludingDayList) {
		this.excludingDayList = excludingDayList;
	}

	public SimpleDateFormat getFormat() {
		return format;
	}

	public void setFormat(SimpleDateFormat format) {
		this.format = format;
	}

	public Object getMediaObject() {
		return mediaObject;
	}

	public void setMediaObject(Object mediaObject) {
		this.mediaObject = mediaObject;
	}
}
