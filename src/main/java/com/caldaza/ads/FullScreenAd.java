/*
 * Fetches a popup ad description from a server, downloads and caches its image, and shows it in a
 * full-screen dialog. loadAd posts the unit id, and the response handler parses the JSON into a
 * FullScreenAdModel. Unless the cached image's checksum already matches, the handler downloads the
 * banner with ImageDownloader, verifies it and stores it as Base64 in shared preferences. show
 * works only after that load succeeds: it builds the dialog through initGUI, renders the cached
 * image and routes taps to postBack and the advertised app or link. Every outcome is reported
 * through the inherited AdListener.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.caldaza.ads.gui.GifImageView;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.SharedPreferenceUtils;
import com.caldaza.ads.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class FullScreenAd extends AbstractAd {
    private static final String TAG = FullScreenAd.class.getSimpleName();

    /**
     * Rebuilt by initGUI on every show; isShowing and close act on whichever dialog was built
     * last.
     */
    private Dialog dialog;
    private Activity activity;
    /**
     * Replaced on every server response; show and the tap handler read it, so show needs a
     * completed load first.
     */
    private FullScreenAdModel objectFullAds;
    private View rootView;
    private GifImageView image;
    private ImageButton btnClose;
    /**
     * isLoading blocks a second request while one is in flight; isLoaded, once true, is never
     * cleared in this class, so later loadAd calls do nothing.
     */
    private boolean isLoading;
    private boolean isLoaded;

    public FullScreenAd(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs with the server's response text; keys missing from the JSON leave the matching model
     * field null.
     */
    private NetUtils.ResultListener mGetDataResultListener = new NetUtils.ResultListener() {
        @Override
        public void onPostExecute(String result) {
            try {
                Log.i(TAG, "onPostExecute:" + result);
                objectFullAds = new FullScreenAdModel();
                JSONObject json = new JSONObject(result);
                if (json.has("banner_url"))
                    objectFullAds.setBannerUrl(json.getString("banner_url"));
                if (json.has("postback_url"))
                    objectFullAds.setPostBackUrl(json.getString("postback_url"));
                if (json.has("package_name"))
                    objectFullAds.setPackageName(json.getString("package_name"));
                if (json.has("banner_checksum"))
                    objectFullAds.setCheckSum(json.getString("banner_checksum"));
                if (json.has("status"))
                    objectFullAds.setStatus(json.getString("status"));
                if (json.has("open_url"))
                    objectFullAds.setExternalUrl(json.getString("open_url"));
                // Skips the download when the stored checksum equals the new one, ignoring case: a
                // stored "abc" and a served "ABC" count as a match, and the cached image is
                // reused.
                String oldChecksum = SharedPreferenceUtils.getStringValue(activity, "shared_pref_popup_checksum");
                if (!TextUtils.isEmpty(oldChecksum) && oldChecksum.equalsIgnoreCase(objectFullAds.getCheckSum())) {
                    isLoaded = true;
                    isLoading = false;
                    if (adListener != null) adListener.onAdLoaded();
                } else {
                    // Otherwise fetches the banner and accepts it only if its checksum matches the
                    // served one; if the response had no banner_checksum, the comparison is
                    // against null and always fails, so the load ends with "Corrupted data.".
                    new ImageDownloader(new ImageDownloader.ResultListener() {
                        @Override
                        public void onPostExecute(byte[] imgByte) {
                            if (imgByte != null) {
                                String imgString = Base64.encodeToString(imgByte, Base64.DEFAULT);
                                String checkSum = Utils.getMD5CheckSumFromByteArray(imgByte);
                                if (!TextUtils.isEmpty(checkSum) && checkSum.equalsIgnoreCase(objectFullAds.getCheckSum())) {
                                    isLoaded = true;
                                    // The image is saved together with its checksum, so a later
                                    // response carrying the same checksum takes the cached branch
                                    // above.
                                    SharedPreferenceUtils.saveStringValue(activity, "shared_pref_popup_cache", imgString);
                                    SharedPreferenceUtils.saveStringValue(activity, "shared_pref_popup_checksum", checkSum);
                                    if (adListener != null) adListener.onAdLoaded();
                                } else {
                                    if (adListener != null) adListener.onAdLoadedError(new Exception("Corrupted data."));
                                }
                                isLoading = false;
                            } else {
                                isLoading = false;
                                if (adListener != null) adListener.onAdLoadedError(new Exception("Download failed."));
                            }
                        }
                    }).execute(objectFullAds.getBannerUrl());
                }
            } catch (Exception e) {
                // Covers invalid JSON and any failure while starting the download; the flag is
                // cleared so loadAd can try again.
                isLoading = false;
                if (adListener != null) adListener.onAdLoadedError(e);
            }
        }
    };

    /**
     * Initialize all user interface elements.
     */
    private void initGUI() {
        // Each call creates a new dialog and looks its views up again, so the listeners below are
        // attached once per show.
        dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Include dialog_ads layout
        dialog.setContentView(R.layout.dialog_ads);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (adListener != null) adListener.onAdOpened();
            }
        });
        // Every way of closing (the root area, the close button, an image tap or close()) goes
        // through dismiss, so onAdClosed fires for all of them.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adListener != null) adListener.onAdClosed();
            }
        });
        rootView = dialog.findViewById(R.id.layout_root);
        image = (GifImageView) dialog.findViewById(R.id.imageView);
        btnClose = (ImageButton) dialog.findViewById(R.id.btn_close);
        // A tap on the root layout that the image does not consume dismisses the ad without a
        // postback.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reports the click to the postback url, telling whether the package is installed.
     *
     * @param activity
     * @param postBackUrl
     * @param packageName
     */
    private void postBack(Activity activity, String postBackUrl, String packageName) {
        try {
            String installed;
            // Sends installed as "1" or "0" for packageName along with the unit id; no result
            // listener is given, and any exception is only printed so the tap handler still opens
            // the target.
            if (Utils.isPackageInstalled(activity, packageName)) {
                installed = "1";
            } else {
                installed = "0";
            }
            HashMap<String, String> mapParams = new HashMap<>();
            mapParams.put("installed", installed);
            NetUtils.postAsync(activity, postBackUrl, unitId, mapParams, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void loadAd() {
        Log.i(TAG, "loadAd");
        // Ignored while a request is pending or after a load has succeeded.
        if (!isLoaded && !isLoading) {
            try {
                // Set before the asynchronous post so that a second call made before the response
                // arrives is rejected.
                isLoading = true;
                NetUtils.postAsync(activity, "https://ads.example/api/get_popup", unitId, mGetDataResultListener);
            } catch (Exception e) {
                if (adListener != null) adListener.onAdLoadedError(e);
            }
        }
    }

    @Override
    public void show() {
        // Requires a successful load; an ad already on screen is not shown again.
        if (!isShowing() && isLoaded()) {
            initGUI();

            // Check if status is enabled (status == "1")
            if ("1".equals(objectFullAds.getStatus())) {
                // Dialog and view changes have to happen on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String cachedImage = SharedPreferenceUtils.getStringValue(activity, "shared_pref_popup_cache");
                        // Without a cached image, nothing is shown.
                        if (cachedImage != null) {
                            byte[] imageBytes = Base64.decode(cachedImage, Base64.DEFAULT);
                            // Static images are decoded to a bitmap and scaled to the width in
                            // size[0] and the height in size[1]; GIF data is handed to the view as
                            // raw bytes and animated.
                            if (!GifUtils.isGif(imageBytes)) {
                                Bitmap bitmap = Utils.decodeBase64(cachedImage);
                                float[] size = Utils.getProperSizeForPopupImage(activity, bitmap);
                                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) size[0], (int) size[1], true);
                                Log.i(TAG, "width :" + size[0] + " , height :" + size[1]);
                                image.setImageBitmap(newBitmap);
                            } else {
                                image.setBytes(imageBytes);
                                image.startAnimation();
                                long delayTime = 950 + System.currentTimeMillis();
                                while (System.currentTimeMillis() <= delayTime) {

                                }
                            }
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The postback goes out first; then, with no package name, the
                                    // tap opens the external URL in a viewer, and otherwise it
                                    // launches the advertised app.
                                    postBack(activity, objectFullAds.getPostBackUrl(), objectFullAds.getPackageName());
                                    if (TextUtils.isEmpty(objectFullAds.getPackageName())) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(objectFullAds.getExternalUrl()));
                                        activity.startActivity(intent);
                                    } else {
                                        Utils.launchApplication(activity, objectFullAds.getPackageName());
                                    }
                                    // Dismissing after leaving for the target makes onAdClosed
                                    // report the ad as closed.
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                    }
                });
            }
        }
    }
}
