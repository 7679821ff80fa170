/*
 * Groups helpers for the ad code: caching the advertising id, decoding Base64 images, MD5 and
 * SHA-1 hex digests, number formatting, sizing images to the screen, JSON checks, and opening an
 * installed app or its store page. The id lookup stores its result in advertisingId, so later
 * calls skip the background lookup. launchApplication records in checkInstall whether the package
 * was installed, and checkInstall() returns that value.
 */
package com.caldaza.ads.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caldaza.utils.DeviceUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static String advertisingId;

	static String checkInstall = "";

	public static String checkInstall() {
		return checkInstall;
	}

	public static Bitmap decodeBase64(String input) {
		// The result is null when the bytes do not decode to an image.
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedByte, 0,
				decodedByte.length);
	}

	public static String formatNumber(String str) {

		double amount = Double.parseDouble(str);
		// Groups thousands and shows no decimals, rounding half-even: "1234567.6" gives
		// "1,234,568" in a locale that uses commas. Input that is not a number throws
		// NumberFormatException.
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		return formatter.format(amount);

	}

	public static String getAdvertisingID(final Context context) {
		String adId = "";
		if (!TextUtils.isEmpty(advertisingId)) {
			adId = advertisingId;
		} else {
			// The lookup runs on its own thread, but join blocks the caller until it ends, so this
			// method is synchronous. Join also makes the thread's write to advertisingId visible
			// here. If the lookup fails and no id was cached, the result is null.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
						Log.i("Google Advertising id:", "GA ID :" + id);
						advertisingId = id;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			adId = advertisingId;
		}
		return adId;
	}

	public static String getMD5CheckSumFromByteArray(byte[] data) {
		String result = null;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(data, 0, data.length);
			// Signum 1 keeps the number positive; padded to the 32 hex digits of an MD5.
			BigInteger md5Number = new BigInteger(1, digest.digest());
			result = String.format("%032x", md5Number);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getPackageName(Activity activity) {

		return activity.getApplicationContext().getPackageName();
	}

	public static float[] getProperSizeForFeaturedImage(Activity activity,
			Bitmap bitmap) {
		float[] result = new float[2];
		float screenWidth = DeviceUtils.getScreenWidthInPixels(activity);
		float aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
		float desireWidth = screenWidth;
		// Width fills the screen and height keeps the ratio: a 600x300 image on a 1080-pixel-wide
		// screen gives 1080x540.
		float desireHeight = screenWidth / aspectRatio;
		result[0] = desireWidth;
		result[1] = desireHeight;
		return result;
	}

	public static float[] getProperSizeForPopupImage(Activity activity,
			Bitmap bitmap) {
		float[] result = new float[2];
		
		float density = DeviceUtils.getDensity(activity);
		float screenWidth = DeviceUtils.getScreenWidthInPixels(activity);
		float screenHeight = DeviceUtils.getScreenHeightInPixels(activity);
		float spaceHeight = density * 60.0F;
		float aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
		float screenAspectRatio = screenWidth / screenHeight;

		// An image relatively taller than the screen fits the height, and any other image fits the
		// width, each less the 60 dp margin. On a 1080x1920 screen at density 3 the margin is 180,
		// so a 500x1000 image (0.5 < 0.5625) becomes 870x1740.
		if (aspectRatio < screenAspectRatio) {
			// scaleImageToFitHeight
			float desireHeight = screenHeight - spaceHeight;
			float desireWidth = desireHeight * aspectRatio;

			result[0] = desireWidth;
			result[1] = desireHeight;

		} else {
			// scaleImageToFitWidth
			float desireWidth = screenWidth - spaceHeight;
			float desireHeight = desireWidth / aspectRatio;

			result[0] = desireWidth;
			result[1] = desireHeight;
		}

		return result;
	}

	public static String getSHACheckSum(String data) {
		String result = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA1");
			md.update(data.getBytes());
			byte[] mb = md.digest();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < mb.length; i++) {
				// Adding 0x100 makes every byte three hex digits, and substring drops the leading
				// 1 while keeping the zero pad: 0x0a becomes "10a", then "0a". The 20 digest bytes
				// give 40 hex characters, taken from the bytes of the platform default charset.
				buffer.append(Integer.toString((mb[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			result = buffer.toString();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		return result;
	}

	public static boolean isJSONValid(String test) {

		if (TextUtils.isEmpty(test)) {
			return false;
		}

		try {
			// Only a JSON object passes; a valid array such as "[1]" throws here and returns
			// false.
			new JSONObject(test);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static void launchApplication(Context context, String packageName) {
		if (isPackageInstalled(context, packageName)) {
			// "1" marks that the installed app was opened, and "0" below marks that its store page
			// was opened instead.
			checkInstall = "1";
			Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			// Null for a package with no launcher activity: there is nothing to open.
			if (intent != null) {
				// NEW_TASK is needed because the context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

		} else {
			checkInstall = "0";
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(intent);
		}

	}

}
