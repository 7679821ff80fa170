/*
 * Loads an offer wall from a remote endpoint and shows it in a dialog: an optional featured entry
 * above a grid of normal entries. loadAd posts the unitId asynchronously. The result listener
 * caches the raw JSON, builds the featured model and the entry list (dropping the host app's own
 * package), and reports loaded or an error to adListener. When the featured checksum has changed,
 * the banner is downloaded and verified before loaded is reported. The isLoaded and isLoading
 * flags keep loads from overlapping, and show only builds a dialog once data is loaded. Every
 * click on an entry sends a postback and then launches that entry's package.
 */
package com.caldaza.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

public class OfferWall extends AbstractAd {

	public static String TAG = OfferWall.class.getSimpleName();
	/**
	 * Used for inflating views, reading and writing shared preferences, checking installed
	 * packages and launching apps.
	 */
	private Activity activity;

	/**
	 * Stays null until the first show; initGUI replaces it with a new dialog on each show, so
	 * close and isShowing check for null.
	 */
	private Dialog dialog;
	/**
	 * While either flag is true, loadAd returns without sending a request. isLoading is set before
	 * the request and cleared when each listener path ends.
	 */
	private boolean isLoaded;
	private boolean isLoading;
	/**
	 * Static, so every OfferWall instance shares one list. Each parse that reaches the "normal"
	 * array replaces it with a new list, and the grid adapter reads it directly.
	 */
	private static ArrayList<OfferWallModel> arrListGame;
	private ExpandableHeightGridView gridView;
	private View layoutFeatured;
	/**
	 * Set to a new model whenever the response has a "featured" key. It is never cleared to null
	 * once set.
	 */
	private OfferWallModel gameModelFeatured;

