/*
 * Performs the native half of sign-in and sign-out for the web layer. Each mobLogin entry shows a
 * loading dialog, gets a credential from Facebook, Google Play services or the device id, and
 * posts it as headers to a server URL through CaldaZaWebFragment.postUrlWithMobHeaders. The
 * singleton keeps the activity, fragment, Facebook CallbackManager and GoogleApiClient from the
 * latest call, and the asynchronous callbacks read those fields, so a newer call redirects any
 * older flow still running. The host must route activity results into handleActivityResult for the
 * Facebook and resolution flows to finish. Failures are broadcast on com.caldaza.broadcast with
 * category login.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.utils.Constants;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CmdLogin
{
    private static CmdLogin INSTANCE;

    private final static String TAG = CmdLogin.class.getSimpleName();

    private CallbackManager callbackManager;

    /**
     * Set by initFacebook and by the Google entry points, then read by the callbacks below, which
     * fire later and receive no activity of their own.
     */
    private Activity activity;

    private CaldaZaWebFragment webFragment;

    private CmdLogin()
    {

    }

    public static CmdLogin getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new CmdLogin();
        }
        return INSTANCE;
    }

    /**
     * The callbacks always use this field, not the client that fired them, so replacing it in a
     * new login call switches every later callback to the new client.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution activity started with request code 0 is showing, which stops
     * onConnectionFailed from starting a second one.
     */
    private boolean mIsResolving = false;
    /**
     * True from the start of a Google login until it connects or the user cancels a resolution;
     * only while it is true may a failure open a resolution.
     */
    private boolean mShouldResolve = false;

    /**
     * Hides the dialog and broadcasts category login with status false and the message. The
     * success broadcast in mobLoginSuccess has the same category but no status extra.
     */
    private void reportLoginFailure(Activity activity, final String message)
    {
        Utils.hideLoading();

        Intent intent = new Intent("com.caldaza.broadcast");
        intent.putExtra("category", "login");
        intent.putExtra("status", false);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Logs a base64 SHA-1 digest of each signing certificate, ignoring any failure, then
     * initializes the SDK with the id from Utils.getFBID. It also registers mFacebookCallback on a
     * newly created CallbackManager, so each Facebook login replaces the manager that
     * handleActivityResult forwards to.
     */
    private void initFacebook(Activity activity, CaldaZaWebFragment webFragment)
    {
        this.activity = activity;
        this.webFragment = webFragment;

        try
        {
            String packageName = activity.getPackageName();
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures)
            {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");

                messageDigest.update(signature.toByteArray());

                Log.i(TAG, "Facebook hash key = " + Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
            }
        } catch (Exception e)
        {

        }
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        FacebookSdk.setApplicationId(Utils.getFBID(activity));
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, mFacebookCallback);
    }

    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Request code 0 is the one passed to startResolutionForResult in
        // mOnConnectionFailedListener, and 64206 results go to the Facebook CallbackManager. All
        // other codes are ignored.
        switch (requestCode)
        {
            case 0:

                // A cancelled resolution clears mShouldResolve, so if the reconnect below fails
                // again, onConnectionFailed only hides the dialog instead of prompting again.
                if (resultCode != Activity.RESULT_OK)
                {
                    mShouldResolve = false;
                }

                mIsResolving = false;

                mGoogleApiClient.connect();

                break;
            case 64206:
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Removes the saved token, user info, role and area values, expiry and stored cookie, then
     * wipes all WebView cookies and logs out of Facebook. The Google account is cleared only when
     * a client exists and is currently connected.
     */
    public void logout(Activity activity)
    {
        SharedPreferenceUtils.removeValue(activity, "caldaza_maccess_token");

        SharedPreferenceUtils.removeValue(activity, "caldaza_user_info");

        SharedPreferenceUtils.removeValue(activity, "roleid");
        SharedPreferenceUtils.removeValue(activity, "rolename");
        SharedPreferenceUtils.removeValue(activity, "areaid");
        SharedPreferenceUtils.removeValue(activity, "areaname");

        SharedPreferenceUtils.removeValue(activity, "caldaza_token_expire");
        SharedPreferenceUtils.removeValue(activity, "shared_pref_cookie_caldaza");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        // Initialized here as well, so LoginManager can be used even when initFacebook has not run
        // since the process started.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        LoginManager.getInstance().logOut();

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);

            mGoogleApiClient.disconnect();
        }
    }

    void mobLoginFacebook(Activity activity, CaldaZaWebFragment webFragment, String params)
    {
        Log.i(TAG, "mobLoginStartFb:" + params);
        Utils.showLoading(activity, "Please wait", "Connecting to your Facebook account");
        initFacebook(activity, webFragment);
        // Tells mFacebookCallback which endpoint to post to: LOGIN here, UPDATE in
        // mobUpgradeFacebook. It is kept in shared preferences, so the callback reads whichever
        // entry point ran last.
        SharedPreferenceUtils.saveStringValue(activity, "is_update_facebook", "LOGIN");
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    void mobLoginGoogleAccount(Activity activity, CaldaZaWebFragment webFragment, String params)
    {
        Log.i(TAG, "mobLoginGoogleAccount");

        try
        {
            Utils.showLoading(activity, "Please wait", "Connecting to your Google account");

            this.activity = activity;

            this.webFragment = webFragment;

            // An earlier client is disconnected before being replaced, so a pending connection
            // from a previous attempt does not keep driving the callbacks.
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
            // Asks for the profile scope plus two plus scopes. When connected,
            // mGGAccountConnectionCallbacks fetches an ID token instead of sending the account
            // name.
            mGoogleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(mGGAccountConnectionCallbacks).addOnConnectionFailedListener(mOnConnectionFailedListener).addApi(Plus.API).addScope(new Scope("profile")).addScope(new Scope("https://www.googleapis.com/auth/plus.login")).addScope(new Scope("https://www.googleapis.com/auth/plus.me")).build();

            // Set just before connect so that a failure on this attempt may open a resolution
            // dialog.
            mShouldResolve = true;

            mGoogleApiClient.connect();
        } catch (Exception e)
        {
            e.printStackTrace();

            reportLoginFailure(activity, e.getMessage());
        }
    }

    void mobLoginGooglePlay(Activity activity, CaldaZaWebFragment webFragment, String params)
    {
        Log.i(TAG, "mobLoginGooglePlay");
        try
        {
            Utils.showLoading(activity, "Please wait", "Connecting to your Google Play account");
            this.activity = activity;
            this.webFragment = webFragment;
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
            // Asks for the profile scope only. When connected, mGooglePlayConnectionCallbacks
            // posts the account name directly, without a token.
            mGoogleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(mGooglePlayConnectionCallbacks).addOnConnectionFailedListener(mOnConnectionFailedListener).addApi(Plus.API).addScope(new Scope("profile")).build();
            mShouldResolve = true;
            mGoogleApiClient.connect();

        } catch (Exception e)
        {
            e.printStackTrace();

            reportLoginFailure(activity, e.getMessage());
        }

    }

    void mobLoginGuest(Activity activity, CaldaZaWebFragment webFragment, String params)
    {
        Log.i(TAG, "mobLoginGuest");
        try
        {
            Utils.showLoading(activity, "Please wait", "Logging in");

            // Guest login needs no provider: the device id and a checksum of it are the only
            // credentials sent.
            String deviceId = DeviceUtils.getUniqueDeviceID(activity);

            // The checksum covers the id followed by the fixed suffix, so for id X the hashed
            // input is Xabc.
            String checksum = Utils.getSHACheckSum(deviceId + "abc");

            HashMap<String, String> headers = new HashMap<String, String>();

            headers.put("mac_address", deviceId);

            headers.put("key", checksum);

            webFragment.postUrlWithMobHeaders(Constants.URL_RECEIVE_MAC_ADDRESS, headers);
        } catch (Exception e)
        {
            e.printStackTrace();

            reportLoginFailure(activity, e.getMessage());
        }
    }

    /**
     * Expects the server's JSON. User, maccess_token and token_expire are required, and a missing
     * one goes to reportLoginFailure after any earlier keys have already been saved. login_daily
     * is stored only when present.
     */
    void mobLoginSuccess(Activity activity, CaldaZaWebFragment webFragment, String params)
    {
        Log.i(TAG, "mobLoginSuccess");
        try
        {
            JSONObject json = new JSONObject(params);

            SharedPreferenceUtils.saveStringValue(activity, "caldaza_user_info", json.getString("User"));

            SharedPreferenceUtils.saveStringValue(activity, "caldaza_maccess_token", json.getString("maccess_token"));

            SharedPreferenceUtils.saveStringValue(activity, "caldaza_token_expire", json.getString("token_expire"));
            if (json.has("login_daily"))
            {
                SharedPreferenceUtils.saveStringValue(activity, "caldaza_login_daily", json.getString("login_daily"));
            }

            Intent intent = new Intent("com.caldaza.broadcast");

            intent.putExtra("category", "login");

            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

            Utils.hideLoading();
        } catch (JSONException e)
        {
            e.printStackTrace();

            reportLoginFailure(activity, e.getMessage());
        }
    }

    void mobUpgradeFacebook(Activity activity, CaldaZaWebFragment webFragment, String params)
    {
        Log.i(TAG, "mobFacebookForUpdate:" + params);
        Utils.showLoading(activity, "Please wait", "Connecting to your Facebook account");
        initFacebook(activity, webFragment);
        SharedPreferenceUtils.saveStringValue(activity, "is_update_facebook", "UPDATE");
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    /**
     * Runs when CallbackManager delivers the login result, and reads the flag saved by the entry
     * point to choose between a login and an account update.
     */
    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>()
    {

        @Override
        public void onSuccess(LoginResult loginResult)
        {
            AccessToken accessToken = loginResult.getAccessToken();
            Log.i(TAG, "LoginManager::onSuccess");

            HashMap<String, String> headers = new HashMap<String, String>();

            String isUpdateFacebook = SharedPreferenceUtils.getStringValue(activity, "is_update_facebook");
            String urlReceiveAccessToken = Constants.URL_RECEIVE_ACCESS_TOKEN;
            // UPDATE posts to URL_UPDATE_FROM_FACEBOOK with header token. Every other value, such
            // as LOGIN, posts to URL_RECEIVE_ACCESS_TOKEN with header access_token.
            if (isUpdateFacebook.equals("UPDATE"))
            {
                urlReceiveAccessToken = Constants.URL_UPDATE_FROM_FACEBOOK;
                headers.put("token", accessToken.getToken());

            }
            else
            {
                headers.put("access_token", accessToken.getToken());

            }

            try
            {
                // Only interruption and execution failures of the post become login-failure
                // broadcasts.
                webFragment.postUrlWithMobHeaders(urlReceiveAccessToken, headers);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
                reportLoginFailure(activity, e.getMessage());
            } catch (ExecutionException e)
            {
                e.printStackTrace();
                reportLoginFailure(activity, e.getMessage());
            }
        }

        // Cancel and error only hide the dialog and send no failure broadcast, unlike the Google
        // paths.
        @Override
        public void onCancel()
        {
            Log.i(TAG, "LoginManager::onCancel");
            Utils.hideLoading();
        }

        @Override
        public void onError(FacebookException e)
        {
            Log.i(TAG, "LoginManager::onError");
            e.printStackTrace();
            Utils.hideLoading();
        }
    };

    /**
     * Used by mobLoginGooglePlay. On connect it stops further resolution and posts the account
     * name as emailGP. If that throws, the default account is cleared and the client disconnected
     * before the failure is reported.
     */
    private GoogleApiClient.ConnectionCallbacks mGooglePlayConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
    {
        @Override
        public void onConnected(Bundle bundle)
        {
            Log.i(TAG, "onConnected:" + bundle + "; " + Plus.AccountApi.getAccountName(mGoogleApiClient));

            try
            {
                mShouldResolve = false;

                String emailId = Plus.AccountApi.getAccountName(mGoogleApiClient);

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("emailGP", emailId);

                webFragment.postUrlWithMobHeaders(Constants.URL_LOGIN_GOOGLE_PLAY, headers);
            } catch (Exception e)
            {
                e.printStackTrace();

                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);

                mGoogleApiClient.disconnect();

                reportLoginFailure(activity, e.getMessage());
            }
        }

        @Override
        public void onConnectionSuspended(int i)
        {
            // A suspension only hides the dialog and sends no broadcast.
            Log.i(TAG, "onConnectionSuspended:" + i);

            Utils.hideLoading();
        }
    };

    /**
     * Used by mobLoginGoogleAccount. GoogleAuthUtil.getToken blocks, so the token fetch is handed
     * to GetIdTokenTask instead of running in this main-thread callback.
     */
    private GoogleApiClient.ConnectionCallbacks mGGAccountConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
    {
        @Override
        public void onConnected(Bundle bundle)
        {
            Log.i(TAG, "onConnected:" + bundle + "; " + Plus.AccountApi.getAccountName(mGoogleApiClient));

            mShouldResolve = false;

            new GetIdTokenTask().execute();
        }

        @Override
        public void onConnectionSuspended(int i)
        {
            Log.i(TAG, "onConnectionSuspended:" + i);

            Utils.hideLoading();
        }
    };

    /**
     * Fetches an ID token for the connected account in doInBackground and posts it from
     * onPostExecute on the main thread. The audience is server:client_id: followed by
     * Utils.getGGClientID, so the token is issued for that client id.
     */
    private class GetIdTokenTask extends AsyncTask<Void, Void, String>
    {
        /** What onPostExecute reports, on the main thread, when no token came. */
        private String error = "Error retrieving Google ID token.";

        @Override
        protected String doInBackground(Void... params)
        {
            String idToken = null;

            try
            {
                String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);

                String audience = "audience:server:client_id:" + Utils.getGGClientID(activity);

                idToken = GoogleAuthUtil.getToken(activity.getApplicationContext(), accountName, audience);
            } catch (Exception e)
            {
                // Keeps the exception text for onPostExecute; idToken stays null, which sends the
                // flow to the failure branch.
                error = "Error retrieving Google ID token. " + e.getMessage();

                Log.e(TAG, "Error retrieving ID token.", e);
            }

            return idToken;
        }

        @Override
        protected void onPostExecute(String idToken)
        {
            Log.i(TAG, "ID token received: " + !TextUtils.isEmpty(idToken));

            // Null and empty tokens both count as failure.
            if (TextUtils.isEmpty(idToken))
            {
                reportLoginFailure(activity, error);
            } else
            {
                try
                {
                    HashMap<String, String> headers = new HashMap<String, String>();

                    headers.put("id_token", idToken);

                    webFragment.postUrlWithMobHeaders(Constants.URL_LOGIN_GOOGLE_ACCOUNT, headers);
                } catch (Exception e)
                {
                    reportLoginFailure(activity, "Unable to authenticate with CaldaZa server. " + e.getMessage());
                }
            }
        }
    }

    /**
     * Shared by both Google flows. A failure that has a resolution starts it with request code 0,
     * whose result comes back through handleActivityResult, and a failure without one is reported
     * with its error code.
     */
    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
    {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult)
        {
            Log.i(TAG, "onConnectionFailed:" + connectionResult);

            // Example: the first failure, with mShouldResolve true and mIsResolving false, starts
            // the resolution. A second failure while it is showing finds mIsResolving true and
            // only hides the dialog.
            if (!mIsResolving && mShouldResolve)
            {
                if (connectionResult.hasResolution())
                {
                    try
                    {
                        connectionResult.startResolutionForResult(activity, 0);

                        // Set only after the start call succeeds, so if it throws the flag stays
                        // false and the catch retries the connection at once.
                        mIsResolving = true;
                    } catch (IntentSender.SendIntentException e)
                    {
                        Log.e(TAG, "Could not resolve ConnectionResult.", e);

                        mIsResolving = false;

                        mGoogleApiClient.connect();
                    }
                } else
                {
                    reportLoginFailure(activity, "Unable to login using Google Play Service. Error code: " + connectionResult.getErrorCode());
                }
            } else
            {
                Utils.hideLoading();
            }
        }
    };
}
