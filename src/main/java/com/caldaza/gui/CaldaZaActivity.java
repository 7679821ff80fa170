/*
 * Shows the dashboard screen. onCreate reads its page list from the intent's KEY_DATA or, failing
 * that, from the stored menu. It builds one CaldaZaWebFragment per item and hands them to a
 * CaldaZaPagerFragment through a FragmentPagerAdapter. The same stored menu fills the side menu,
 * and its entries restart this activity on their own pages. Two local receivers listen on
 * "com.caldaza.broadcast": mReceiver for the whole life of the activity, and mFrontReceiver only
 * between onResume and onPause.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.gui.misc.ResizeWidthAnimation;
import com.caldaza.utils.Constants;
import com.caldaza.utils.LocaleUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard: a header bar with the user's coins and a close button, an optional side menu of
 * the stored menu's entries, and one web page per item of KEY_DATA in a tabbed pager.
 */
public class CaldaZaActivity extends Activity {
	/** JSON array of items, each with an "action" URL (and an "id" when it comes from the menu). */
	public static final String KEY_DATA = "data";
	/**
	 * Both flags default to true when the intent leaves them out.
	 */
	public static final String KEY_ENABLE_AUTOHIDE_HEADER_BAR = "enable_autohide_header_bar";
	public static final String KEY_ENABLE_SIDE_MENU = "enable_side_menu";
	private static final String TAG = CaldaZaActivity.class.getSimpleName();

	private CaldaZaPagerFragment pagerFragment;
	private View layoutHeader;
	private View layoutSideMenu;
	private TextView txtCoin;
	private boolean autohideHeaderBar;
	/**
	 * Kept parallel to pages: pager position i shows item i with page i.
	 */
	private JSONArray items;
	private ArrayList<CaldaZaWebFragment> pages = new ArrayList<CaldaZaWebFragment>();
	/**
	 * Set by the page change listener. It is compared with the web fragments' tags and used to
	 * reload the visible page.
	 */
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		autohideHeaderBar = getIntent().getBooleanExtra(KEY_ENABLE_AUTOHIDE_HEADER_BAR, true);