	public OfferWall(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Rows come from arrListGame instead of ArrayAdapter's own storage, and getView is overridden,
	 * so the resource id passed to super is not used to build rows.
	 */
	class GridGameAdapter extends ArrayAdapter<OfferWallModel> {

		public GridGameAdapter(Activity activity, int resource) {
			super(activity, resource);
		}

		@Override
		public int getCount() {
			return arrListGame.size();
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so listeners and
			// button state are rebuilt per bind.
			View convertViewOut = activity.getLayoutInflater().inflate(
					R.layout.item_offerwall, null);
			OfferWallModel gameModel = arrListGame.get(position);
			TextView tvNameOfGame = (TextView) convertViewOut
					.findViewById(R.id.tv_name_game);
			TextView txtNumber = (TextView) convertViewOut
					.findViewById(R.id.tv_number);
			ImageView imgAppIcon = (ImageView) convertViewOut
					.findViewById(R.id.img_app_icon);
			Button btnInstall = (Button) convertViewOut
					.findViewById(R.id.btn_install);
			Button btnOpen = (Button) convertViewOut.findViewById(R.id.btn_open);

			UrlImageViewHelper.setUrlDrawable(imgAppIcon,
					gameModel.getAppIcon());
			tvNameOfGame.setText(gameModel.getName());
			txtNumber.setText(Utils.formatNumber(gameModel
					.getNumberDownloaded()));

			final String packageName = gameModel.getPackageName();
			final String postBackUrl = gameModel.getPostBackUrl();

			// Install state is checked each time the row binds. INVISIBLE keeps the hidden
			// button's space, so both row variants have the same layout.
			boolean isLaunchable = Utils.isPackageInstalled(activity, packageName);
			if (isLaunchable) {
				btnOpen.setVisibility(View.VISIBLE);
				btnInstall.setVisibility(View.INVISIBLE);
			} else {
				btnOpen.setVisibility(View.INVISIBLE);
				btnInstall.setVisibility(View.VISIBLE);
			}

			// The install button, the open button and the whole row all do the same thing: a
			// postback first, then a launch.
			btnInstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			btnOpen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			convertViewOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			return convertViewOut;
		}

	}

	/**
	 * Builds a new dialog on every call. Dialog show and dismiss are forwarded to adListener as
	 * opened and closed, so pressing the close button also reports closed.
	 */
	private void initGUI() {
		dialog = new Dialog(activity, R.style.CustomDialog);
		dialog.setContentView(R.layout.dialog_offerwall);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				if (adListener != null) {
					adListener.onAdOpened();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (adListener != null) {
					adListener.onAdClosed();
				}
			}
		});
		dialog.findViewById(R.id.btn_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		// Must come after setContentView, because it looks up the featured views inside the
		// dialog.
		initViewFeatured();
		gridView = (ExpandableHeightGridView) dialog
				.findViewById(R.id.spotsView);
		gridView.setExpanded(true);
		GridGameAdapter adapter = new GridGameAdapter(activity,
				R.id.grid_item_offerwall);
		gridView.setAdapter(adapter);

		// After each layout pass the scroll view is reset to the top, posted so it runs after
		// layout completes. This keeps the featured section in view when the grid expands.
		final ScrollView sv = (ScrollView) dialog.findViewById(R.id.sc_spots);
		ViewTreeObserver treeObserver = sv.getViewTreeObserver();
		treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				sv.post(new Runnable() {
					public void run() {
						sv.scrollTo(0, 0);
					}
				});
			}
		});

	}

	/**
	 * Hides the featured section when there is no featured model. Otherwise it fills the section
	 * from gameModelFeatured and from the banner cached by a verified download.
	 */
	private void initViewFeatured() {
		layoutFeatured = dialog.findViewById(R.id.layout_featured);
		if (gameModelFeatured == null) {
			layoutFeatured.setVisibility(View.GONE);
		} else {
			layoutFeatured.setVisibility(View.VISIBLE);
			TextView tvNameOfGame = (TextView) dialog
					.findViewById(R.id.tv_name_game);
			TextView txtNumber = (TextView) dialog.findViewById(R.id.tv_number);
			final ImageView imgBanner = (ImageView) dialog
					.findViewById(R.id.img_featured);
			final Button btnInstall = (Button) dialog
					.findViewById(R.id.btn_install);
			final Button btnOpen = (Button) dialog.findViewById(R.id.btn_open);
			
			// The banner is taken only from the Base64 cache, never from its URL. If the cache is
			// empty, the image view is left unset.
			String cacheFeaturedImage = SharedPreferenceUtils.getStringValue(activity, 
					"shared_pref_offerwall_cache_featured");
			final String packageName = gameModelFeatured
					.getPackageName();
			final String postBackUrl = gameModelFeatured.getPostBackUrl();

			if (!TextUtils.isEmpty(cacheFeaturedImage)) {
				Bitmap bitmap = Utils.decodeBase64(cacheFeaturedImage);
				// Index 0 is the target width and index 1 the target height, as passed to
				// createScaledBitmap.
				float[] properSize = Utils.getProperSizeForFeaturedImage(activity, bitmap);
				imgBanner
						.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) properSize[0],
								(int) properSize[1], true));
			}
			tvNameOfGame.setText(gameModelFeatured.getName());
			txtNumber.setText(Utils.formatNumber(gameModelFeatured
					.getNumberDownloaded()));
			boolean isLaunchable = Utils
					.isPackageInstalled(activity, packageName);
			if (isLaunchable) {
				btnInstall.setVisibility(View.INVISIBLE);
				btnOpen.setVisibility(View.VISIBLE);
			} else {
				btnInstall.setVisibility(View.VISIBLE);
				btnOpen.setVisibility(View.INVISIBLE);
			}

			imgBanner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			btnInstall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			btnOpen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			imgBanner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			View layoutFeaturedInfo = dialog
					.findViewById(R.id.layout_featured_info);
			layoutFeaturedInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});
		}
	}

	/**
	 * Does nothing before the first show, while dialog is null.
	 */
	@Override
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public boolean isLoaded() {
		Log.i(TAG, "isLoaded:" + isLoaded);
		return isLoaded;
	}

	@Override
	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	/**
	 * If a request is already pending or data is already loaded, it returns without notifying the
	 * listener.
	 */
	@Override
	public void loadAd() {
		Log.i(TAG, "loadAd");
		if (isLoaded || isLoading) {
			return;
		}
		try {
			isLoading = true;
			NetUtils.postAsync(activity, "https://ads.offerwall.example/api/get_offer_wall", unitId, 
					mGetOfferWallResultListener);
		} catch (Exception e) {
			e.printStackTrace();
			if (adListener != null) {
				adListener.onAdLoadedError(e);
			}
		}

	}

	/**
	 * Receives the response body from the request made in loadAd, and runs all parsing and the
	 * reporting of the load result.
	 */
	private NetUtils.ResultListener mGetOfferWallResultListener = new NetUtils.ResultListener() {

		@Override
		public void onPostExecute(String jsonResult) {
			try {
				Log.i(TAG, "jsonResult: " + jsonResult);
				// The checksum of the banner last downloaded and verified; it is stored only once a
				// download matches, so a failed one is fetched again on the next load.
				String oldCheckSum = SharedPreferenceUtils.getStringValue(activity, 
						"shared_pref_offerwall_featured_checksum");
				// The host app's package, used below to drop entries that point at itself.
				String packageName = Utils.getPackageName(activity);
				Log.i(TAG, "old check sum:" + oldCheckSum);
				// Only a valid JSON response is stored raw under shared_pref_offerwall; an invalid
				// one returns before any parsing.
				if (!Utils.isJSONValid(jsonResult)) {
					return;
				} else {
					SharedPreferenceUtils.saveStringValue(activity,
							"shared_pref_offerwall", jsonResult);
				}

				JSONObject jsonObject = new JSONObject(jsonResult);

				if (jsonObject.has("featured")) {
					// The model is created even when the "featured" value is not valid JSON; in
					// that case all of its fields stay null.
					gameModelFeatured = new OfferWallModel();
					String featuredSpot = jsonObject
							.getString("featured");
					if (Utils.isJSONValid(featuredSpot)) {
						JSONObject jsonFeatured = new JSONObject(featuredSpot);
						if (jsonFeatured.has("banner_checksum")) {
							String bannerChecksum = jsonFeatured
									.getString("banner_checksum");
							gameModelFeatured.setCheckSum(bannerChecksum);
						}
						// The banner URL is kept in the appIcon field; it is later handed to
						// ImageDownloader.
						if (jsonFeatured.has("banner_url")) {
							gameModelFeatured.setAppIcon(jsonFeatured
									.getString("banner_url"));
						}
						if (jsonFeatured.has("name")) {
							gameModelFeatured.setName(jsonFeatured
									.getString("name"));
						}
						if (jsonFeatured.has("package_name")) {
							gameModelFeatured.setPackageName(jsonFeatured
									.getString("package_name"));
						}
						if (jsonFeatured.has("downloaded")) {
							gameModelFeatured.setNumberDownloaded(jsonFeatured
									.getString("downloaded"));
						}
						if (jsonFeatured.has("postback_url")) {
							gameModelFeatured.setPostBackUrl(jsonFeatured
									.getString("postback_url"));
						}
					}
				}

				// A response without a "normal" array throws here and ends in onAdLoadedError. By
				// then the featured model is already set.
				JSONArray jsonArr = jsonObject.getJSONArray("normal");
				arrListGame = new ArrayList<OfferWallModel>();
				int size = jsonArr.length();
				for (int i = 0; i < size; i++) {
					jsonObject = jsonArr.getJSONObject(i);
					OfferWallModel gameModel = new OfferWallModel();
					if (jsonObject.has("app_icon")) {
						gameModel.setAppIcon(jsonObject
								.getString("app_icon"));
					}
					if (jsonObject.has("name")) {
						gameModel.setName(jsonObject.getString("name"));
					}
					if (jsonObject.has("downloaded")) {
						gameModel.setNumberDownloaded(jsonObject
								.getString("downloaded"));
					}
					if (jsonObject.has("package_name")) {
						gameModel.setPackageName(jsonObject
								.getString("package_name"));
					}
					if (jsonObject.has("postback_url")) {
						gameModel.setPostBackUrl(jsonObject
								.getString("postback_url"));
					}
					// Comparison ignores case. An entry without package_name has a null package
					// and equalsIgnoreCase(null) is false, so that entry is kept.
					if (!packageName.equalsIgnoreCase(gameModel.getPackageName())) {
						arrListGame.add(gameModel);
					}
				}

				// With a featured model, this block reports the result itself and returns, so the
				// non-featured path below never runs.
				if (gameModelFeatured != null) {
					// Fetch the featured banner again only when its checksum changed
					if (TextUtils.isEmpty(oldCheckSum) || 
							!oldCheckSum.equals(gameModelFeatured.getCheckSum())) {
						ImageDownloader imageDownloader = new ImageDownloader(new ImageDownloader.ResultListener() {
							@Override
							public void onPostExecute(byte[] result) {
								// A null result means the download failed. isLoading is cleared
								// here, so the next loadAd can retry.
								if (result == null) {
									isLoading = false;
									if (adListener != null) {
										adListener.onAdLoadedError(new Exception("Download failed."));
									}
									return;
								}
								String base64 = Base64.encodeToString(result, Base64.DEFAULT);
								String md5CheckSum = Utils.getMD5CheckSumFromByteArray(result);
								// The banner counts only if the MD5 of the downloaded bytes
								// matches the server's banner_checksum, ignoring case. Only then
								// are it and its checksum cached and isLoaded set. On a mismatch the
								// cache stays untouched and "Corrupted data." is reported.
								if (!TextUtils.isEmpty(md5CheckSum) && 
										md5CheckSum.equalsIgnoreCase(gameModelFeatured.getCheckSum())) {
									isLoaded = true;
									SharedPreferenceUtils.saveStringValue(activity, 
											"shared_pref_offerwall_cache_featured", base64);
									SharedPreferenceUtils.saveStringValue(activity,
											"shared_pref_offerwall_featured_checksum", gameModelFeatured.getCheckSum());
									if (adListener != null) {
										adListener.onAdLoaded();
									}
								} else {
									if (adListener != null) {
										adListener.onAdLoadedError(new Exception("Corrupted data."));
									}
								}
								isLoading = false;
							}
						});
						imageDownloader.execute(gameModelFeatured.getAppIcon());
					} else {
						// An unchanged checksum reuses the cached banner without a download. With
						// a featured model present, isEmptyData is false, so this reports loaded.
						if (isEmptyData()) {
							if (adListener != null) {
								adListener.onAdLoadedError(new Exception("Empty data."));
							}
						} else {
							isLoaded = true;
							if (adListener != null) {
								adListener.onAdLoaded();
							}
						}
						isLoading = false;
					}
					return;
				}
				if (isEmptyData()) {
					if (adListener != null) {
						adListener.onAdLoadedError(new Exception("Empty data."));
					}
				} else {
					isLoaded = true;
					if (adListener != null) {
						adListener.onAdLoaded();
					}
				}
				isLoading = false;
			} catch (Exception e) {
				isLoading = false;
				if (adListener != null) {
					adListener.onAdLoadedError(e);
				}
			}
		}
	};

	/**
	 * True only when there is no featured model and the list is null or empty. For example, an
	 * empty "normal" array plus a "featured" key still counts as data.
	 */
	private boolean isEmptyData() {
		return gameModelFeatured == null 
				&& (arrListGame == null || arrListGame.isEmpty());
	}

	/**
	 * Returns silently unless data is loaded, no dialog is showing and data is not empty.
	 * Otherwise the dialog is rebuilt from the current models.
	 */
	@Override
	public void show() {
		Log.i(TAG, "show");
		if (!isLoaded() || isShowing() || isEmptyData()) {
			return;
		}
		initGUI();
		dialog.show();

	}

	/**
	 * Reports the click to postBackUrl. It sends installed=1 or 0 as measured at click time,
	 * together with unitId, and passes no listener. Exceptions are only logged, so a failed report
	 * never stops the launch that follows.
	 */
	private void postBack(final Activity activity, String postBackUrl,
			String packageName) {
		try {
			String isInstalled = Utils
					.isPackageInstalled(activity, packageName) 
					? "1" : "0";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("installed", isInstalled);
			NetUtils.postAsync(activity, postBackUrl, unitId, params, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
