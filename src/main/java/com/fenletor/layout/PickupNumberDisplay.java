/*
 * Shows a queue of pickup numbers as text blocks and lets a hardware keypad add, remove or clear
 * numbers in that queue. Callers fetch the shared instance, set direction, row, col, fonts and
 * colours, and then call init, which builds a hidden focus-holding input, an optional title and a
 * container, and installs the key listener. Typed characters collect in keypadInput until Enter or
 * minus edits the number list. showNumber then rebuilds the container, cutting the list into
 * chunks of row or col items. If an OnKeyUpListener is registered, it takes over after Enter and
 * reads getTopic and getLastInputNumber.
 */
package com.fenletor.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.gomenu.core.UpdateMenu;
import com.fenletor.gomenu.core.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PickupNumberDisplay extends BaseLayoutType {
	/**
	 * Shared instance, reset to null by stop so the next getInstance builds a new one.
	 */
	private static volatile PickupNumberDisplay instance;
	/**
	 * Separator between numbers inside one text block; init sets it to a newline for "ttb" and
	 * tabs for "ltr".
	 */
	String glue = "\n";
	private static final String TAG = "PickupNumberDisplay";

	public String queueFontColour;

	public String titleFontColour;



	/**
	 * Newest number first, each zero-padded to numberLength; created lazily by getNumberList.
	 */
	private List<String> numberList;
	/**
	 * Both the pad width used by formatNumber and the most digits a typed number may have to be
	 * accepted.
	 */
	private int numberLength = 4;
	/**
	 * For "ttb" each block holds row numbers and at most col blocks are drawn; for "ltr" each
	 * block holds col numbers and at most row blocks are drawn.
	 */
	private int row, col;

	private LinearLayout textDisplayContainer;
	private boolean connected = true;
	private EditText textInput;
	/**
	 * Set while one Enter is processed, so an Enter arriving during that work is ignored.
	 */
	private boolean preventMultiple = false;

	private String title;
	private int titleFontSize;
	private int queueFontSize;

	private int titleResId;
	private int textDisplayGravity = Gravity.LEFT;
	private int orientation = LinearLayout.VERTICAL;

	private boolean callNumber = false;
	private boolean screenSaver = false;
	/**
	 * Set on every non-empty Enter to a path-like string that says what the key did, for the
	 * OnKeyUpListener to read.
	 */
	private String topic;
	private String direction;
	/**
	 * Padded number from the last Enter, or "" when the input was not accepted.
	 */
	private String lastInputNumber;

	/**
	 * When set, Enter skips the default showNumber and clearInput, so the listener must redraw and
	 * clear itself.
	 */
	public interface OnKeyUpListener {
		public void OnEnter(PickupNumberDisplay display);
	}

	public interface OnCallNumberListener {
		public void OnPlaySound(String number);
	}

	/**
	 * Told on each showNumber, while isScreenSaver is true, whether the list has entries.
	 */
	public interface OnCallNumberListEmptyListener {
		public void OnCallNumberListNotEmpty(Activity activity);

		public void OnCallNumberListEmpty(Activity activity);
	}

	private OnKeyUpListener onKeyUpListener = null;
	private OnCallNumberListener onCallNumberListener = null;
	private OnCallNumberListEmptyListener onCallNumberListEmptyListener = null;

	public PickupNumberDisplay(Context context) {
		super(context);
	}

	/**
	 * Creates the instance on first call and rebinds the context on every call, so a new Activity
	 * replaces the old one.
	 */
	public static PickupNumberDisplay getInstance(Context context) {
		if (instance == null) {
			instance = new PickupNumberDisplay(context);
		}
		instance.setContext(context);
		return instance;
	}

	/**
	 * Characters typed since the last clear; DEL removes the last one.
	 */
	private String keypadInput = "";

	@Override
	@SuppressLint("NewApi")
	public boolean init() {
		// Transparent text and background plus TYPE_NULL keep this field invisible and free of the
		// soft keyboard; it exists to hold focus and receive hardware key events.
		textInput = new EditText(this.getContext());

		textInput.setText(Utils.join(getNumberList(), "\n\n"));
		textInput.setBackgroundColor(Color.TRANSPARENT);
		textInput.setTextColor(Color.TRANSPARENT);
		textInput.setId(0);
		textInput.setInputType(EditorInfo.TYPE_NULL);

		this.getParent().addView(textInput);
		textInput.requestFocus();

		// One-shot listener that removes itself at the first layout and only logs the parent size;
		// the API 16 split is needed because removeOnGlobalLayoutListener first appears there.
		this.getParent().getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT >= 16) {
							PickupNumberDisplay.this.getParent()
									.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							PickupNumberDisplay.this.getParent()
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
						int parentWidth = PickupNumberDisplay.this.getParent()
								.getMeasuredWidth();
						int parentHeight = PickupNumberDisplay.this
								.getParent().getMeasuredHeight();
						Log.d(TAG, "parent width : " + parentWidth
								+ " height : " + parentHeight);
					}
				});

		// direction must be set before init, or equals throws; any value other than "ttb" or "ltr"
		// keeps the defaults here, and showNumber then draws nothing.
		if (direction.equals("ttb")) {
			glue = "\n";
			// "ttb" lays blocks side by side, each a column of stacked numbers, while "ltr" stacks
			// blocks, each a row of tab-separated numbers.
			textDisplayGravity = Gravity.CENTER_HORIZONTAL;
			orientation = LinearLayout.HORIZONTAL;
		} else if (direction.equals("ltr")) {
			glue = "\t\t\t";
			textDisplayGravity = Gravity.LEFT;
			orientation = LinearLayout.VERTICAL;
		}
		RelativeLayout.LayoutParams llparam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The title gets titleResId so the container can be placed BELOW it; titleFontColour must
		// be a string Color.parseColor accepts.
		if (title != null && !title.isEmpty()) {
			RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			TextView tv = new TextView(this.getContext());
			tv.setTextColor(Color.parseColor(titleFontColour));
			tv.setText(title);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
			tv.setId(titleResId);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			this.getParent().addView(tv, titleParam);

			llparam.addRule(RelativeLayout.BELOW, titleResId);
		}
		textDisplayContainer = new LinearLayout(this.getContext());
		textDisplayContainer.setOrientation(orientation);
		textDisplayContainer.setGravity(textDisplayGravity);

		this.getParent().addView(textDisplayContainer, llparam);

		textInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// The display label maps a key code to its character, so KEYCODE_NUMPAD_5 gives
				// '5' and KEYCODE_PERIOD gives '.'.
				KeyCharacterMap aCharacterMap = KeyCharacterMap
						.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
				char unicodeChar = aCharacterMap.getDisplayLabel(keyCode);
				// Only ACTION_UP is handled, so each press appends a character once, not twice.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& (keyCode == KeyEvent.KEYCODE_0
								|| keyCode == KeyEvent.KEYCODE_1
								|| keyCode == KeyEvent.KEYCODE_2
								|| keyCode == KeyEvent.KEYCODE_3
								|| keyCode == KeyEvent.KEYCODE_4
								|| keyCode == KeyEvent.KEYCODE_5
								|| keyCode == KeyEvent.KEYCODE_6
								|| keyCode == KeyEvent.KEYCODE_7 || keyCode == KeyEvent.KEYCODE_8
								|| keyCode == KeyEvent.KEYCODE_9
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_0
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_1
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_2
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_3
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_4
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_5
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_6
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_7
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_8
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_9
								|| keyCode == KeyEvent.KEYCODE_NUMPAD_DOT || keyCode == KeyEvent.KEYCODE_PERIOD)) {
							keypadInput += unicodeChar;
						} else if (event.getAction() == KeyEvent.ACTION_UP
								&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {

							Log.d(TAG, "keypadInput: " + keypadInput);
							// An Enter with nothing typed only clears the input.
							if (keypadInput.length() > 0) {
								if (!preventMultiple) {
									preventMultiple = true;

									topic = "pickupDisplay/";

									lastInputNumber = "";

									// special input code clears the whole list
									if (keypadInput
											.contains("build/generated/source/buildConfig/androidTest/goMenuUCRGKK")) {
										getNumberList().clear();
										topic = "manualClearPickup/";
										clearInput();
									} else if (keypadInput.matches("[0-9]+\\.$")) {
										// a number followed by a dot removes that number
										String number = keypadInput.substring(
												0, keypadInput.indexOf("."));
										// Example with numberLength 4: "12." gives "12", then
										// "0012"; a number longer than numberLength leaves
										// lastInputNumber as "".
										if (number.length() <= numberLength) {
											lastInputNumber = formatNumber(number);
										}
										// i-- after a removal keeps the loop on the item that
										// moved into slot i, so equal neighbours are all removed.
										for (int i = 0; i < getNumberList()
												.size(); i++) {
											if (getNumberList()
													.get(i)
													.matches(lastInputNumber)) {
												getNumberList().remove(i);
												i--;
											}
										}
										topic = "manualRemovePickup/";
									} else {
										// New numbers go to the front so the latest is shown
										// first, and a number already in the list is not added
										// again. Over-long input, or input that is not only digits
										// (a dot alone or between digits), is discarded, and the
										// topic stays "pickupDisplay/".
										if (keypadInput.length() <= numberLength && keypadInput.matches("[0-9]+")) {
											// Example with numberLength 4: "7" becomes "0007" and
											// goes in at index 0.
											lastInputNumber = formatNumber(keypadInput);
											if (!getNumberList().contains(
													lastInputNumber)) {
												getNumberList().add(0,
														lastInputNumber);
											}
											// The topic is set even when the number was already
											// present and nothing was added.
											topic = "manualAddPickup/";
										} else {
											clearInput();
										}
									}
									// The listener receives the shared static instance, not this
									// object.
									if (onKeyUpListener != null) {
										onKeyUpListener
												.OnEnter(PickupNumberDisplay.instance);
									} else {
										// Passing the number lets showNumber announce it when
										// callNumber is on.
										showNumber(lastInputNumber);
										clearInput();
									}

									preventMultiple = false;
								}

							} else {
								clearInput();
							}
						} else if (event.getAction() == KeyEvent.ACTION_UP
								&& (keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT)) {
							// The list holds zero-padded numbers, so typed digits are padded the same way.
							String number = keypadInput.matches("[0-9]+") && keypadInput.length() <= numberLength
									? formatNumber(keypadInput) : keypadInput;
							// Removes every entry equal to the number, then redraws without a
							// number, so no sound plays.
							for (int i = 0; i < getNumberList().size(); i++) {
								if (getNumberList().get(i).matches(number)) {
									getNumberList().remove(i);
								}
							}
							showNumber();
							clearInput();
						} else if (event.getAction() == KeyEvent.ACTION_UP
								&& keyCode == KeyEvent.KEYCODE_DEL) {
							// DEL on an empty buffer is ignored.
							if (keypadInput.length() > 0) {
								keypadInput = keypadInput.substring(0,
										keypadInput.length() - 1);
							}
						}
						return false;
					}
				});
		// init's result comes from the base class after all views are added.
		return super.init();
	}

	@Override
	public void stop() {
		// Clearing the shared reference makes the next getInstance build a new display.
		instance = null;
		super.stop();
	}

	/**
	 * Zero-pads to numberLength, so "42" becomes "0042" and "007" becomes "0007", while "12345"
	 * keeps all five digits; the input must parse as an int or parseInt throws.
	 */
	public String formatNumber(String number) {
		return String.format(
				"%0" + String.valueOf(numberLength) + "d",
				Integer.parseInt(number));
	}

	/**
	 * Redraws without announcing any number.
	 */
	public void showNumber() {
		showNumber(null);
	}

	/**
	 * Announces a non-empty number, reports empty or non-empty state for the screen saver, and
	 * then rebuilds every block from the current list.
	 */
	public void showNumber(String number) {
		if (number != null && !number.isEmpty()) {
			if (isCallNumber() && onCallNumberListener != null) {
				onCallNumberListener.OnPlaySound(number);
			}
		}

		if (isScreenSaver() && onCallNumberListEmptyListener != null) {
			// The context must be an Activity when the screen-saver listener is set, or this cast
			// fails.
			Activity activity = (Activity) getContext();
			if (activity != null) {
				if (getNumberList() != null && getNumberList().size() > 0) {
					onCallNumberListEmptyListener
							.OnCallNumberListNotEmpty(activity);
				} else {
					onCallNumberListEmptyListener.OnCallNumberListEmpty(activity);
				}
			}
		}

		textDisplayContainer.setOrientation(orientation);
		textDisplayContainer.setGravity(textDisplayGravity);

		textDisplayContainer.removeAllViews();

		List<String> numbersList;

		// Example: 7 numbers, row 3, col 2 gives ceil(7/3) = 3 chunks, [0,3) and [3,6) are drawn,
		// and the third is skipped because i < col fails, so the 7th number is hidden.
		if (direction.equals("ttb")) {
			int linesNeeded = (int) Math.ceil(getNumberList().size()
					/ (double) row);

			for (int i = 0; i < linesNeeded; i++) {
				if (i < col) {
					if (((i + 1) * row) > getNumberList().size()) {
						numbersList = getNumberList().subList(i * row,
								getNumberList().size());
					} else {
						numbersList = getNumberList().subList(i * row,
								(i + 1) * row);
					}
					addTextDisplay(numbersList);
				}
			}
		} else if (direction.equals("ltr")) {
			// Example: 5 numbers, col 2, row 5 gives ceil(5/2) = 3 chunks, [0,2), [2,4) and [4,5);
			// chunks beyond row are not drawn.
			int linesNeeded = (int) Math.ceil(getNumberList().size()
					/ (double) col);

			for (int i = 0; i < linesNeeded; i++) {
				if (i < row) {
					if (((i + 1) * col) > getNumberList().size()) {
						numbersList = getNumberList().subList(i * col,
								getNumberList().size());
					} else {
						numbersList = getNumberList().subList(i * col,
								(i + 1) * col);
					}
					addTextDisplay(numbersList);
				}
			}
		}
	}

	/**
	 * Adds one TextView holding the chunk joined with glue; queueFontColour must be parseable by
	 * Color.parseColor.
	 */
	public void addTextDisplay(List<String> queueList) {
		TextView tv = new TextView(this.getContext());

		if (direction.equals("ttb")) {
			queueList.size();
		}

		LinearLayout.LayoutParams tableParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tv.setTextColor(Color.parseColor(queueFontColour));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getQueueFontSize());
		tv.setIncludeFontPadding(false);
		tv.setId(new Random().nextInt());
		tv.setGravity(textDisplayGravity);
		textDisplayContainer.addView(tv, tableParam);

		tv.setText(Utils.join(queueList, glue));
	}

	/**
	 * Empties both the typed buffer and the hidden field, ready for the next number.
	 */
	public void clearInput() {
		keypadInput = "";
		textInput.setText("");
	}

	/**
	 * Returns the live list, so edits through it change what the next showNumber draws.
	 */
	public List<String> getNumberList() {
		if (numberList == null) {
			this.numberList = new ArrayList<>();
		}
		return numberList;
	}

	/**
	 * Keeps the given list itself, so later changes by the caller show on the next redraw.
	 */
	public void setNumberList(ArrayList<String> numberList) {
		this.numberList = numberList;
	}

	public int getNumberLength() {
		return numberLength;
	}

	public void setNumberLength(int numberLength) {
		this.numberLength = numberLength;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTitleFontSize() {
		return titleFontSize;
	}

	public void setTitleFontSize(int titleFontSize) {
		this.titleFontSize = titleFontSize;
	}

	public int getQueueFontSize() {
		return queueFontSize;
	}

	public void setQueueFontSize(int queueFontSize) {
		this.queueFontSize = queueFontSize;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	public boolean isCallNumber() {
		return callNumber;
	}

	public void setCallNumber(boolean callNumber) {
		this.callNumber = callNumber;
	}

	/**
	 * Recomputed from the advert images on every call, so a value given to setScreenSaver is
	 * overwritten here.
	 */
	public boolean isScreenSaver() {
		if (UpdateMenu.getAdvertImages().size() > 0) {
			screenSaver = true;
		} else {
			screenSaver = false;
		}
		return screenSaver;
	}

	public void setScreenSaver(boolean screenSaver) {
		this.screenSaver = screenSaver;
	}

	/**
	 * Only set after a non-empty Enter; before that it is null.
	 */
	public String getTopic() {
		return topic;
	}

	public String getLastInputNumber() {
		return lastInputNumber;
	}

	public OnKeyUpListener getOnKeyUpListener() {
		return onKeyUpListener;
	}

	public void setOnKeyUpListener(OnKeyUpListener onKeyUpListener) {
		this.onKeyUpListener = onKeyUpListener;
	}

	public OnCallNumberListener getOnCallNumberListener() {
		return onCallNumberListener;
	}

	public void setOnCallNumberListener(
			OnCallNumberListener onCallNumberListener) {
		this.onCallNumberListener = onCallNumberListener;
	}

	public OnCallNumberListEmptyListener getOnCallNumberListEmptyListener() {
		return onCallNumberListEmptyListener;
	}

	public void setOnCallNumberListEmptyListener(
			OnCallNumberListEmptyListener onCallNumberListEmptyListener) {
		this.onCallNumberListEmptyListener = onCallNumberListEmptyListener;
	}
}