		layoutHeader = findViewById(R.id.layout_header);
		layoutHeader.setBackgroundDrawable(LocaleUtils.getDrawable(this, "img_bar_header"));
		txtCoin = (TextView) findViewById(R.id.txt_coin);
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is handed to CaldaZaSDK.close instead of calling finish here.
				CaldaZaSDK.getInstance().close();
			}
		});
		layoutSideMenu = findViewById(R.id.layout_side_menu);
		View btnMenu = findViewById(R.id.btn_menu);
		if (getIntent().getBooleanExtra(KEY_ENABLE_SIDE_MENU, true))
			fillSideMenu();
		// The menu button shows only when fillSideMenu added at least one line, so a disabled or
		// empty menu hides it.
		btnMenu.setVisibility(((ViewGroup) layoutSideMenu).getChildCount() > 0 ? View.VISIBLE : View.GONE);
		btnMenu.setOnClickListener(mMenuClickListener);

		items = readItems();
		// Each item's "action" becomes its page's URL; an item without one gets an empty string.
		for (int i = 0; i < items.length(); i++)
			pages.add(CaldaZaWebFragment.newInstance(items.optJSONObject(i).optString("action")));
		pagerFragment = new CaldaZaPagerFragment(this);
		pagerFragment.addOnPageChangeListener(mPageChangeListener);
		// The adapter reads pages and items directly, so both are filled before it is set.
		pagerFragment.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages.get(position);
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Tab titles come from each item's horizontal_title and are empty when that is
				// missing.
				return items.optJSONObject(position).optString("horizontal_title");
			}
		}, 0);
		pagerFragment.setWebEventListener(mWebEventListener);
		// commit runs later, so the pager fragment's view may not exist yet when mFitTabs first
		// runs; mFitTabs checks for that.
		getFragmentManager().beginTransaction().add(R.id.layout_pager, pagerFragment).commit();

		// The pager fragment sizes its pager in pixels, so it is fitted again whenever the room
		// for it changes (first layout, header bar hidden or shown).
		findViewById(R.id.layout_pager).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Only a change in height triggers a refit, and posting makes it run after the
				// current layout pass.
				if (bottom - top != oldBottom - oldTop)
					v.post(mFitTabs);
			}
		});
		// Stays registered until onDestroy, so these messages reach the dashboard even while it is
		// in the background.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("com.caldaza.broadcast"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateCoins();
		// While this screen is in front the game is paused and the SDK hears none of its pages'
		// dashboard and offer wall messages, so this screen handles them.
		LocalBroadcastManager.getInstance(this).registerReceiver(mFrontReceiver, new IntentFilter("com.caldaza.broadcast"));
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, so no front-only message is handled once the activity
		// leaves the front.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFrontReceiver);
		super.onPause();
	}

	private void updateCoins() {
		// Coins show only for a user logged in locally, as the localized prefix followed by the
		// stored coin value.
		if (Utils.checkLoginLocal(this)) {
			txtCoin.setText(LocaleUtils.getString(this, "str_you_have") + " " + Utils.getMobCoin(this));
			txtCoin.setVisibility(View.VISIBLE);
		} else {
			txtCoin.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/** The pages' logins and payments start their activities from here; their results go on to the SDK. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * KEY_DATA when given. Otherwise the stored menu's first entry with a pending notification,
	 * else its first entry, else the user page.
	 */
	private JSONArray readItems() {
		try {
			String data = getIntent().getStringExtra(KEY_DATA);
			if (data != null)
				return new JSONArray(data);
			String menu = SharedPreferenceUtils.getStringValue(this, "shared_pref_db_menu");
			JSONArray first = null;
			// An empty or missing stored menu parses as an empty array, which leads to the user
			// page at the end.
			JSONArray entries = new JSONArray(TextUtils.isEmpty(menu) ? "[]" : menu);
			for (int i = 0; i < entries.length(); i++) {
				JSONArray entryItems = entryItems(entries.getJSONObject(i));
				if (entryItems == null)
					continue;
				if (first == null)
					first = entryItems;
				for (int j = 0; j < entryItems.length(); j++) {
					// optInt gives 0 for an item without an id, so such items are checked against
					// notification 0.
					if (Utils.hasNtf(this, entryItems.getJSONObject(j).optInt("id")))
						return entryItems;
				}
			}
			if (first != null)
				return first;
			// A single item whose action is Constants.URL_USER.
			return new JSONArray("[{'action':'" + Constants.URL_USER + "'}]");
		} catch (JSONException e) {
			Log.e(TAG, "readItems", e);
			// Malformed KEY_DATA or menu JSON leaves the dashboard with no pages instead of
			// crashing.
			return new JSONArray();
		}
	}

	/**
	 * The pages of one menu entry, as the float menu takes them; null for an entry that runs a
	 * command instead.
	 */
	private static JSONArray entryItems(JSONObject entry) throws JSONException {
		JSONArray actions;
		// A tab entry carries an array of items under "action"; a plain entry is its own single
		// item.
		if (entry.optBoolean("is_tab")) {
			actions = entry.getJSONArray("action");
		} else {
			actions = new JSONArray();
			actions.put(entry);
		}
		// A single item whose action is itself valid JSON counts as a command, so an action
		// holding a JSON object returns null, and both readItems and fillSideMenu skip that entry.
		if (actions.length() == 1 && Utils.isJSONValid(actions.getJSONObject(0).optString("action")))
			return null;
		return actions;
	}

	/**
	 * One line per stored menu entry; a tap opens the dashboard on that entry's pages.
	 */
	private void fillSideMenu() {
		ViewGroup menu = (ViewGroup) layoutSideMenu;
		try {
			String stored = SharedPreferenceUtils.getStringValue(this, "shared_pref_db_menu");
			JSONArray entries = new JSONArray(TextUtils.isEmpty(stored) ? "[]" : stored);
			// 12 dp in pixels; at density 2.0 that is 24 px.
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				final JSONArray entryItems = entryItems(entry);
				if (entryItems == null)
					continue;
				TextView tv = new TextView(this);
				tv.setText(entry.optString("horizontal_title"));
				tv.setTextColor(Color.WHITE);
				tv.setSingleLine();
				tv.setPadding(padding, padding, padding, padding);
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CaldaZaActivity.this, CaldaZaActivity.class);
						// The entry's items become the KEY_DATA of a new dashboard, and this one
						// finishes so only one stays open.
						intent.putExtra(KEY_DATA, entryItems.toString());
						startActivity(intent);
						finish();
					}
				});
				menu.addView(tv);
			}
		} catch (JSONException e) {
			Log.e(TAG, "fillSideMenu", e);
		}
	}

	private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int width = layoutSideMenu.getWidth();
			// Toggles the menu: an open menu (width above 0) shrinks to 0, and a closed one grows
			// to 160 dp, which is 480 px at density 3.0, over 250 ms.
			int target = width > 0 ? 0 : (int) (160 * getResources().getDisplayMetrics().density);
			ResizeWidthAnimation animation = new ResizeWidthAnimation(layoutSideMenu, width, target);
			animation.setDuration(250);
			layoutSideMenu.startAnimation(animation);
		}
	};

	private Runnable mFitTabs = new Runnable() {
		@Override
		public void run() {
			// Skips the fit while the pager fragment has no view yet, for example on a layout
			// change before its commit has run.
			if (pagerFragment.getView() == null)
				return;
			// Tabs show only when there is more than one page; false is passed to both calls.
			if (pagerFragment.countTabs() > 1)
				pagerFragment.showTabs(false);
			else
				pagerFragment.hideTabs(false);
		}
	};

	/**
	 * Opening a page clears the notification of its item.
	 */
	private SimpleOnPageChangeListener mPageChangeListener = new SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			currentPage = position;
			JSONObject item = items.optJSONObject(position);
			// Only items with an "id" can carry a notification, so items from KEY_DATA without one
			// clear nothing.
			if (item != null && item.has("id"))
				Utils.removeNtf(CaldaZaActivity.this, item.optInt("id"));
		}
	};

	/**
	 * With autohide on, the header bar shows only while the current page is scrolled to its top.
	 */
	private CaldaZaWebFragment.EventListener mWebEventListener = new CaldaZaWebFragment.EventListener() {
		@Override
		public void onScroll(String tag, int scrollY) {
			// A page's tag has to equal currentPage as text, so scrolling on pages that are not
			// visible never moves the header.
			if (autohideHeaderBar && String.valueOf(currentPage).equals(tag))
				layoutHeader.setVisibility(scrollY > 0 ? View.GONE : View.VISIBLE);
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String category = intent.getStringExtra("category");
			// dashboard_close finishes the activity even while it is in the background, because
			// mReceiver lives until onDestroy.
			if ("dashboard_close".equalsIgnoreCase(category)) {
				finish();
			} else if ("finish_facebook_upgrade".equalsIgnoreCase(category)) {
				updateCoins();
				// The bounds check covers an empty pager, where currentPage 0 has no page to
				// reload.
				if (currentPage < pages.size())
					pages.get(currentPage).reload();
			}
		}
	};

	/**
	 * A "dashboard" message opens another dashboard over this one on the items of its data; a
	 * "mobOpenOfferWall" message closes the dashboard and shows the offer wall over the game.
	 */
	private BroadcastReceiver mFrontReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String category = intent.getStringExtra("category");
			if ("dashboard".equalsIgnoreCase(category)) {
				Intent next = new Intent(CaldaZaActivity.this, CaldaZaActivity.class);
				try {
					// If the data is not valid JSON or lacks "items", the new dashboard starts
					// without KEY_DATA and readItems falls back to the stored menu.
					next.putExtra(KEY_DATA, new JSONObject(intent.getStringExtra("data")).getJSONArray("items").toString());
				} catch (JSONException e) {
					Log.e(TAG, "dashboard", e);
				}
				startActivity(next);
			} else if ("mobOpenOfferWall".equalsIgnoreCase(category)) {
				CaldaZaSDK.getInstance().close();
				CaldaZaSDK.getInstance().showOfferWall();
			}
		}
	};
}
