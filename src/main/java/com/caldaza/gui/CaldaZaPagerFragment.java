/*
 * Hosts a custom view pager under a tab strip, both inflated from a layout. An adapter, selected
 * index or page-change listener given before onCreateView is stored and applied once the views
 * exist. setAdapter swaps the pages, hides or shows the strip by page count, tags web fragments
 * with their index and hands them the shared event listener, then selects a page. Hiding slides
 * the strip above the top and gives the pager the full container height; showing moves the pager
 * down by the strip's height. The animated paths resize the pager through mAnimatorListener at the
 * start and end of the slide.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout.LayoutParams;

import com.caldaza.R;
import com.caldaza.gui.CaldaZaWebFragment.EventListener;
import com.caldaza.gui.misc.CaldaZaPagerTabStrip;
import com.caldaza.gui.misc.CaldaZaViewPager;
import com.caldaza.utils.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class CaldaZaPagerFragment extends Fragment {

	private View layoutMain;
	private CaldaZaViewPager viewPager;
	private CaldaZaPagerTabStrip tabs;
	private FragmentPagerAdapter adapter;
	/**
	 * Page index last passed to setAdapter; the one-argument overload and onCreateView reuse it.
	 */
	private int selectedIndex;
	private OnPageChangeListener mOnPageChangeListener;
	private EventListener mWebEventListener;
	private Activity activity;
	
	public CaldaZaPagerFragment(){}
	public CaldaZaPagerFragment(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Stored so onCreateView can attach it when the pager does not exist yet; setAdapter also
	 * calls its onPageSelected directly.
	 */
	public void addOnPageChangeListener(SimpleOnPageChangeListener listener) {
		if (viewPager != null)
			viewPager.addOnPageChangeListener(listener);
		mOnPageChangeListener = listener;
	}

	/**
	 * Needs an adapter to have been set, since it reads adapter without a null check.
	 */
	public int countTabs() {
		return adapter.getCount();
	}

	private AnimatorListener mAnimatorListener = new AnimatorListener() {

		@Override
		public void onAnimationCancel(Animator arg0) {}

		// updateTabs fits the pager below the strip's final position once the slide has finished.
		@Override
		public void onAnimationEnd(Animator arg0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateTabs();
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {}

		// Before the slide the pager is given the full container height, and onAnimationEnd trims
		// it afterwards.
		@Override
		public void onAnimationStart(Animator arg0) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewGroup parentView = (ViewGroup) layoutMain;
					parentView.updateViewLayout(viewPager,
							new LayoutParams(LayoutParams.MATCH_PARENT, layoutMain.getHeight()));
				}
			});
		}
	};

	/**
	 * Paging is switched off while tabs are hidden, so the user cannot swipe pages; before
	 * onCreateView this does nothing.
	 */
	public void hideTabs(boolean animated) {
		if (viewPager != null) {
			viewPager.setPagingEnabled(false);
			if (animated) {
				// The strip moves up by its own height over 250 ms, ending fully above the top
				// edge.
				ViewPropertyAnimator.animate(tabs).setDuration(250).y(-tabs.getHeight());
				ViewPropertyAnimator.animate(viewPager).setDuration(250).y(0).setListener(mAnimatorListener);
			} else {
				tabs.setY(-tabs.getHeight());
				viewPager.setY(0);
				ViewGroup parentView = (ViewGroup) layoutMain;
				parentView.updateViewLayout(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, layoutMain
						.getHeight()));
			}
		}
	}

	public void notifyTabsChanged() {
		if (tabs != null)
			tabs.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pager, container, false);
		// A fragment that the system recreates was built without one.
		activity = getActivity();

		layoutMain = view.findViewById(R.id.layout_main);
		viewPager = (CaldaZaViewPager) view.findViewById(R.id.pager);
		tabs = (CaldaZaPagerTabStrip) view.findViewById(R.id.pager_title_strip);
		
		// The language code from Utils.getLang picks between two colors for both the indicator and
		// the tab text.
		if (Utils.getLang(activity).equalsIgnoreCase("vie")) {
			tabs.setIndicatorColor(Color.rgb(241,67,8));
			tabs.setTextColor(Color.rgb(241,67,8));
		} else {
			tabs.setIndicatorColor(Color.rgb(194,39,45));
			tabs.setTextColor(Color.rgb(194,39,45));
		}
		
		// An adapter set before the view existed is applied now with the stored selectedIndex.
		if (adapter != null)
			setAdapter(adapter);
		if (mOnPageChangeListener != null)
			viewPager.addOnPageChangeListener(mOnPageChangeListener);
		return view;
	}

	public void setAdapter(FragmentPagerAdapter adapter) {
		setAdapter(adapter, selectedIndex);
	}

	public void setAdapter(FragmentPagerAdapter adapter, int selectedIndex) {
		if (viewPager != null && tabs != null) {
			viewPager.setAdapter(null);
			viewPager.setAdapter(adapter);
			tabs.setViewPager(viewPager);

			// this.adapter still holds the previous adapter here, if any. Tabs are hidden or shown
			// for the first adapter, then only when the page count crosses between one and more
			// than one.
			if (adapter.getCount() <= 1 && (this.adapter == null || this.adapter.getCount() > 1))
				hideTabs(false);
			else if (adapter.getCount() > 1 && (this.adapter == null || this.adapter.getCount() <= 1))
				showTabs(false);

			// Each web fragment gets its page index as a string tag, and the web event listener if
			// one is set.
			for (int i = 0; i < adapter.getCount(); i++) {
				Fragment fragment = adapter.getItem(i);
				if (fragment instanceof CaldaZaWebFragment) {
					((CaldaZaWebFragment) fragment).setWebViewTag(String.valueOf(i));
					if (mWebEventListener != null)
						((CaldaZaWebFragment) fragment).setEventListener(mWebEventListener);
				}
			}

			// Jumps without smooth scrolling, then reports the index to the stored listener
			// directly as well.
			viewPager.setCurrentItem(selectedIndex, false);

			if (mOnPageChangeListener != null)
				mOnPageChangeListener.onPageSelected(selectedIndex);
		}
		// Stored even when the views are missing, so a later onCreateView can apply them.
		this.adapter = adapter;
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Applies to the current adapter's web fragments now; setAdapter hands it to any later
	 * adapter's.
	 */
	public void setWebEventListener(CaldaZaWebFragment.EventListener listener) {
		mWebEventListener = listener;
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				Fragment f = adapter.getItem(i);
				if (f instanceof CaldaZaWebFragment)
					((CaldaZaWebFragment) f).setEventListener(mWebEventListener);
			}
		}
	}

	/**
	 * Must be called only after onCreateView, because it uses the pager and strip directly.
	 */
	public void showTabs(boolean animated) {
		viewPager.setPagingEnabled(true);
		tabs.setVisibility(View.VISIBLE);
		if (animated) {
			ViewPropertyAnimator.animate(tabs).setDuration(250).y(0);
			ViewPropertyAnimator.animate(viewPager).setDuration(250).y(tabs.getHeight()).setListener(mAnimatorListener);
		} else {
			tabs.setY(0);
			// Example: container 1000 px and strip 100 px put the pager at y 100 with height 900.
			viewPager.setY(tabs.getHeight());
			ViewGroup parentView = (ViewGroup) layoutMain;
			parentView.updateViewLayout(viewPager,
					new LayoutParams(LayoutParams.MATCH_PARENT, layoutMain.getHeight() - tabs.getHeight()));
		}
	}

	/**
	 * Height is container minus strip height minus strip Y: with a 1000 px container and 100 px
	 * strip, a shown strip (y 0) leaves 900, while a hidden one (y -100) leaves 1000.
	 */
	public void updateTabs() {
		ViewGroup parentView = (ViewGroup) layoutMain;
		parentView.updateViewLayout(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, layoutMain.getHeight()
				- tabs.getHeight() - (int) tabs.getY()));
	}
}
