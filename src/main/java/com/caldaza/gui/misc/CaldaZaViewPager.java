/*
 * A ViewPager whose swiping can be switched off: while paging is disabled, both touch hooks return
 * false before ViewPager sees the event, so drags neither turn pages nor get intercepted from
 * child views.
 */
package com.caldaza.gui.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CaldaZaViewPager extends ViewPager
{
    /**
     * Starts true, so the pager acts like a plain ViewPager until setPagingEnabled(false) is
     * called.
     */
    private boolean isPagingEnabled = true;

    public CaldaZaViewPager(Context context)
    {
        super(context);
    }

    public CaldaZaViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event)
    {
        return isPagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean paging)
    {
        isPagingEnabled = paging;
    }
}
