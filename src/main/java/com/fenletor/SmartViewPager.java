/*
 * Lets a ViewPager sit inside a vertically scrolling ancestor: each gesture is checked for mostly
 * horizontal movement, and only then is the ancestor told not to intercept touches. onTouchEvent
 * feeds events to a GestureDetector, and the first horizontal verdict locks the axis until
 * ACTION_UP. The page-change listener forwards the lock to the target while pages scroll and
 * releases it once the pager starts settling.
 */
package com.fenletor;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * ViewPager grabs touch events for horizontal scroll, but ignores vertical scroll as touching on
 * plain View, so a scrolling parent can't receive touch events to scroll vertically.
 * SmartViewPager intercepts motion events to parent, and bypasses them for the scroll behavior.
 */
public class SmartViewPager extends ViewPager {

  private GestureDetector mGestureDetector;
  /**
   * The ViewGroup whose interception is switched. When none is passed it falls back to the parent
   * and is looked up again on use while still null.
   */
  private ViewGroup mTarget;
  /**
   * Stays true for the rest of a gesture once a scroll is judged horizontal. It is cleared on
   * ACTION_UP and when the pager begins settling.
   */
  private boolean mIsLockOnHorizontalAxis = false;
  /**
   * Verdict for the latest event only, so unlike the lock it can turn false in the middle of a
   * gesture.
   */
  private boolean mIsScrollHorizontalAxis = false;

  public SmartViewPager(Context context) {
    this(context, (AttributeSet) null);
  }

  public SmartViewPager(Context context, ViewGroup target) {
    this(context, null, target);
  }

  public SmartViewPager(Context context, AttributeSet attrs) {
    this(context, attrs, null);
  }

  public SmartViewPager(Context context, AttributeSet attrs, ViewGroup target) {
    super(context, attrs);
    init(context, target);
  }

  private void init(Context context, ViewGroup target) {
    mTarget = target;
    if (mTarget == null) {
      mTarget = (ViewGroup) getParent();
    }
    mGestureDetector = new GestureDetector(context, new XScrollDetector());
    setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Pushes the lock state only when the latest event was not judged horizontal.
        if (!mIsScrollHorizontalAxis) {
          requestTargetDisallowIntercept(mIsLockOnHorizontalAxis);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        switch (state) {
          case ViewPager.SCROLL_STATE_IDLE:
            break;
          case ViewPager.SCROLL_STATE_DRAGGING:
            break;
          // After the finger lifts and the page animates into place, the target may intercept
          // again.
          case ViewPager.SCROLL_STATE_SETTLING:
            mIsLockOnHorizontalAxis = false;
            requestTargetDisallowIntercept(mIsLockOnHorizontalAxis);
            break;
        }
      }

      @Override
      public void onPageSelected(int position) {
      }
    });
  }

  private void requestTargetDisallowIntercept(boolean disallow) {
    // the parent is not known yet while the view is being constructed
    if (mTarget == null) {
      mTarget = (ViewGroup) getParent();
    }
    if (mTarget != null) {
      mTarget.requestDisallowInterceptTouchEvent(disallow);
    }
  }

  private class XScrollDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // For example, distanceX -12 and distanceY 5 gives 12 > 5, so the scroll is horizontal. A
      // tie counts as vertical. Down events reach onDown, which returns false, so each gesture
      // starts unlocked.
      return Math.abs(distanceX) > Math.abs(distanceY);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (swipeable) {
      if (!mIsLockOnHorizontalAxis) {
        mIsLockOnHorizontalAxis = mGestureDetector.onTouchEvent(event);
        // the detector has seen this event; feeding it again would read a zero distance
        mIsScrollHorizontalAxis = mIsLockOnHorizontalAxis;
      } else {
        mIsScrollHorizontalAxis = mGestureDetector.onTouchEvent(event);
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        mIsLockOnHorizontalAxis = false;
      }
      // Targets the direct parent rather than mTarget, and repeats on every event.
      getParent().requestDisallowInterceptTouchEvent(mIsLockOnHorizontalAxis);
      return super.onTouchEvent(event);
    } else {
      // ViewPager's own handling is skipped, so no page drag happens.
      return false;
    }
  }


  private boolean swipeable = true;

  public boolean isSwipeable() {
    return swipeable;
  }

  public void setSwipeable(boolean swipeable) {
    this.swipeable = swipeable;
  }

}
