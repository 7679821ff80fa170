/*
 * Tests the popup ad (FullScreenAd) and the OfferWall against StubServer. Init must request both
 * with the ads key, banners are cached by checksum, and load failures reach the AdListener as
 * errors. The tests also check what the popup and the wall show and do when tapped. Ads are driven
 * either directly through load, which records the listener's calls in a Rec, or through init and
 * login, after which the popup is found among Robolectric's shown dialogs. The ad unit or game key
 * chosen selects which server answer a test gets.
 */
package com.caldaza.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caldaza.SdkTestBase;
import com.caldaza.ads.gui.ExpandableHeightGridView;
import com.caldaza.ads.gui.GifImageView;
import com.caldaza.ads.utils.SharedPreferenceUtils;
import com.caldaza.js.JsHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class AdsTest extends SdkTestBase {
	/**
	 * Tests append a package name to this prefix to get the store page expected for an uninstalled
	 * offer.
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id=";

	/**
	 * Keeps the callbacks in order of arrival; e.toString() gives "[loaded]" for one load or
	 * "[error:message]" for one failure.
	 */
	static class Rec implements AdListener {
		final List<String> e = new ArrayList<String>();
		public void onAdClosed() { e.add("closed"); }
		public void onAdLoaded() { e.add("loaded"); }
		public void onAdLoadedError(Exception x) { e.add("error:" + x.getMessage()); }
		public void onAdOpened() { e.add("opened"); }
	}

	/**
	 * Key and listener are set before loadAd, so no callback is missed. The wait ends at the first
	 * callback, so later ones may arrive after this returns.
	 */
	private Rec load(AbstractAd ad, String key) throws Exception {
		final Rec r = new Rec();
		ad.setAdUnitId(key);
		ad.setAdListener(r);
		ad.loadAd();
		waitUntil(() -> !r.e.isEmpty());
		return r;
	}

	private String popupCache() {
		// The banner that a popup load stored as Base64 text, which tests decode and compare with
		// the file on disk.
		return SharedPreferenceUtils.getStringValue(activity, "shared_pref_popup_cache");
	}

	/**
	 * found is an array because the lambda may only capture effectively final locals. Dismissed
	 * dialogs remain in getShownDialogs, which is why isShowing is checked.
	 */
	private Dialog dialog(final int id) throws Exception {
		final Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.findViewById(id) != null) found[0] = d;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Init with the game key, the popup loaded, a login with show_ads: the popup dialog. */
	private Dialog popupAfterLogin(String gameKey) throws Exception {
		sdk.init(activity, gameKey);
		initDone();
		// The cached banner must exist before login so the popup has an image to show.
		waitUntil(() -> !popupCache().isEmpty());
		login("1001", "player");
		// Advances the paused looper's clock by 600 ms, so work that login posted with a delay
		// becomes due, not only work due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return dialog(R.id.imageView);
	}

	private StubServer.Request postback(final int n) throws Exception {
		// Waits for exactly n postbacks, not at least n, so an unexpected extra one times the wait
		// out. Returns the nth, counting from 1.
		waitUntil(() -> StubServer.received("/api/postback").size() == n);
		return StubServer.received("/api/postback").get(n - 1);
	}

	private Intent started() {
		Intent i, last = null;
		while ((i = shadowOf(activity).getNextStartedActivity()) != null) last = i;
		return last;
	}

	/**
	 * Registers the package and a launcher activity, pkg.Main, for it, so looking up the package's
	 * launch intent succeeds.
	 */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(activity.getPackageManager()).installPackage(info);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(main, ri);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The hidden view must be INVISIBLE, not GONE; a GONE view fails the check.
	 */
	private static void assertShows(View v, int shown, int hidden) {
		assertEquals(View.VISIBLE, v.findViewById(shown).getVisibility());
		assertEquals(View.INVISIBLE, v.findViewById(hidden).getVisibility());
	}

	@Test
	public void initLoadsPopupAndOfferWallWithTheAdsKey() throws Exception {
		initDone();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Both requests must be POSTs over https that carry the ads key, an advertising id, and
		// the screen's pixel size and orientation code as decimal text.
		for (final String path : new String[] { "/api/get_popup", "/api/get_offer_wall" }) {
			waitUntil(() -> StubServer.received(path).size() > 0);
			StubServer.Request r = StubServer.received(path).get(0);
			assertEquals("POST", r.method);
			assertTrue(path, r.https);
			// The expected key is not GAME_KEY, so the SDK must send the ads key it got during
			// init.
			assertEquals("ads-key-1", r.form.get("api_key"));
			assertTrue(r.form.containsKey("advertising_id"));
			assertEquals(String.valueOf(dm.widthPixels), r.form.get("width"));
			assertEquals(String.valueOf(dm.heightPixels), r.form.get("height"));
			assertEquals(String.valueOf(activity.getResources().getConfiguration().orientation), r.form.get("orientation"));
		}
	}

	@Test
	public void popupBannerMatchingItsChecksumIsCachedAndLoaded() throws Exception {
		FullScreenAd ad = new FullScreenAd(activity);
		assertEquals("[loaded]", load(ad, "ads-key-1").e.toString());
		assertTrue(ad.isLoaded());
		// The cached text must decode to exactly the bytes of the banner file the server serves.
		byte[] png = Files.readAllBytes(new File("stubs/server/banners/popup.png").toPath());
		assertArrayEquals(png, Base64.decode(popupCache(), Base64.DEFAULT));
		// the next load finds the same checksum and takes the cached banner without fetching it
		int fetched = StubServer.received("/banners/popup.png").size();
		FullScreenAd again = new FullScreenAd(activity);
		assertEquals("[loaded]", load(again, "ads-key-1").e.toString());
		assertTrue(again.isLoaded());
		// An unchanged fetch count shows the second load took the cached banner.
		assertEquals(fetched, StubServer.received("/banners/popup.png").size());
	}

	@Test
	public void popupBannerWithAWrongChecksumIsCorruptedDataAndAFailedDownloadAnError() throws Exception {
		FullScreenAd ad = new FullScreenAd(activity);
		// The server's checksum doesn't match this banner: the load reports Corrupted data and
		// caches nothing.
		assertEquals("[error:Corrupted data.]", load(ad, "ads-bad").e.toString());
		assertFalse(ad.isLoaded());
		assertEquals("", popupCache());
		// A banner that can't be fetched ends the load, so a later load runs again.
		assertEquals("[error:Download failed.]", load(ad, "ads-nobanner").e.toString());
		assertEquals("[error:Download failed.]", load(ad, "ads-nobanner").e.toString());
		assertFalse(ad.isLoaded());
	}

	@Test
	public void popupShowsAfterLoginScaledAndATapOpensTheStorePage() throws Exception {
		Dialog d = popupAfterLogin(GAME_KEY);
		ImageView image = (GifImageView) d.findViewById(R.id.imageView);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Width is the screen width less 60 dp. For example, 480 px at density 1.5 gives 480 − 90
		// = 390.
		assertEquals((int) (dm.widthPixels - 60 * dm.density), shown.getWidth());
		// Height over width stays 240/320 = 0.75 within 0.01, so scaling keeps the banner's
		// proportions.
		assertEquals(240f / 320f, shown.getHeight() / (float) shown.getWidth(), 0.01f);
		image.performClick();
		StubServer.Request r = postback(1);
		// The package isn't installed here, so the postback says 0 and the tap opens the store
		// page.
		assertEquals("0", r.form.get("installed"));
		assertEquals("offer=popup", r.query);
		assertEquals(STORE + "com.example.popupgame", started().getDataString());
		// Checked only after idling, so a dismissal posted by the click has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void gifPopupPlaysAndATapLaunchesTheInstalledPackage() throws Exception {
		install("com.example.popupgame");
		Dialog d = popupAfterLogin("game-ads-gif");
		ImageView image = (ImageView) d.findViewById(R.id.imageView);
		Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// GIF frames are shown at their own 320 px width, not scaled like the PNG banner.
		assertEquals(320, frame.getWidth());
		int first = frame.getPixel(160, 120);
		// After 500 ms more the animation shows another frame, so the centre pixel (160, 120)
		// differs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(first, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(160, 120));
		image.performClick();
		// With the package installed, the postback says 1 and the tap launches the package instead
		// of the store.
		assertEquals("1", postback(1).form.get("installed"));
		assertEquals("com.example.popupgame", started().getPackage());
	}

	@Test
	public void popupWithoutAPackageOpensItsUrl() throws Exception {
		Dialog d = popupAfterLogin("game-ads-url");
		d.findViewById(R.id.imageView).performClick();
		assertEquals("0", postback(1).form.get("installed"));
		Intent i = started();
		// With no package in the offer, the tap views the offer's URL; the postback still says not
		// installed.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://ads.example/landing", i.getDataString());
	}

	@Test
	public void popupClosesByItsButtonAndByATapOutside() throws Exception {
		Dialog d = popupAfterLogin(GAME_KEY);
		d.findViewById(R.id.btn_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		// Sending showPopupAd on the SDK's broadcast action shows the popup again without a new
		// login.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("com.caldaza.broadcast").putExtra("category", "showPopupAd"));
		d = dialog(R.id.imageView);
		// layout_root surrounds the image, so clicking it acts as a tap outside and dismisses.
		d.findViewById(R.id.layout_root).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void offerWallShowsFeaturedAndGridWithoutTheHostApp() throws Exception {
		// Only racing is installed, so it alone gets Open; the other offers get Install.
		install("com.example.racing");
		initDone();
		sdk.showOfferWall();
		Dialog d = dialog(R.id.spotsView);
		View featured = d.findViewById(R.id.layout_featured);
		assertEquals(View.VISIBLE, featured.getVisibility());
		assertEquals("Featured Game", text(featured, R.id.tv_name_game));
		// Download counts appear with grouping separators.
		assertEquals("1,234,567", text(featured, R.id.tv_number));
		assertShows(featured, R.id.btn_install, R.id.btn_open);
		assertEquals(320, ((BitmapDrawable) ((ImageView) d.findViewById(R.id.img_featured)).getDrawable())
				.getBitmap().getWidth());
		assertTrue(d.findViewById(R.id.sc_spots) instanceof android.widget.ScrollView);
		GridView grid = (ExpandableHeightGridView) d.findViewById(R.id.spotsView);
		ListAdapter a = grid.getAdapter();
		// The grid holds two offers; the featured one is shown apart from it.
		assertEquals(2, a.getCount());
		// A null convertView makes the adapter build a fresh row for each position.
		View puzzle = a.getView(0, null, grid), racing = a.getView(1, null, grid);
		assertEquals("Puzzle Game", text(puzzle, R.id.tv_name_game));
		assertEquals("54,321", text(puzzle, R.id.tv_number));
		assertNotNull(puzzle.findViewById(R.id.img_app_icon));
		assertShows(puzzle, R.id.btn_install, R.id.btn_open);
		assertEquals("Racing Game", text(racing, R.id.tv_name_game));
		assertShows(racing, R.id.btn_open, R.id.btn_install);
		assertEquals("Install", ((TextView) puzzle.findViewById(R.id.btn_install)).getText().toString());
		assertEquals("Open", ((TextView) racing.findViewById(R.id.btn_open)).getText().toString());
	}

	@Test
	public void offerWallFromTheCommandPostsBackAndLaunchesOrOpensTheStore() throws Exception {
		install("com.example.racing");
		initDone();
		// The bridge command shows the same wall as showOfferWall.
		new JsHandler(activity, null).mobAppSDKexecute("mobOpenOfferWall", "{}");
		Dialog d = dialog(R.id.spotsView);
		// findViewById returns the first btn_install in the dialog's tree; the postback's query
		// shows it belongs to the featured offer.
		d.findViewById(R.id.btn_install).performClick();
		StubServer.Request r = postback(1);
		assertEquals("0", r.form.get("installed"));
		assertEquals("offer=com.example.featured", r.query);
		assertEquals(STORE + "com.example.featured", started().getDataString());
		GridView grid = (GridView) d.findViewById(R.id.spotsView);
		// Row 1 is racing, which is installed, so Open launches it and the postback says 1.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.btn_open).performClick();
		r = postback(2);
		assertEquals("1", r.form.get("installed"));
		assertEquals("offer=com.example.racing", r.query);
		assertEquals("com.example.racing", started().getPackage());
	}

	@Test
	public void closingTheOfferWallAsksForTheFloatButton() throws Exception {
		initDone();
		sdk.showOfferWall();
		Dialog d = dialog(R.id.spotsView);
		final List<String> heard = new ArrayList<String>();
		// Registered after the wall is shown, so it hears only broadcasts sent from the close
		// onward.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				heard.add(i.getStringExtra("category"));
			}
		}, new IntentFilter("com.caldaza.broadcast"));
		d.findViewById(R.id.btn_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertTrue(heard.contains("float_button"));
	}

	@Test
	public void offerWallBannerThatFailsIsFetchedAgainOnTheNextLoad() throws Exception {
		assertEquals("[error:Corrupted data.]", load(new OfferWall(activity), "ads-bad").e.toString());
		OfferWall again = new OfferWall(activity);
		assertEquals("[error:Corrupted data.]", load(again, "ads-bad").e.toString());
		// Two fetches: the corrupted banner was not cached, so the second wall fetched it again.
		assertEquals(2, StubServer.received("/banners/featured.png").size());
		assertFalse(again.isLoaded());
		// A banner the server can't deliver gives a separate error, Download failed.
		assertEquals("[error:Download failed.]", load(new OfferWall(activity), "ads-nobanner").e.toString());
	}

	@Test
	public void offerWallWithNoOffersIsEmptyDataAndShowsNothing() throws Exception {
		OfferWall wall = new OfferWall(activity);
		assertEquals("[error:Empty data.]", load(wall, "ads-empty").e.toString());
		// show after a failed load neither shows the wall nor throws.
		wall.show();
		assertFalse(wall.isShowing());
	}

	@Test
	public void offerWallAnswerWithoutNormalIsAnError() throws Exception {
		OfferWall wall = new OfferWall(activity);
		List<String> e = load(wall, "ads-nonormal").e;
		assertEquals(1, e.size());
		// The message's exact wording comes from the JSON parser, so only the error prefix and the
		// missing key's name are checked.
		assertTrue(e.get(0), e.get(0).startsWith("error:") && e.get(0).contains("normal"));
		assertFalse(wall.isLoaded());
	}
}
