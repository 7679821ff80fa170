/*
 * Sends HTTP GET and POST requests with Apache HttpClient, stamping each with the same set of
 * device, app and player headers taken from DeviceUtils and Utils. The package-level get and post
 * methods run synchronously and wrap the status code and body in a ResService. The public Async
 * and Await wrappers run them on AsyncTask.THREAD_POOL_EXECUTOR through DoGetTask or DoPostTask.
 * Each request calls PersistentConfig.setCookieToURL before execution and saveCookieFromURL on the
 * response afterwards. Async callers receive only the body string via ResultListener, while Await
 * callers block on the task's result.
 */
package com.caldaza.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetUtils {
	/**
	 * Milliseconds, applied both as the connection timeout and as the socket read timeout, so a
	 * stalled request fails after 20 seconds in either phase.
	 */
	private static final int TIMEOUT = 20000;
		
	/**
	 * A new client is created for each call and shut down after it, so nothing carries over
	 * between requests except what PersistentConfig stores.
	 */
	static ResService get(Context context, String url) {
		// Starts with code 0 and a null body, which is what the caller receives if execution
		// throws.
		ResService rs = new ResService();
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		
		// Set headers
		httpGet.setHeader("caldaza-device", DeviceUtils.getDevice());
		httpGet.setHeader("caldaza-os", DeviceUtils.getOSInfo());
		httpGet.setHeader("caldaza-resolution", DeviceUtils.getResolution(context));
		httpGet.setHeader("caldaza-sdk-version",
				DeviceUtils.getSDKVersion());
		httpGet.setHeader("caldaza-appkey", Utils.getAppKey(context));
		httpGet.setHeader("caldaza-app-version",
				Utils.getGameVersion(context));
		httpGet.setHeader("caldaza-app-version-code",
				Utils.getGameVersionCode(context));
		httpGet.setHeader("caldaza-network",
				Utils.getNetwork(context));
		httpGet.setHeader("caldaza-token",
				Utils.getMobAccessToken(context));
		httpGet.setHeader("caldaza-role-id",
				Utils.getRoleId(context));
		httpGet.setHeader("caldaza-area-id",
				Utils.getAreaId(context));
		httpGet.setHeader("caldaza-role-name",
				Utils.getRoleName(context));
		httpGet.setHeader("caldaza-area-name",
				Utils.getAreaName(context));
		httpGet.setHeader("caldaza-distributor",
				Utils.getDistributor(context));
		httpGet.setHeader("caldaza-orientation",
				DeviceUtils.getScreenOrientation(context) + "");
		httpGet.setHeader("caldaza-advertising-id", DeviceUtils.getAdvertisingID(context));

		// PersistentConfig brackets the request: setCookieToURL prepares the client before
		// execute, and saveCookieFromURL reads the response right after it.
		PersistentConfig.setCookieToURL(context, url, client);
				
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
						
		try {
			HttpResponse response = client.execute(httpGet);			
			
			// Called before the status is inspected, so it runs for error status codes as well as
			// success.
			PersistentConfig.saveCookieFromURL(context, response);
			
			int responseCode = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			String body = null;
			// A response without an entity leaves body null while the status code is still
			// recorded.
			if (entity != null) {
				body = EntityUtils.toString(entity);				
			}

			rs.setResponseCode(responseCode);
			rs.setResponseBody(body);			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, shutting down this call's own client. The body
			// was already read into a string, so it outlives the shutdown.
			client.getConnectionManager().shutdown();
		}
		return rs;
	}	
	
	/**
	 * Async method for sending Get request<br />
	 * Do not receive the result.
	 */
	public static void getAsync(Context context, String url) throws InterruptedException, ExecutionException {
		// A null listener makes DoGetTask's onPostExecute skip the callback.
		getAsync(context, url, null);
	}
	
	/**
	 * Async method for sending Get request<br />
	 * ResultListener is a Listener to receive the result.
	 */
	public static void getAsync(Context context, String url, ResultListener listener) throws InterruptedException, ExecutionException {
		// Returns at once. The request runs on the shared thread pool, so several calls may run in
		// parallel rather than one after another.
		DoGetTask task = new DoGetTask(context, listener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}
	/**
	 * Awaiting method for sending Get request
	 * @return String the response body
	 */
	public static String getAwait(Context context, String url) throws InterruptedException, ExecutionException {
		// task.get blocks the calling thread until doInBackground returns. A failed request yields
		// null because ResService keeps its default null body.
		DoGetTask task = new DoGetTask(context, null);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		return task.get().getResponseBody();
	}
	
	/**
	 * AsyncTask class for sending Get request
	 *
	 */
	private static class DoGetTask extends AsyncTask<String, String, ResService> {
		private Context mContext;
		private ResultListener mListener;
		
		public DoGetTask(Context context, ResultListener listener) {
			// Keeps the application context, so the task holds no reference to a caller's Activity
			// while the request runs.
			mContext = context.getApplicationContext();
			mListener = listener;
		}
		
		@Override
		protected ResService doInBackground(String... params) {
			// Only the first URL is used; extra arguments are ignored.
			String url = params[0];
			return NetUtils.get(mContext, url);
		}		
		
		@Override
		protected void onPostExecute(ResService service) {
			super.onPostExecute(service);
			
			if (mListener != null) {
				// If getResponseBody or the listener throws, the listener is called again with
				// null. A listener that throws therefore receives two calls.
				try {
					mListener.onPostExecute(service.getResponseBody());
				} catch (Exception e) {
					mListener.onPostExecute(null);
				}
			}
		}
	}
	
	/**
	 * Same flow as get, but a non-null, non-empty map is sent as a form body. With null or empty
	 * data the POST carries no entity.
	 */
	static ResService post(Context context, String url, HashMap<String, String> data) {
		ResService rs = new ResService();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		
		// Set headers
		httpPost.setHeader("caldaza-device", DeviceUtils.getDevice());
		httpPost.setHeader("caldaza-os", DeviceUtils.getOSInfo());
		httpPost.setHeader("caldaza-resolution", DeviceUtils.getResolution(context));
		httpPost.setHeader("caldaza-sdk-version",
				DeviceUtils.getSDKVersion());
		httpPost.setHeader("caldaza-appkey", Utils.getAppKey(context));
		httpPost.setHeader("caldaza-app-version",
				Utils.getGameVersion(context));
		httpPost.setHeader("caldaza-app-version-code",
				Utils.getGameVersionCode(context));
		httpPost.setHeader("caldaza-network",
				Utils.getNetwork(context));
		httpPost.setHeader("caldaza-token",
				Utils.getMobAccessToken(context));
		httpPost.setHeader("caldaza-role-id",
				Utils.getRoleId(context));
		httpPost.setHeader("caldaza-area-id",
				Utils.getAreaId(context));
		httpPost.setHeader("caldaza-role-name",
				Utils.getRoleName(context));
		httpPost.setHeader("caldaza-area-name",
				Utils.getAreaName(context));
		httpPost.setHeader("caldaza-distributor",
				Utils.getDistributor(context));
		httpPost.setHeader("caldaza-orientation",
				DeviceUtils.getScreenOrientation(context) + "");
		httpPost.setHeader("caldaza-advertising-id", DeviceUtils.getAdvertisingID(context));
		
		PersistentConfig.setCookieToURL(context, url, client);
		
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		
		try {
			if (data != null && !data.isEmpty()) {
				List<NameValuePair> nv = new ArrayList<NameValuePair>(data.size());
				Set<String> keys = data.keySet();			
				// Pairs follow HashMap iteration order, so the order of fields in the body is
				// unspecified.
				for (String k : keys) {			
					nv.add(new BasicNameValuePair(k, data.get(k)));
				}
				// The charset argument both encodes the values and labels the form content type
				// with UTF-8.
				httpPost.setEntity(new UrlEncodedFormEntity(nv, "UTF-8"));
			}
			
			HttpResponse response = client.execute(httpPost);
						
			PersistentConfig.saveCookieFromURL(context, response);
			
			int responseCode = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			String body = null;
			if (entity != null) {
				body = EntityUtils.toString(entity);				
			}

			rs.setResponseCode(responseCode);
			rs.setResponseBody(body);			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return rs;
	}
	
	/**
	 * Posts a raw string as a JSON body, setting Accept and Content-type to application/json. The
	 * other headers match the map version.
	 */
	static ResService post(Context context, String url, String data) {
		ResService rs = new ResService();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		
		// Set headers
		httpPost.setHeader("caldaza-os", DeviceUtils.getOSInfo());
		httpPost.setHeader("caldaza-resolution", DeviceUtils.getResolution(context));
		httpPost.setHeader("caldaza-sdk-version",
				DeviceUtils.getSDKVersion());
		httpPost.setHeader("caldaza-appkey", Utils.getAppKey(context));
		httpPost.setHeader("caldaza-app-version",
				Utils.getGameVersion(context));
		httpPost.setHeader("caldaza-app-version-code",
				Utils.getGameVersionCode(context));
		httpPost.setHeader("caldaza-network",
				Utils.getNetwork(context));
		httpPost.setHeader("caldaza-device", DeviceUtils.getDevice());
		httpPost.setHeader("caldaza-token",
				Utils.getMobAccessToken(context));
		httpPost.setHeader("caldaza-role-id",
				Utils.getRoleId(context));
		httpPost.setHeader("caldaza-area-id",
				Utils.getAreaId(context));
		httpPost.setHeader("caldaza-role-name",
				Utils.getRoleName(context));
		httpPost.setHeader("caldaza-area-name",
				Utils.getAreaName(context));
		httpPost.setHeader("caldaza-distributor",
				Utils.getDistributor(context));
		httpPost.setHeader("caldaza-orientation",
				DeviceUtils.getScreenOrientation(context) + "");
		httpPost.setHeader("caldaza-advertising-id", DeviceUtils.getAdvertisingID(context));
		
		PersistentConfig.setCookieToURL(context, url, client);
		
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		
		try {
			// Entity creation sits inside the try because the StringEntity constructor declares
			// UnsupportedEncodingException, an IOException handled below.
			httpPost.setEntity(new StringEntity(data, "UTF-8"));
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			
			HttpResponse response = client.execute(httpPost);
			
			PersistentConfig.saveCookieFromURL(context, response);
			
			int responseCode = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			String body = null;
			if (entity != null) {
				body = EntityUtils.toString(entity);				
			}

			rs.setResponseCode(responseCode);
			rs.setResponseBody(body);			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return rs;
	}
	
	/**
	 * Async method for sending Post request<br />
	 * Do not receive the result.
	 */
	public static void postAsync(Context context, String url) throws InterruptedException, ExecutionException {
		// Sends a POST with no body and discards the result.
		postAsync(context, url, null, null);
	}
	
	/**
	 * Async method for sending Post request<br />
	 * Do not receive the result.
	 */
	public static void postAsync(Context context, String url, HashMap<String, String> data) throws InterruptedException, ExecutionException {
		postAsync(context, url, data, null);
	}
	
	/**
	 * Async method for sending Post request<br />
	 * ResultListener is a Listener to receive the result.
	 */
	public static void postAsync(Context context, String url, HashMap<String, String> data, ResultListener listener) throws InterruptedException, ExecutionException {
		// MyTaskParams bundles URL and map because AsyncTask passes a single parameter type to
		// doInBackground.
		DoPostTask task = new DoPostTask(context, listener);
		MyTaskParams params = new MyTaskParams(url, data);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
	
	/**
	 * Awaiting method for sending Post request
	 * @return String the response body
	 */
	public static String postAwait(Context context, String url) throws InterruptedException, ExecutionException {
		return postAwait(context, url, null);
	}
	
	/**
	 * Awaiting method for sending Post request
	 * @return String the response body
	 */
	public static String postAwait(Context context, String url, HashMap<String, String> data) throws InterruptedException, ExecutionException {
		// Blocks until the POST completes and returns its body, or null when the request failed or
		// the response had no entity.
		DoPostTask task = new DoPostTask(context, null);
		MyTaskParams params = new MyTaskParams(url, data);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return task.get().getResponseBody();
	}
	
	/**
	 * AsyncTask class for sending Post request
	 *
	 */
	private static class DoPostTask extends AsyncTask<MyTaskParams, String, ResService> {
		private Context mContext;
		private ResultListener mListener;
		
		public DoPostTask(Context context, ResultListener listener) {
			mContext = context;
			mListener = listener;
		}
				
		@Override
		protected ResService doInBackground(MyTaskParams... params) {
			// Only the first params element is read.
			String url = params[0].url;
			HashMap<String, String> data = params[0].map;
			return NetUtils.post(mContext, url, data);
		}		
		
		@Override
		protected void onPostExecute(ResService service) {
			super.onPostExecute(service);
			
			if (mListener != null) {
				// Same fallback as DoGetTask: a throw here leads to a second callback with null.
				try {
					mListener.onPostExecute(service.getResponseBody());
				} catch (Exception e) {
					mListener.onPostExecute(null);
				}
			}
		}
	}
	
	 /**
	  * Plain holder; a null map reaches post, which then sends no body.
	  */
	 private static class MyTaskParams {
		 String url;
	     HashMap<String, String> map;
	     public MyTaskParams(String url, HashMap<String, String> map) {
	    	 this.url = url;
	         this.map = map;
	     }
	 }

	/**
	 * Result holder filled by get and post. Its fields keep their defaults of null and 0 when
	 * execution throws, which separates a failed request from one that returned an HTTP status.
	 */
	private static class ResService {
		private String responseBody = null;
		private int responseCode = 0;
		
		public String getResponseBody() {
			return responseBody;
		}
		public int getResponseCode() {
			return responseCode;
		}
		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}
		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}
	}

	/**
	 * Receives the response body once the request has finished.
	 */
	public interface ResultListener {
		/**
		 * Called on the main thread with the response body, or null when no body was read.
		 */
		void onPostExecute(String response);
	}
}
