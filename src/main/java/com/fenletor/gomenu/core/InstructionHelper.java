/*
 * Shows a two-stage gesture guide over a root view: first a scroll-up image, then a scroll-left
 * image. setTimer posts a delayed runnable on a Handler that calls showUserGuide after
 * showUserGuideDelayMillis; stopTimer cancels it and resetTimer restarts the wait. showUserGuide
 * adds the overlay only when targetResId is non-zero, no guide has been shown yet, and the
 * fragment in that container is a MenuListFragment. Callers must pass touch events to detector:
 * its listener marks a stage done on an upward or leftward swipe, and changeStag then moves to
 * stage two or removes the overlay.
 */
package com.fenletor.gomenu.core;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.fenletor.common.StoppableRunnable;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.fragment.MenuListFragment;

public class InstructionHelper {
    private static final String TAG = InstructionHelper.class.getSimpleName();

    /**
     * Minimum swipe distance, in pixels, along one axis before it counts as a directional swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 10;
    private static final int STAG_1 = 1;
    private static final int STAG_2 = 2;

    StoppableRunnable showUserGuideRunnable = null;
    Handler showUserGuideHandler = null;
    public final GestureDetector detector;

    /**
     * Idle delay before the guide appears: 60 seconds.
     */
    long showUserGuideDelayMillis = 60 * 1000;

    Activity activity;
    FragmentManager fragmentManager;
    ViewGroup rootViewGroup;
    ViewGroup instructionViewGroup;
    ImageView gestureImageView;
    int resId;
    int targetResId;
    int stag;
    boolean stagFinish;
    boolean allFinish;
    /**
     * Set once the overlay is added. Nothing in this class clears it, so each instance shows the
     * guide at most once.
     */
    boolean isShown;

    public InstructionHelper() {
        detector = new GestureDetector(activity, new SwipeGestureDetector());
        targetResId = 0;
        isShown = false;
    }

    public InstructionHelper(Activity activity, FragmentManager fragmentManager, int resId) {
        detector = new GestureDetector(activity, new SwipeGestureDetector());
        this.activity = activity;
        this.resId = resId;
        this.fragmentManager = fragmentManager;
    }

    public void setTimer() {
        showUserGuideRunnable = new StoppableRunnable() {
            @Override
            public void stoppableRun() {
                showUserGuide();
            }
        };

        showUserGuideHandler = new Handler();

        // Schedule a runnable to show user Guide after showUserGuideDelayMillis milliseconds.
        showUserGuideHandler.postDelayed(showUserGuideRunnable, showUserGuideDelayMillis);
    }

    /**
     * Stops the runnable and also removes it from the handler queue. Both steps are skipped if
     * setTimer was never called.
     */
    public void stopTimer() {
        if (showUserGuideRunnable != null) {
            showUserGuideRunnable.stop();
            showUserGuideHandler.removeCallbacks(showUserGuideRunnable);
        }
    }

    public void resetTimer() {
        stopTimer();
        setTimer();
    }

    public int getTargetResId() {
        return targetResId;
    }

    public void setTargetResId(int targetResId) {
        this.targetResId = targetResId;
    }

    public boolean isAllFinish() {
        return allFinish;
    }

    public void setAllFinish(boolean allFinish) {
        this.allFinish = allFinish;
    }

    public void showUserGuide() {
        // The stage state is reset before the fragment check. If the fragment is not a
        // MenuListFragment, nothing is shown and a later call can try again.
        if (targetResId != 0 && !isShown) {
            //Menu List Fragment
            stag = STAG_1;
            stagFinish = false;
            allFinish = false;

            Fragment currenFragment = fragmentManager.findFragmentById(targetResId);
            if (currenFragment instanceof  MenuListFragment) {
                isShown = true;

                rootViewGroup = (ViewGroup) activity.findViewById(resId);
                instructionViewGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.instruction_layout, null);

                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                gestureImageView = (ImageView) instructionViewGroup.findViewById(R.id.instruction_gesture);
                changeStagImage();

                Button dismiss = (Button) instructionViewGroup.findViewById(R.id.button_dismiss);
                // The dismiss button is hidden, but its listener still removes the overlay if the
                // button is made visible.
                dismiss.setVisibility(View.GONE);
                dismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rootViewGroup.removeView(instructionViewGroup);
                    }
                });

                rootViewGroup.addView(instructionViewGroup, lp);
            }
        }
    }

    private void changeStagImage() {
        switch (stag) {
            case STAG_1:
                gestureImageView.setImageResource(R.drawable.instruction_scroll_up);
                break;
            case STAG_2:
                gestureImageView.setImageResource(R.drawable.instruction_scroll_left);
                break;
        }
    }

    /**
     * Advances only after the detector has set stagFinish for the current stage. Clearing the flag
     * makes stage two wait for its own left swipe, and finishing stage two removes the overlay and
     * sets allFinish.
     */
    public void changeStag() {
        if (stagFinish && stag == STAG_1) {
            stag = STAG_2;
            // stage 2 waits for its own swipe
            stagFinish = false;
            changeStagImage();
        }
        else if (stagFinish && stag == STAG_2) {
            rootViewGroup.removeView(instructionViewGroup);
            allFinish = true;
        }
    }

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d(TAG, "scroll");
            float diff;
            boolean result = true;

            // Y
            if (distanceY > distanceX) {
                // diff is start minus current position, so it is positive when the finger moved
                // up. Example: start y 500 and current y 480 give diff 20, which exceeds 10 and
                // counts as up.
                diff = e1.getY() - e2.getY();

                // Up
                if (diff > SWIPE_MIN_DISTANCE) {
                    if (stag == STAG_1 && !stagFinish)
                        stagFinish=true;
                // Down
                } else if (-diff > SWIPE_MIN_DISTANCE) {
                }
                else { result = super.onScroll(e1, e2, distanceX, distanceY); }
            } else {
                // Positive when the finger moved left since the gesture started. Only a left swipe
                // during stage two finishes that stage.
                diff = e1.getX() - e2.getX();

                // Left
                if (diff > SWIPE_MIN_DISTANCE) {
                    if (stag == STAG_2 && !stagFinish)
                        stagFinish=true;
                }
                // Right
                else if (-diff > SWIPE_MIN_DISTANCE) {
                }
                else { result = super.onScroll(e1, e2, distanceX, distanceY); }
            }
            // Returns true for any swipe past the threshold. Smaller movements return the result
            // of the default listener.
            return result;
        }
    }
}
