package com.caldaza.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Keeps the single CALDAZA session cookie in shared preferences so it can be replayed to the HTTP
 * client and to WebViews.
 */
public class PersistentConfig {
	private static final String TAG = PersistentConfig.class.getSimpleName();
	private static final String COOKIE_NAME = "CALDAZA";
	private static final String COOKIE_DOMAIN = ".gameportal.example";

	/**
	 * Stores the value of the last CALDAZA part found in the Set-Cookie headers. If no usable
	 * value is found, the saved cookie is left unchanged.
	 */
	public static void saveCookieFromURL(Context context, HttpResponse response) {
		Log.d(TAG, "saveCookieFromURL");

		/* Store cookie in shared preference */
		Header[] headers = response.getHeaders("Set-Cookie");
		if (headers.length > 0) {
			for (int i = 0; i < headers.length; i++) {
			      if(headers[i].getValue().contains(COOKIE_NAME)) {
			    	  String cookies = headers[i].getValue();
			    	  if(!TextUtils.isEmpty(cookies)){
			    		  String[] cookieData = cookies.split("[;]");
			    		  for (String s1:cookieData){
			    			  // This is a substring match, so any part naming CALDAZA is examined,
			    			  // not only the name=value pair.
			    			  if(s1.contains(COOKIE_NAME)){/* Single cookie */
			    				  // All the text after the first '=' is kept. For example,
			    				  // "CALDAZA=abc=" stores "abc=".
			    				  String[] cookieKeyValue = s1.split("[=]", 2);
			    				  if (cookieKeyValue.length > 1 && !TextUtils.isEmpty(cookieKeyValue[1])) {
			    					  Log.i(TAG, "Set-Cookie:" + cookieKeyValue[0]);
			    					  SharedPreferenceUtils.saveStringValue(context, "shared_pref_cookie_caldaza", cookieKeyValue[1]);
			    				  }
			    			  }
			    		  }
			    	  }
			      }
			}
		}
	}

	/**
	 * The url argument is only logged. The cookie is scoped by COOKIE_DOMAIN and path "/".
	 */
	public static void setCookieToURL(Context context, String url, DefaultHttpClient httpClient) {
		Log.d(TAG, "setCookieToURL:" + url);
		String cookieCaldaZa = SharedPreferenceUtils.getStringValue(context, "shared_pref_cookie_caldaza");
		Log.i(TAG, "CALDAZA cookie set: " + !TextUtils.isEmpty(cookieCaldaZa));
		if (!TextUtils.isEmpty(cookieCaldaZa)) {
			CookieStore cookieStore = httpClient.getCookieStore();
			BasicClientCookie cookie = new BasicClientCookie(COOKIE_NAME, cookieCaldaZa);
			cookie.setDomain(COOKIE_DOMAIN);
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
			httpClient.setCookieStore(cookieStore);
		}
	}
	
	/**
	 * Builds "CALDAZA=<value>; domain=.gameportal.example; path=/" for the WebView cookie jar.
	 */
	public static void setCookieToURLWebview(Context context, String url) {
		Log.d(TAG, "setCookieToURLWebview:" + url);
		String cookieCaldaZa = SharedPreferenceUtils.getStringValue(context, "shared_pref_cookie_caldaza");
		Log.i(TAG, "setCookieToURLWebview:CALDAZA cookie set: " + !TextUtils.isEmpty(cookieCaldaZa));
		if (!TextUtils.isEmpty(cookieCaldaZa)) {
			// createInstance runs before sync so the sync call has a manager to flush to storage.
			CookieSyncManager cookiesync = CookieSyncManager.createInstance(context);
			 
			CookieManager cookiemanager = CookieManager.getInstance();
			cookiemanager.setAcceptCookie(true);
			StringBuilder sbCookie = new StringBuilder();
			sbCookie.append(COOKIE_NAME);
			sbCookie.append("=");
			sbCookie.append(cookieCaldaZa);
			sbCookie.append("; ");
			sbCookie.append("domain=");
			sbCookie.append(COOKIE_DOMAIN);
			sbCookie.append("; ");
			sbCookie.append("path=/");
			
			cookiemanager.setCookie(url, sbCookie.toString());
			cookiesync.sync();
		}
	}
}
