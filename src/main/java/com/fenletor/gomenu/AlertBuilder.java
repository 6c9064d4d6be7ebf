/*
 * Builds AlertDialogs whose message and button text sizes come from dimension resources. create()
 * lets the superclass assemble the dialog, then attaches a show listener that resizes the views
 * once they exist, so callers use it like a normal AlertDialog.Builder.
 */
package com.fenletor.gomenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertBuilder extends AlertDialog.Builder {
    public AlertBuilder(Context context, int theme) {
        super(context, theme);
    }

    public AlertBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        AlertDialog alertDialog = super.create();
        // Resizing waits for onShow because the dialog's content views are only set up when the
        // dialog is shown, so the lookups below would find nothing any earlier.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //set message size
                AlertDialog alert = (AlertDialog) dialogInterface;
                TextView message = (TextView) alert.findViewById(android.R.id.message);
                if (message != null) {
                   // getDimension returns the resource already converted to pixels as a float, so
                   // the size is applied in px units to avoid scaling it a second time.
                   message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.alertbuilder_dialog_textsize));
                   // Layout params must match the class of the parent container, so the message
                   // gets params of its actual parent's type, sized to wrap its content.
                   if (message.getParent() instanceof FrameLayout)
                       message.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                   else
                       message.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                //set button size: the dimension is already in pixels
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.alertbuilder_button_textsize));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.alertbuilder_button_textsize));
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.alertbuilder_button_textsize));
            }
        });
        return alertDialog;
    }
}
