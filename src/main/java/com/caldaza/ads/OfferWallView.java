/*
 * Builds an offer wall screen: a featured card above a grid of promoted apps, where tapping any
 * part of an entry posts an install flag to that entry's postback URL and then launches its
 * package. The data come from a JSON result handed to mGetOfferWallResultListener. It caches the
 * raw JSON and fills the static arrListGame list and the gameModelFeatured model. When the
 * featured banner's checksum differs from the stored one, it downloads the banner and checks its
 * MD5 before caching it as Base64. The outcome is reported to adListener, and getView later reads
 * these fields and the cached banner, so it expects a load to have run first.
 */
package com.caldaza.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.caldaza.ads.gui.ExpandableHeightGridView;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.SharedPreferenceUtils;
import com.caldaza.ads.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen the user sees is the separate layout that getView inflates and returns, built from
 * the Activity held here.
 */
class OfferWallView extends View {

	public static String TAG = OfferWallView.class.getSimpleName();

	private Activity activity;

	/**
	 * Receives onAdLoaded on success, or onAdLoadedError with an exception naming the failure.
	 */
	protected AdListener adListener;
	/**
	 * Sent with every postback request made by postBack.
	 */
	protected String unitId;

	/**
	 * Root of the most recently inflated layout; getView assigns it before initViewFeatured reads
	 * child views from it.
	 */
	private View view;
	private View layoutFeatured;
	private ExpandableHeightGridView gridView;
	/**
	 * Cleared at the end of each load path, including failures.
	 */
	private boolean isLoading;
	/**
	 * Set true only where onAdLoaded is reported.
	 */
	private boolean isLoaded;

	public OfferWallView(Context context) {
		super(context);
		// Throws ClassCastException unless the context is an Activity.
		this.activity = (Activity) context;
	}

