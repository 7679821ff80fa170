/*
 * Lets a GridView sit inside a scrolling parent. When expanded is set, onMeasure swaps the height
 * spec for a very large AT_MOST bound, so the grid measures to the total height of its rows.
 * setExpanded asks for a new layout so the change takes effect.
 */
package com.caldaza.ads.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, when expanded, measures to the height of all its rows, so a ScrollView
 * around it scrolls the whole grid.
 */
public class ExpandableHeightGridView extends GridView {

	private boolean expanded;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 fits in the size bits of a measure spec, because its top two bits
		// hold the mode.
		if (expanded) {
			// AT_MOST with a huge bound lets GridView add up the height of every row.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
