// Stand-in for the Android-ViewBadger library (com.readystatesoftware.viewbadger): a TextView
// count badge over a target view. On construction the target is replaced in its parent by a
// FrameLayout (same index and layout params) holding the target and the badge at its top-right
// corner. The badge stays GONE until show().
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	private final View target;
	private final GradientDrawable badgeBackground = new GradientDrawable();

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;

		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (5 * density);
		setPadding(padding, 0, padding, 0);
		setGravity(Gravity.CENTER);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		badgeBackground.setCornerRadius(8 * density);
		badgeBackground.setColor(Color.RED);
		setBackground(badgeBackground);
		setVisibility(View.GONE);

		if (target != null && target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, params);
			container.addView(target);
			container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
			parent.invalidate();
		}
	}

	public View getTarget() {
		return target;
	}

	public void setBadgeBackgroundColor(int color) {
		badgeBackground.setColor(color);
		invalidate();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void show(Animation animation) {
		setVisibility(View.VISIBLE);
		if (animation != null) {
			startAnimation(animation);
		}
	}

	public void hide() {
		clearAnimation();
		setVisibility(View.GONE);
	}

	/** Whether show() was called last (rather than hide()), whatever the ancestors' state. */
	@Override
	public boolean isShown() {
		return getVisibility() == View.VISIBLE;
	}

	/** Adds offset to the number shown (a non-number counts as 0) and returns the new number. */
	public int increment(int offset) {
		int value;
		try {
			value = Integer.parseInt(getText().toString().trim());
		} catch (NumberFormatException e) {
			value = 0;
		}
		value += offset;
		setText(String.valueOf(value));
		return value;
	}
}