	/**
	 * Hides the featured block when no featured model exists; otherwise fills it from the model
	 * and from the banner cached by the download callback.
	 */
	private void initViewFeatured() {
		layoutFeatured = view.findViewById(R.id.layout_featured);

		if (gameModelFeatured == null) {
			layoutFeatured.setVisibility(View.GONE);
		} else {
			layoutFeatured.setVisibility(View.VISIBLE);
			TextView tvNameOfGame = (TextView) view
					.findViewById(R.id.tv_name_game);
			TextView tvNumber = (TextView) view.findViewById(R.id.tv_number);
			ImageView imgFeatured = (ImageView) view
					.findViewById(R.id.img_featured);
			Button btnInstall = (Button) view.findViewById(R.id.btn_install);
			Button btnOpen = (Button) view.findViewById(R.id.btn_open);
			// Written only after a downloaded banner's MD5 matched its checksum; when empty, the
			// image view keeps whatever the layout gives it.
			String cacheFeaturedImage = SharedPreferenceUtils.getStringValue(activity,
					"shared_pref_offerwall_cache_featured");
			final String packageName = gameModelFeatured.getPackageName();
			final String postBackUrl = gameModelFeatured.getPostBackUrl();

			if (!TextUtils.isEmpty(cacheFeaturedImage)) {
				Bitmap image = Utils.decodeBase64(cacheFeaturedImage);
				// Index 0 is used as the scaled width and index 1 as the height.
				float[] sizes = Utils.getProperSizeForFeaturedImage(activity,
						image);
				imgFeatured.setImageBitmap(Bitmap.createScaledBitmap(image,
						(int) sizes[0], (int) sizes[1], true));
			}

			tvNameOfGame.setText(gameModelFeatured.getName());
			tvNumber.setText(Utils.formatNumber(gameModelFeatured
					.getNumberDownloaded()));

			// Installed state picks which of the two buttons shows; INVISIBLE, unlike GONE, keeps
			// the hidden button's space in the layout.
			if (Utils.isPackageInstalled(activity, packageName)) {
				btnInstall.setVisibility(View.INVISIBLE);
				btnOpen.setVisibility(View.VISIBLE);
			} else {
				btnInstall.setVisibility(View.VISIBLE);
				btnOpen.setVisibility(View.INVISIBLE);
			}

			// Every featured listener does the same two steps, postback first and then launch,
			// whichever button or area is tapped.
			imgFeatured.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			btnInstall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			btnOpen.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			// Click featured card
			imgFeatured.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			// Makes the whole featured block tappable, so taps outside the image and buttons
			// trigger the same action.
			layoutFeatured.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});
		}
	}

	/**
	 * Checks install state at tap time, before the caller launches the app; for example an
	 * installed package sends {installed=1}. Any exception is printed and swallowed, so the
	 * caller's launch still runs.
	 */
	private void postBack(Activity activity, String postBackUrl,
			String packageName) {
		try {
			String isInstalled = Utils.isPackageInstalled(activity, packageName) ? "1"
					: "0";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("installed", isInstalled);

			NetUtils.postAsync(activity, postBackUrl, unitId, params, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates a fresh layout on every call and replaces view, so the featured block is bound
	 * first and then the grid is filled from the shared static list.
	 */
	public View getView() {
		view = LayoutInflater.from(activity)
				.inflate(R.layout.view_offerwall, null);
		initViewFeatured();
		gridView = (ExpandableHeightGridView) view
				.findViewById(R.id.spotsView);
		gridView.setExpanded(true);

		// The adapter is given the static list object itself, so it shows whatever the last
		// successful parse stored there.
		GridGameAdapter adapter = new GridGameAdapter(activity,
				R.id.grid_item_offerwall, arrListGame);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		((ScrollView) view.findViewById(R.id.sc_spots)).scrollTo(0, 0);
		return view;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void setAdUnitId(String adUnitId) {
		unitId = adUnitId;
	}

	/**
	 * Produces one grid cell per entry of the list it was given, with the same install/open
	 * behaviour as the featured card.
	 */
	class GridGameAdapter extends ArrayAdapter<OfferWallModel> {

		private ArrayList<OfferWallModel> arrayListGame = new ArrayList<OfferWallModel>();
		boolean checked = false;
		int count = 0;
		private Activity activity;

		public GridGameAdapter(Activity activity, int resource,
				ArrayList<OfferWallModel> objects) {
			super(activity, resource, objects);
			this.activity = activity;
			// Keeps its own reference to the same list handed to super; getCount and getView read
			// from it.
			this.arrayListGame = objects;
		}

		@Override
		public int getCount() {
			return arrayListGame.size();
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new cell is inflated on every call, ignoring convertView, so views and listeners
			// are rebuilt each time a cell is shown.
			View v = activity.getLayoutInflater().inflate(
					R.layout.item_offerwall, null);
			final OfferWallModel model = arrayListGame.get(position);
			TextView tvNameOfGame = (TextView) v
					.findViewById(R.id.tv_name_game);
			TextView tvNumber = (TextView) v.findViewById(R.id.tv_number);
			ImageView imgAppIcon = (ImageView) v
					.findViewById(R.id.img_app_icon);
			Button btnInstall = (Button) v.findViewById(R.id.btn_install);
			Button btnOpen = (Button) v.findViewById(R.id.btn_open);

			// The icon is fetched from the entry's app_icon URL by UrlImageViewHelper.
			UrlImageViewHelper.setUrlDrawable(imgAppIcon,
					model.getAppIcon());
			tvNameOfGame.setText(model.getName());
			tvNumber.setText(Utils.formatNumber(model.getNumberDownloaded()));
			final String packageName = model.getPackageName();
			final String postBackUrl = model.getPostBackUrl();

			if (Utils.isPackageInstalled(activity, packageName)) {
				btnOpen.setVisibility(View.VISIBLE);
				btnInstall.setVisibility(View.INVISIBLE);
			} else {
				btnOpen.setVisibility(View.INVISIBLE);
				btnInstall.setVisibility(View.VISIBLE);
			}

			btnInstall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			btnOpen.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			// Makes the whole cell tappable with the same postback-then-launch action as its
			// buttons.
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			return v;
		}
	}

	/**
	 * Static, so it is shared by every instance; each successful parse replaces it with a new
	 * list.
	 */
	private static ArrayList<OfferWallModel> arrListGame;
	/**
	 * Replaced whenever the JSON has a "featured" key, even if its value is not valid JSON (the
	 * model then stays empty); it is not reset when the key is absent.
	 */
	private OfferWallModel gameModelFeatured;
	private NetUtils.ResultListener mGetOfferWallResultListener = new NetUtils.ResultListener() {

		@Override
		public void onPostExecute(String jsonResult) {
			try {
				// Parse Json result
				Log.i(TAG, "jsonResult: " + jsonResult);
				// The checksum of the banner last downloaded and verified; it is stored only once a
				// download matches, so a failed one is fetched again on the next load.
				String oldCheckSum = SharedPreferenceUtils.getStringValue(
						activity,
						"shared_pref_offerwall_featured_checksum");
				// Used below to drop the host app's own package from the grid.
				String currentPackageName = Utils.getPackageName(activity);
				Log.i(TAG, "old check sum:" + oldCheckSum);
				// If the result is not valid JSON, nothing in this branch runs, so no callback
				// fires and isLoading keeps its value.
				if (Utils.isJSONValid(jsonResult)) {
					// The raw JSON is cached before parsing, so it is saved even if parsing later
					// throws.
					SharedPreferenceUtils.saveStringValue(activity,
							"shared_pref_offerwall",
							jsonResult);
					JSONObject jsonObject = new JSONObject(jsonResult);

					if (jsonObject.has("featured")) {
						gameModelFeatured = new OfferWallModel();
						String featuredSpot = jsonObject.getString("featured");

						if (Utils.isJSONValid(featuredSpot)) {
							JSONObject featuredSpotObject = new JSONObject(
									featuredSpot);

							if (featuredSpotObject.has("banner_checksum")) {
								String strCheckSum = featuredSpotObject
										.getString("banner_checksum");
								gameModelFeatured.setCheckSum(strCheckSum);
							}

							if (featuredSpotObject.has("banner_url")) {
								gameModelFeatured.setAppIcon(featuredSpotObject
										.getString("banner_url"));
							}

							if (featuredSpotObject.has("name")) {
								gameModelFeatured.setName(featuredSpotObject
										.getString("name"));
							}

							if (featuredSpotObject.has("package_name")) {
								gameModelFeatured.setPackageName(featuredSpotObject
										.getString("package_name"));
							}

							if (featuredSpotObject.has("downloaded")) {
								gameModelFeatured
										.setNumberDownloaded(featuredSpotObject
												.getString("downloaded"));
							}
							if (featuredSpotObject.has("postback_url")) {
								gameModelFeatured
										.setPostBackUrl(featuredSpotObject
												.getString("postback_url"));
							}
						}
					}
					// org.json throws if "normal" is missing or not an array; the catch below then
					// reports it as a load error.
					JSONArray normalSpots = jsonObject.getJSONArray("normal");
					arrListGame = new ArrayList<OfferWallModel>();
					for (int i = 0; i < normalSpots.length(); i++) {
						JSONObject jsonGame = normalSpots.getJSONObject(i);
						OfferWallModel spot = new OfferWallModel();

						if (jsonGame.has("app_icon")) {
							spot.setAppIcon(jsonGame.getString("app_icon"));
						}

						if (jsonGame.has("name")) {
							spot.setName(jsonGame.getString("name"));
						}

						if (jsonGame.has("downloaded")) {
							spot.setNumberDownloaded(jsonGame
									.getString("downloaded"));
						}

						if (jsonGame.has("package_name")) {
							spot.setPackageName(jsonGame
									.getString("package_name"));
						}
						
						if (jsonGame.has("postback_url")) {
							spot.setPostBackUrl(jsonGame
									.getString("postback_url"));
						}
						
						// Case-insensitive, so an entry whose package matches the host's in
						// different case is still dropped; an entry with no package_name is kept.
						if (!currentPackageName.equalsIgnoreCase(spot
								.getPackageName())) {
							arrListGame.add(spot);
						}
					}

					// Downloads only when a featured model exists and the stored checksum is empty
					// or differs. For example, stored "abc" and new "abc" skips the download and
					// reports success below, while "abc" against "abd" refetches. This test is
					// case-sensitive; verification is not.
					if (gameModelFeatured != null
							&& (TextUtils.isEmpty(oldCheckSum) || !oldCheckSum
									.equals(gameModelFeatured.getCheckSum()))) {
						ImageDownloader downloader = new ImageDownloader(
								new ImageDownloader.ResultListener() {

									@Override
									public void onPostExecute(
											byte[] imageResult) {
										// A null result means the download produced no bytes; that
										// is reported as an error with nothing cached.
										if (imageResult == null) {
											isLoading = false;
											if (adListener != null) {
												adListener.onAdLoadedError(new Exception("Download failed."));
											}
											return;
										}
										final String strEncoded = Base64
												.encodeToString(imageResult,
														Base64.DEFAULT);

										// Verify downloaded image
										final String checksum = Utils.getMD5CheckSumFromByteArray(imageResult);

										// The MD5 of the downloaded bytes must match
										// banner_checksum, ignoring case. Only then are the image
										// (under the key initViewFeatured reads) and its checksum
										// cached; on a mismatch the old cached image stays.
										if (!TextUtils.isEmpty(checksum) && checksum.equalsIgnoreCase(gameModelFeatured.getCheckSum())) {
											isLoaded = true;
											SharedPreferenceUtils
													.saveStringValue(
															activity,
															"shared_pref_offerwall_cache_featured",
															strEncoded);
											SharedPreferenceUtils.saveStringValue(activity,
													"shared_pref_offerwall_featured_checksum", gameModelFeatured.getCheckSum());
											if (adListener != null) {
												adListener.onAdLoaded();
											}
										} else {
											if (adListener != null) {
												adListener
														.onAdLoadedError(new Exception(
																"Corrupted data."));
											}
										}

										// Cleared after either outcome of the checksum comparison.
										isLoading = false;
									}
								});
						// The banner URL was stored in the model's appIcon field during parsing.
						downloader.execute(gameModelFeatured.getAppIcon());
					} else {
						// The list is always non-null here, so only emptiness matters: no featured
						// model and an empty "normal" array gives "Empty data."
						if (gameModelFeatured == null
								&& (arrListGame == null || arrListGame
										.isEmpty())) {
							if (adListener != null) {
								adListener.onAdLoadedError(new Exception(
										"Empty data."));
							}
						} else {
							isLoaded = true;

							if (adListener != null) {
								adListener.onAdLoaded();
							}
						}
					}

					// Runs right after a banner download is started, before that download's
					// callback.
					isLoading = false;
				}
			} catch (Exception e) {
				// Any parse failure, such as a missing key or a non-object array element, is
				// reported through onAdLoadedError.
				isLoading = false;
				if (adListener != null) {
					adListener.onAdLoadedError(e);
				}
			}
		}
	};
}
