/*
 * Updates a battery indicator in the hosting activity from a battery-status broadcast. The level
 * sets a progress bar, its percent label and a green, yellow or red drawable, and the charging
 * status sets a charge label and whether the whole battery box is shown. The context must be the
 * activity holding these views. Any failure, including a failed cast or a missing view, is printed
 * and swallowed, which can leave the indicator partly updated.
 */
package com.fenletor.gomenu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenletor.mqtt.MQTTUIMessenger;

public class BatteryInfoReceiver extends BroadcastReceiver {
    /**
     * Limits the low-battery warning to one per drop below 20. It is set when a warning is sent
     * and cleared by any broadcast reporting 20 or more. For example, a level of 19 warns, a
     * following 18 does not, 25 resets the flag, and a later 15 warns again.
     */
    boolean sentWarning = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Activity activity = (Activity)context;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            ProgressBar battery = (ProgressBar)activity.findViewById(R.id.battery_progressbar);
            battery.setProgress(level);
            ((TextView)activity.findViewById(R.id.battery_level)).setText(Integer.toString(level) + "%");
            if (level >= 50) {
                battery.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_green));
                sentWarning = false;
            } else if (level >= 20) {
                battery.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_yellow));
                sentWarning = false;
            } else {
                battery.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_red));
                // A level of 0 is also the default when the extra is missing, so it never triggers
                // a warning. Only a MenuActivity forwards the warning as a message.
                if (level != 0 && !sentWarning) {
                    Log.d("BatteryInfoReceiver", "Low Battery Warning");
                    sentWarning = true;
                    if (activity instanceof MenuActivity) {
                        MQTTUIMessenger.getInstance().addDiceMessage("lowBattery");
                    }
                }
            }

            // A missing status yields -1, which is neither charging, full nor unknown. The charge
            // label is then hidden while the battery box stays visible.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            LinearLayout batteryBox = (LinearLayout)activity.findViewById(R.id.battery_box);
            TextView batteryCharge = (TextView) activity.findViewById(R.id.battery_charge);
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                batteryCharge.setText(activity.getResources().getText(R.string.battery_charging));
                batteryCharge.setVisibility(View.VISIBLE);
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                batteryCharge.setText(activity.getResources().getText(R.string.battery_charged));
                batteryCharge.setVisibility(View.VISIBLE);
            } else {
                batteryCharge.setVisibility(View.GONE);
            }

            if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                batteryBox.setVisibility(View.GONE);
            } else {
                batteryBox.setVisibility(View.VISIBLE);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
