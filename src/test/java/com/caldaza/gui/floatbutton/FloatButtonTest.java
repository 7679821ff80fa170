/*
 * Robolectric tests for the SDK's floating button, which lives in windows added through the window
 * manager rather than in the activity's own views. win() finds a window by the view ids its tree
 * contains and does not contain. touch() turns raw screen coordinates into coordinates local to
 * that window, and idle() moves the main looper clock forward so posted work and animations run.
 * Most tests start from ready() (init, login, button visible) and then drive the button with
 * touches, broadcasts, sensor events or pushes. Only the menu test fills sent, through a receiver
 * it registers itself.
 */
package com.caldaza.gui.floatbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.caldaza.CaldaZaGCMIntentService;
import com.caldaza.R;
import com.caldaza.SdkTestBase;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class FloatButtonTest extends SdkTestBase {
	/**
	 * Categories of the broadcasts seen on the SDK's broadcast action, in the order they arrive.
	 */
	private final List<String> sent = new ArrayList<String>();

	/**
	 * Walks every view the shadow window manager holds and keeps overwriting found, so the last
	 * matching window in getViews() order wins. A hasNot of 0 turns off the exclusion test. The
	 * result is null when no window matches, and callers that chain on it then throw.
	 */
	private View win(int has, int hasNot) {
		View found = null;
		WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.findViewById(has) != null && (hasNot == 0 || v.findViewById(hasNot) == null)) {
				found = v;
			}
		}
		return found;
	}

	/**
	 * The visible button is layout_float inside the window that also holds img_float.
	 */
	private View button() {
		return win(R.id.img_float, 0).findViewById(R.id.layout_float);
	}

	/**
	 * The touch area is the other window, which holds layout_float but no img_float. Its
	 * LayoutParams x and y are the screen position that the tests compare and that touch()
	 * subtracts.
	 */
	private WindowManager.LayoutParams area() {
		return (WindowManager.LayoutParams) win(R.id.layout_float, R.id.img_float).getLayoutParams();
	}

	private View menu() {
		return win(R.id.layout_menu, 0);
	}

	private boolean shown() {
		View overlay = win(R.id.img_float, 0);
		// Counts as hidden both when no overlay window exists and when it exists with layout_float
		// not VISIBLE.
		return overlay != null && overlay.findViewById(R.id.layout_float).getVisibility() == View.VISIBLE;
	}

	private int w() {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	private int h() {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	private int size() {
		// The button's edge in pixels, 50 dp scaled by density. For example, density 1.5 gives 75.
		return (int) (50 * activity.getResources().getDisplayMetrics().density);
	}

	private void idle(long ms) {
		// Runs every task due within ms of simulated time. idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger on the button's window at raw screen coordinates. */
	private void touch(int action, float x, float y) {
		WindowManager.LayoutParams lp = area();
		// The event is built at screen coordinates and then shifted by the window's origin. For
		// example, a window at x=300 and a raw x of 310 give a local x of 10.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		e.offsetLocation(-lp.x, -lp.y);
		win(R.id.layout_float, R.id.img_float).findViewById(R.id.layout_float).dispatchTouchEvent(e);
		// Lets the position updates posted by the touch run before the caller reads them.
		idle(20);
	}

	private void drag(float x, float y, boolean release) {
		// The press lands 10 px right of and below the area's origin, so the button keeps that
		// offset under the finger. This is why a drag to w/2 leaves x at w/2 - 10.
		touch(MotionEvent.ACTION_DOWN, area().x + 10, area().y + 10);
		touch(MotionEvent.ACTION_MOVE, x, y);
		if (release) {
			touch(MotionEvent.ACTION_UP, x, y);
		}
	}

	private void tap() {
		touch(MotionEvent.ACTION_DOWN, area().x + 10, area().y + 10);
		touch(MotionEvent.ACTION_UP, area().x + 10, area().y + 10);
		// Gives the menu 400 ms to appear before the caller looks at it.
		idle(400);
	}

	private void floatButton(String message) {
		// The SDK reacts to this category. The tests use "hide" to hide the button, and a null
		// message to ask for it.
		Intent i = new Intent("com.caldaza.broadcast").putExtra("category", "float_button").putExtra("message", message);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
		idle(0);
	}

	private void ready() throws Exception {
		initDone();
		login("acc-8", "floater");
		// Login alone makes the button appear, so the helper waits rather than asserting at once.
		waitUntil(() -> shown());
	}

	private View menuItem(String title) {
		// Matches rows by the text of their title view and gives null when no row has that title.
		ViewGroup items = (ViewGroup) menu().findViewById(R.id.layout_menu);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (title.equals(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
				return items.getChildAt(i);
			}
		}
		return null;
	}

	private void dismissArea() {
		// Aims at the horizontal centre, 100 dp above the bottom. The finger is held there so the
		// highlight colour of txt_dismiss can be checked before the release.
		float cx = w() / 2, cy = h() - 100 * activity.getResources().getDisplayMetrics().density;
		drag(cx, cy, false);
		assertEquals(android.graphics.Color.rgb(194, 39, 45), ((TextView) win(R.id.img_float, 0).findViewById(R.id.txt_dismiss)).getCurrentTextColor());
		touch(MotionEvent.ACTION_UP, cx, cy);
	}

	private DialogFragment tips() {
		// Runs commits that are still pending, so a dialog fragment that was just shown can be
		// found by its tag.
		activity.getFragmentManager().executePendingTransactions();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag_fragment_confirm");
	}

	@Test
	public void initHandsTheTrackersTheGameInfoKeys() throws Exception {
		// The tracker fields are cleared first, so the asserts prove that init set them from the
		// game info.
		AppsFlyerLib.devKey = null;
		GoogleAnalytics.trackingId = null;
		AdWordsConversionReporter.conversionId = null;
		initDone();
		assertEquals("af-dev-key-1", AppsFlyerLib.devKey);
		assertEquals("UA-00000000-1", GoogleAnalytics.trackingId);
		assertEquals("1000000001", AdWordsConversionReporter.conversionId);
		assertEquals("install", AdWordsConversionReporter.label);
	}

	@Test
	public void neverShowsBeforeInitWithoutLoginOrWithDashboardDisabled() throws Exception {
		// Each stage is checked in order: resume before init, a show request before login, after
		// login, and a show request after the dashboard pref is turned off.
		sdk.onResume();
		idle(0);
		assertFalse(shown());
		initDone();
		floatButton(null);
		assertFalse(shown());
		login("acc-8", "floater");
		waitUntil(() -> shown());
		floatButton("hide");
		SharedPreferenceUtils.saveBooleanValue(activity, "shared_pref_db_enabled", false);
		floatButton(null);
		assertFalse(shown());
	}

	@Test
	public void showsAtRightEdgeHalfWayAndHidesOnPauseStopHideAndOfferWall() throws Exception {
		ready();
		// Right edge at half height: with w=480 and size 75, x is 405, and y is h/2 for both the
		// button and the area.
		assertEquals(w() - size(), button().getX(), 0.5);
		assertEquals(h() / 2, button().getY(), 0.5);
		assertEquals(h() / 2, area().y);
		sdk.onPause();
		assertFalse(shown());
		sdk.onResume();
		idle(0);
		assertTrue(shown());
		sdk.onStop();
		assertFalse(shown());
		sdk.onResume();
		idle(0);
		floatButton("hide");
		assertFalse(shown());
		floatButton(null);
		assertTrue(shown());
		// Drops the stored notification 21, which ready() leaves in place, before the offer wall
		// is opened.
		Utils.removeNtf(activity, 21);
		sdk.showOfferWall();
		waitUntil(() -> !shown());
	}

	@Test
	public void dragStaysOnScreenDocksToNearerEdgeThenSlidesHalfOffAndDims() throws Exception {
		ready();
		// The finger stays down here, so the button follows it, offset by the 10 px grab point.
		drag(w() / 2, h() / 3, false);
		assertEquals(w() / 2 - 10, area().x);
		assertEquals(w() / 2 - 10, button().getX(), 0.5);
		assertEquals(h() / 3 - 10, button().getY(), 0.5);
		// An off-screen move is clamped: x stops at 0, and y stops at h - size so the button stays
		// whole on screen.
		touch(MotionEvent.ACTION_MOVE, -500, 100000);
		assertEquals(0, button().getX(), 0.5);
		assertEquals(h() - size(), area().y);
		// Released at two thirds of the width, which is nearer the right edge, so after 1000 ms it
		// docks at w - size.
		touch(MotionEvent.ACTION_MOVE, w() * 2 / 3, 200);
		touch(MotionEvent.ACTION_UP, w() * 2 / 3, 200);
		idle(1000);
		assertEquals(w() - size(), button().getX(), 0.5);
		assertEquals(w() - size(), area().x);
		// Released at a third of the width, so it docks left at 0, fully opaque.
		drag(w() / 3, 200, true);
		idle(1000);
		assertEquals(0, area().x);
		assertEquals(0, button().getX(), 0.5);
		assertEquals(1f, button().getAlpha(), 0.01);
		// After 6500 ms more the button slides half off the edge. With size 75 that gives -75/2 =
		// -37 in int division.
		idle(6500);
		assertEquals(-size() / 2, button().getX(), 0.5);
		// The dimming to half alpha comes 2500 ms after the slide.
		idle(2500);
		assertEquals(0.5f, button().getAlpha(), 0.01);
	}

	@Test
	public void tapOpensStoredMenuWhoseItemsSendCommandsOrOpenTheDashboard() throws Exception {
		// Registered before ready(), so broadcasts sent while logging in are recorded as well.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				sent.add(i.getStringExtra("category"));
			}
		}, new IntentFilter("com.caldaza.broadcast"));
		ready();
		tap();
		assertEquals(View.VISIBLE, menu().getVisibility());
		assertEquals(3, ((ViewGroup) menu().findViewById(R.id.layout_menu)).getChildCount());
		// The stored menu has three rows and no Support row. Only Events carries a badge.
		assertNull(menuItem("Support"));
		assertEquals(View.VISIBLE, menuItem("Events").findViewById(R.id.img_notification).getVisibility());
		assertEquals(View.GONE, menuItem("Home").findViewById(R.id.img_notification).getVisibility());
		// A press at (5,5) in the menu window lands outside every row and hides the menu
		// (INVISIBLE, not GONE).
		menu().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.INVISIBLE, menu().getVisibility());
		tap();
		menuItem("Offers").performClick();
		idle(0);
		assertTrue(sent.contains("mobOpenOfferWall"));
		assertEquals(View.INVISIBLE, menu().getVisibility());
		// Drains activities that were started earlier, so the next read returns only the one
		// started by Home.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		tap();
		menuItem("Home").performClick();
		idle(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaldaZaActivity.class.getName(), started.getComponent().getClassName());
		// Home opens the dashboard activity, passing a JSON array whose first object has id 1, and
		// the button hides.
		assertEquals(1, new JSONArray(started.getStringExtra(CaldaZaActivity.KEY_DATA)).getJSONObject(0).getInt("id"));
		assertFalse(shown());
	}

	@Test
	public void dismissAreaHidesAndTipsKeepDontAskAgainOnlyOnConfirmAndSpotIsReused() throws Exception {
		ready();
		// Releasing over the dismiss area hides the button and shows the tips dialog.
		dismissArea();
		assertFalse(shown());
		DialogFragment tips = tips();
		assertNotNull(tips);
		tips.getDialog().findViewById(R.id.cbx_show_tips_again).performClick();
		// Cancelling after ticking the box leaves the pref at its true default, so only confirm
		// stores the choice.
		tips.getDialog().cancel();
		idle(0);
		assertTrue(SharedPreferenceUtils.getBooleanValue(activity, "shared_pref_float_button_show_dialog", true));
		// The stored x is size/2, and the button comes back at the bottom spot it was dismissed
		// from.
		assertEquals(size() / 2, SharedPreferenceUtils.getIntValue(activity, "shared_pref_float_button_x", -1));
		floatButton(null);
		assertTrue(shown());
		assertEquals(h() - size(), area().y);
		dismissArea();
		tips = tips();
		tips.getDialog().findViewById(R.id.cbx_show_tips_again).performClick();
		// Confirming with the box ticked stores false, so the next dismissal shows no tips.
		tips.getDialog().findViewById(R.id.btn_confirm).performClick();
		idle(0);
		assertFalse(SharedPreferenceUtils.getBooleanValue(activity, "shared_pref_float_button_show_dialog", true));
		floatButton(null);
		dismissArea();
		assertFalse(shown());
		assertNull(tips());
	}

	@Test
	public void tipsShownWhileTheGameIsRecreatedComeBack() throws Exception {
		ready();
		dismissArea();
		assertNotNull(tips());
		// Recreation swaps the activity instance, so the field is read again. The tips dialog must
		// be restored with its views.
		host.recreate();
		activity = host.get();
		assertNotNull(tips().getDialog().findViewById(R.id.btn_confirm));
	}

	@Test
	public void turningFaceDownAsksForTheButton() throws Exception {
		// The accelerometer is added and the SDK recreated, so the SDK's create step can find the
		// sensor when it runs again.
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		sdk.onDestroy();
		sdk.onCreate();
		ready();
		floatButton("hide");
		// A face-down reading alone does not bring the button back.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, -9.8f }).build());
		idle(0);
		assertFalse(shown());
		// Face up (z 9.8) followed by face down (z -9.7) does bring it back.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.8f }).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, -9.7f }).build());
		idle(0);
		assertTrue(shown());
	}

	@Test
	public void pushWithIdIsStoredBadgedAndShakesTheButton() throws Exception {
		ready();
		View img = win(R.id.img_float, 0).findViewById(R.id.img_float);
		// Clears earlier animations, so the count after the push is exactly the shake.
		shadowOf(img).clearAnimations();
		Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("id", "1");
		Robolectric.buildIntentService(CaldaZaGCMIntentService.class, push).create().handleIntent();
		idle(0);
		// Id 1 is stored, badges img_float_ntf and starts one animation on the button image.
		assertTrue(Utils.hasNtf(activity, 1));
		assertEquals(View.VISIBLE, win(R.id.img_float, 0).findViewById(R.id.img_float_ntf).getVisibility());
		assertEquals(1, shadowOf(img).getAnimations().size());
		// An id that no menu item has is kept but badges no item.
		push.putExtra("id", "99");
		Robolectric.buildIntentService(CaldaZaGCMIntentService.class, push).create().handleIntent();
		assertTrue(Utils.hasNtf(activity, 99));
		// Home's badge comes from the earlier id 1, the id Home also carries when it opens the
		// dashboard.
		tap();
		assertEquals(View.VISIBLE, menuItem("Home").findViewById(R.id.img_notification).getVisibility());
	}

	@Test
	public void pendingNotificationsOpenTheDashboardAfterLoginAndOpeningClearsThem() throws Exception {
		ready();
		// ready() leaves notification 21 pending. After 600 ms a dialog shows, and closing it
		// starts the dashboard.
		assertTrue(Utils.hasNtf(activity, 21));
		idle(600);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(com.caldaza.ads.R.id.btn_close).performClick();
		idle(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaldaZaActivity.class.getName(), started.getComponent().getClassName());
		// Creating the dashboard activity with that intent is what clears notification 21.
		Robolectric.buildActivity(CaldaZaActivity.class, started).setup();
		waitUntil(() -> !Utils.hasNtf(activity, 21));
	}
}
