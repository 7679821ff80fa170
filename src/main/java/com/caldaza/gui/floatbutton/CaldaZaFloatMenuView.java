/*
 * Shows a full-screen overlay window that holds a row of menu buttons built from a JSON list kept
 * in shared preferences. The constructor adds the overlay to the WindowManager, builds the buttons
 * and starts it hidden. show and showInReverse then place the row beside a floating button of the
 * given size, either to its right or to its left. A touch outside the buttons closes it. The
 * EventListener hears about show, hide and button clicks. ntfImageViews links notification ids to
 * badge views, so the badges are refreshed from Utils.getNtfs on every show.
 */
package com.caldaza.gui.floatbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.caldaza.R;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldaZaFloatMenuView {

	/**
	 * onShow fires only when the overlay was not visible, and onHide only when it was, so repeated
	 * show or hide calls do not repeat the callbacks.
	 */
	static interface EventListener {
		public void onClick(View view, FloatMenuModel menuItem);

		public void onShow();

		public void onHide();
	}

	Activity activity;
	float density;
	/**
	 * A size in dp; show multiplies it by density to get the window's x offset in pixels.
	 */
	private static int MENU_HEIGHT = 50;

	View rootView;
	View layoutMenu;
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, ImageView> ntfImageViews = new HashMap<Integer, ImageView>();
	EventListener eventListener;

	/**
	 * Order matters: initView finds layoutMenu inside the rootView that attachView inflates, and
	 * its hide call uses both.
	 */
	public CaldaZaFloatMenuView(Activity activity) {
		this.activity = activity;
		density = DeviceUtils.getDensity(activity);
		attachView();
		initView();

	}

	/**
	 * Hides every badge, then shows the badge for each id in the current notification list. If a
	 * tab holds actions A and B and only B has a notification, the tab's badge still ends up
	 * visible.
	 */
	private void updateMenuNtf() {
		if (ntfImageViews != null) {
			ArrayList<ImageView> views = new ArrayList<ImageView>(ntfImageViews.values());
			for (int i = 0; i < views.size(); i++) {
				ImageView view = views.get(i);
				view.setVisibility(View.GONE);
			}
			ArrayList<Integer> ntfs = Utils.getNtfs(activity);
			if (ntfs != null) {
				for (int i = 0; i < ntfs.size(); i++) {
					ImageView ntfImg = ntfImageViews.get(ntfs.get(i));
					// An id that no shown menu item has gets no badge here.
					if (ntfImg != null)
						ntfImg.setVisibility(View.VISIBLE);
				}
			}

		}

	}

	@SuppressLint("InflateParams")
	public void attachView() {
		rootView = LayoutInflater.from(activity).inflate(R.layout.float_menu, null);
		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// 实例化WindowManager.LayoutParams对象
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
		// Anchors the window at the top-left, so the x offset set in show is measured from the
		// left screen edge.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		windowManager.addView(rootView, params);
	}

	/**
	 * A failure here, such as removing a view that is no longer attached, is caught and printed
	 * instead of thrown.
	 */
	public void dismiss() {
		try {
			rootView.setVisibility(View.GONE);
			WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(rootView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setting the alpha to 0 makes the next animated show fade in from transparent.
	 */
	public void hide() {
		if (eventListener != null && rootView.getVisibility() == View.VISIBLE) {
			eventListener.onHide();
		}
		rootView.setVisibility(View.INVISIBLE);
		layoutMenu.setAlpha(0);
	}

	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	public void initView() {
		// Touches that no menu button consumes reach the root view, which closes the menu and
		// consumes the touch.
		rootView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hide();
				return true;
			}
		});
		layoutMenu = rootView.findViewById(R.id.layout_menu);
		// The listener is still null during construction, so this first hide fires no onHide.
		updateMenu();
		hide();
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void show(int buttonSize, int top, boolean animation) {
		if (eventListener != null && rootView.getVisibility() != View.VISIBLE) {
			eventListener.onShow();
		}
		rootView.setVisibility(View.VISIBLE);
		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams layoutparams = (WindowManager.LayoutParams) rootView.getLayoutParams();
		// At density 2.0 the window shifts right by 100 px.
		layoutparams.x = (int) (MENU_HEIGHT * density);
		windowManager.updateViewLayout(rootView, layoutparams);
		RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) layoutMenu.getLayoutParams();
		// Passing 0 to addRule removes the right-edge rule that showInReverse may have set.
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		// At density 2.0 and buttonSize 30 the margin is 38 px.
		lparams.leftMargin = (int) (density * 4) + buttonSize;
		lparams.topMargin = top;
		if (animation) {
			ViewPropertyAnimator.animate(layoutMenu).setDuration(400).alpha(100);
		} else {
			// hide() left the menu transparent.
			layoutMenu.setAlpha(1);
		}
		// Badges are refreshed on every show because notifications may change while the menu is
		// hidden.
		updateMenuNtf();
	}

	/**
	 * Mirrors show: the window stays at x 0 and the row is aligned to the right edge. With density
	 * 3 and buttonSize 48 the right margin is 12 + 48 = 60 px.
	 */
	public void showInReverse(int buttonSize, int top, boolean animation) {
		if (eventListener != null && rootView.getVisibility() != View.VISIBLE) {
			eventListener.onShow();
		}
		rootView.setVisibility(View.VISIBLE);
		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams layoutparams = (WindowManager.LayoutParams) rootView.getLayoutParams();
		layoutparams.x = 0;
		windowManager.updateViewLayout(rootView, layoutparams);
		RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) layoutMenu.getLayoutParams();
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lparams.rightMargin = (int) (density * 4) + buttonSize;
		lparams.topMargin = top;
		if (animation) {
			ViewPropertyAnimator.animate(layoutMenu).setDuration(400).alpha(100);
		} else {
			layoutMenu.setAlpha(1);
		}
		updateMenuNtf();
	}
	
	@SuppressLint("InflateParams")
	void updateMenu() {
		try {
			((ViewGroup) layoutMenu).removeAllViews();

			// update MENU
			ArrayList<Integer> ntfs = Utils.getNtfs(activity);
			JSONArray menuItems = new JSONArray(SharedPreferenceUtils.getStringValue(activity, "shared_pref_db_menu"));
			for (int i = menuItems.length() - 1; i >= 0 ; i--) {
				JSONObject item = menuItems.getJSONObject(i);
				if (item.has("horizontal_show") && item.getBoolean("horizontal_show")) {
					// Inflate Button
					View v = LayoutInflater.from(activity).inflate(R.layout.float_menu_item, null);
					TextView tvTitle = (TextView) v.findViewById(R.id.title);
					ImageView img = (ImageView) v.findViewById(R.id.image);
					final ImageView ntfImg = (ImageView) v.findViewById(R.id.img_notification);
					boolean ntf = false;
					FloatMenuModel fMenuItem = null;
					// Parse 2 type model
					if (item.getBoolean("is_tab")) {
						JSONArray actionArray = item.getJSONArray("action");
						for (int j = 0; j < actionArray.length(); j++) {
							JSONObject actionItem = actionArray.getJSONObject(j);
							if (ntfs.contains(actionItem.getInt("id"))) {
								ntf = true;
							}
							ntfImageViews.put(actionItem.getInt("id"), ntfImg);
						}
						fMenuItem = new FloatMenuModel(item.getInt("id"), item.getString("horizontal_title"), item.getString("horizontal_icon"), actionArray);
						ntfImageViews.put(item.getInt("id"), ntfImg);
					} else {
						// A plain item is wrapped in a one-element array, so its model reports
						// isTabbed false.
						JSONArray actionArray = new JSONArray();
						actionArray.put(item);
						if (ntfs.contains(item.getInt("id"))) {
							ntf = true;
						}
						fMenuItem = new FloatMenuModel(item.getInt("id"), item.getString("horizontal_title"), item.getString("horizontal_icon"), actionArray);
						ntfImageViews.put(item.getInt("id"), ntfImg);

					}

					tvTitle.setText(fMenuItem.label);
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
					UrlImageViewHelper.setUrlDrawable(img, fMenuItem.iconUrl);
					// A final copy is needed so the anonymous click listener can capture the
					// model.
					final FloatMenuModel ffMenuItem = fMenuItem;
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (eventListener != null) {
								eventListener.onClick(view, ffMenuItem);
							}
						}
					});

					// Add notification
					if (ntf) {
						ntfImg.setVisibility(View.VISIBLE);
					}
					((ViewGroup) layoutMenu).addView(v, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds what a button click passes to the listener: the item id, its label, its icon URL and
	 * the actions behind it.
	 */
	class FloatMenuModel {
		int id;
		String label;
		String iconUrl;
		JSONArray items;

		public FloatMenuModel(int id, String label, String iconUrl, JSONArray items) {
			this.id = id;
			this.label = label;
			this.iconUrl = iconUrl;
			this.items = items;
		}

		public int getId() {
			return id;
		}

		public JSONArray getItems() {
			return items;
		}

		/**
		 * True only when there are two or more actions, so a tab item with exactly one action also
		 * returns false.
		 */
		public boolean isTabbed() {
			return items != null && items.length() > 1;
		}
	}

}
