// Stand-in for the PageIndicatorView library (com.rd): draws one dot per page of the ViewPager
// given to setViewPager, the current page's dot in the selected colour. It follows page changes
// and the adapter's page count.
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
	private static final int UNSELECTED_COLOR = 0x66FFFFFF;
	private static final int SELECTED_COLOR = 0xFFFFFFFF;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float spacing;
	private ViewPager viewPager;
	private int selection;

	private final DataSetObserver countObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			pageCountChanged();
		}
	};

	public PageIndicatorView(Context context) {
		this(context, null);
	}

	/**
	 * The AttributeSet only reaches View here; the library also reads its own piv_ attributes for
	 * radius, spacing, colours and animation, while this stub fixes a 6dp radius, an 8dp gap and
	 * its two colours.
	 */
	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 6 * density;
		spacing = 8 * density;
		paint.setStyle(Paint.Style.FILL);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		selection = pager == null ? 0 : pager.getCurrentItem();
		if (pager != null) {
			PagerAdapter adapter = pager.getAdapter();
			if (adapter != null) {
				adapter.registerDataSetObserver(countObserver);
			}
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					if (viewPager == pager) {
						// The dot jumps to the new page at once; the library animates the move
						// between dots.
						selection = position;
						invalidate();
					}
				}
			});
			pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
				@Override
				public void onAdapterChanged(ViewPager vp, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
					if (oldAdapter != null) {
						oldAdapter.unregisterDataSetObserver(countObserver);
					}
					if (newAdapter != null) {
						newAdapter.registerDataSetObserver(countObserver);
					}
					pageCountChanged();
				}
			});
		}
		pageCountChanged();
	}

	public int getCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	public int getSelection() {
		return selection;
	}

	private void pageCountChanged() {
		if (viewPager != null) {
			selection = viewPager.getCurrentItem();
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		int width = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float dotsWidth = count * 2 * radius + (count - 1) * spacing;
		int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float x = getPaddingLeft() + (innerWidth - dotsWidth) / 2 + radius;
		float y = getPaddingTop() + innerHeight / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == selection ? SELECTED_COLOR : UNSELECTED_COLOR);
			canvas.drawCircle(x, y, radius, paint);
			x += 2 * radius + spacing;
		}
	}
}
