/*
 * Keeps a scrolling row of text tabs in step with a ViewPager. setViewPager attaches mPageListener
 * and calls notifyDataSetChanged, which rebuilds one TextView per adapter page in tabsContainer;
 * clicking a tab sets the pager's current item. When a page is selected, the listener scrolls that
 * tab toward the centre and invalidates the strip. onDraw then paints the bar under the tab at the
 * pager's current index.
 */
package com.caldaza.gui.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs titled from the pager adapter's page titles. The current page's tab is underlined
 * in the indicator colour; a tap on a tab selects its page.
 */
public class CaldaZaPagerTabStrip extends HorizontalScrollView {
	private LinearLayout tabsContainer;
	private ViewPager pager;
	private int indicatorColor = Color.BLACK;
	private int textColor = Color.BLACK;
	/**
	 * Bar thickness, 3dp in pixels: at density 2 it is 6px, and the tab side padding, four times
	 * it, is 24px.
	 */
	private int indicatorHeight;
	private Paint paint = new Paint();

	public CaldaZaPagerTabStrip(Context context) {
		this(context, null);
	}

	public CaldaZaPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// Scroll views are ViewGroups, which skip onDraw unless this flag is cleared, so without
		// it the bar would never be painted.
		setWillNotDraw(false);
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private SimpleOnPageChangeListener mPageListener = new SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			View tab = tabsContainer.getChildAt(position);
			if (tab != null)
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			invalidate();
		}
	};

	public void setViewPager(ViewPager viewPager) {
		if (pager != null)
			pager.removeOnPageChangeListener(mPageListener);
		pager = viewPager;
		pager.addOnPageChangeListener(mPageListener);
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager == null ? null : pager.getAdapter();
		if (adapter == null)
			return;
		int padding = indicatorHeight * 4;
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setTextColor(textColor);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(padding, 0, padding, 0);
			// A final copy, so each click listener keeps its own index rather than the loop
			// variable.
			final int position = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT, 1f));
		}
		invalidate();
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		// All children are TextViews made by notifyDataSetChanged; textColor is also kept for tabs
		// built later.
		for (int i = 0; i < tabsContainer.getChildCount(); i++)
			((TextView) tabsContainer.getChildAt(i)).setTextColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no pager, or no tab at the current index, nothing is drawn.
		View tab = pager == null ? null : tabsContainer.getChildAt(pager.getCurrentItem());
		if (tab != null) {
			paint.setColor(indicatorColor);
			canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), paint);
		}
	}
}
