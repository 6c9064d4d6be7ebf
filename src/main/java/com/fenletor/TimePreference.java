/*
 * Keeps a time of day as "HH:mm" text in preferences and edits it in a 24-hour TimePicker dialog.
 * onSetInitialValue parses the stored or default text into lastHour and lastMinute.
 * onBindDialogView loads those values into the picker that onCreateDialogView built.
 * onDialogClosed writes the picked time back, zero-padded, after OK is pressed and the change
 * listener accepts it.
 */
package com.fenletor;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Preference that picks a time of day in a 24-hour TimePicker and stores it as "HH:mm".
 */
public class TimePreference extends DialogPreference {
    private static final String DEFAULT_TIME = "00:00";

    /**
     * Hour and minute shown when the dialog opens; they change only on load or on OK, so Cancel
     * leaves them as they were.
     */
    private int lastHour = 0;
    private int lastMinute = 0;
    private TimePicker picker = null;

    /**
     * "07:30" gives 7. The text must hold a number before the first ":".
     */
    public static int getHour(String time) {
        return Integer.parseInt(time.split(":")[0].trim());
    }

    /**
     * "07:30" gives 30. The text must hold a number after the first ":".
     */
    public static int getMinute(String time) {
        return Integer.parseInt(time.split(":")[1].trim());
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // picker is already set here because the dialog calls onCreateDialogView before binding.
        picker.setCurrentHour(lastHour);
        picker.setCurrentMinute(lastMinute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            lastHour = picker.getCurrentHour();
            lastMinute = picker.getCurrentMinute();
            // Locale.US keeps the digits ASCII; 7 and 5 give "07:05", which getHour and getMinute
            // read back.
            String time = String.format(Locale.US, "%02d:%02d", lastHour, lastMinute);
            if (callChangeListener(time)) {
                persistString(time);
                setSummary(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A null default falls back to "00:00"; a persisted value, when one exists, replaces it.
        String time = defaultValue == null ? DEFAULT_TIME : defaultValue.toString();
        if (restoreValue) {
            time = getPersistedString(time);
        }
        lastHour = getHour(time);
        lastMinute = getMinute(time);
        setSummary(time);
    }
}
