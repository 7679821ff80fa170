/*
 * Animates a view's layout width from a start value to a target by writing the interpolated width
 * into its LayoutParams on every frame and requesting a new layout.
 */
package com.caldaza.gui.misc;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.HashMap;
import java.util.Map;

public class ResizeWidthAnimation extends Animation
{
    private View mView;
    private int mWidth;
    private int mStartWidth;
    private Map<Float, Integer> mWidths;

    public ResizeWidthAnimation(final View view, final int startWidth, final int width)
    {
        mView = view;
        mWidth = width;
        mStartWidth = startWidth;
        mWidths = new HashMap<Float, Integer>();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // A linear blend cast to int, which truncates toward zero: from 100 to 300 at time 0.25
        // this gives 100 + (int)(200 * 0.25) = 150.
        Integer value = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);

        mWidths.put(interpolatedTime, value);
        mView.getLayoutParams().width = value;
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds()
    {
        return true;
    }
}
