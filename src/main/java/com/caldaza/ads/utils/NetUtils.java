/*
 * Sends form-encoded HTTP POST requests that carry the device's advertising id, the given api key
 * and the screen width, height and orientation alongside any caller fields. postAsync wraps url,
 * key and map in a MyTaskParams and hands them to a new DoPostTask on the shared AsyncTask thread
 * pool. doInBackground calls post, and onPostExecute passes only the response body to the optional
 * ResultListener on the main thread. post gathers the status and body in a ResService, which keeps
 * code 0 and a null body when the request fails.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.caldaza.utils.DeviceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NetUtils {
	/**
	 * This is a blocking network call, so it has to run off the main thread; in this class only
	 * DoPostTask.doInBackground calls it. Connection errors are printed and swallowed rather than
	 * thrown.
	 */
	static ResService post(Context context, String url, String apiKey,
			HashMap<String, String> map) {
		ResService result = new ResService();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		if (map == null) {
			map = new HashMap<String, String>();
		}
		// These puts go into the caller's own map, so it keeps the added keys afterwards, and any
		// caller entry with one of these names is overwritten.
		map.put("advertising_id",
				Utils.getAdvertisingID(context));
		map.put("api_key", apiKey);
		map.put("width",
				String.valueOf(DeviceUtils.getScreenWidthInPixels(context)));
		map.put("height",
				String.valueOf(DeviceUtils.getScreenHeightInPixels(context)));
		map.put("orientation",
				String.valueOf(DeviceUtils.getScreenOrientation(context)));
		// Add your data
		try {

			if (map != null && !map.isEmpty()) {
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
						map.size());

				Set<String> set = map.keySet();
				for (String key : set) {
					// add each key, value to post data
					nameValuePairs
							.add(new BasicNameValuePair(key, map.get(key)));
				}
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
			}
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httpPost);
			int code = response.getStatusLine().getStatusCode();
			HttpEntity respEntity = response.getEntity();

			// This stays null when the response has no entity, and the listener then receives
			// null.
			String responseBody = null;
			if (respEntity != null) {
				responseBody = EntityUtils.toString(respEntity);
			}

			result.setResponseCode(code);
			result.setResponseBody(responseBody);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The manager is shut down whether the request succeeds or fails, and each call makes
			// a new client.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	public static void postAsync(Context context, String url, String apiKey)
			throws InterruptedException, ExecutionException {
		postAsync(context, url, apiKey, null, null);
	}

	public static void postAsync(Context context, String url, String apiKey,
			ResultListener listener) throws InterruptedException,
			ExecutionException {
		postAsync(context, url, apiKey, null, listener);
	}

	public static void postAsync(Context context, String url, String apiKey,
			HashMap<String, String> map, ResultListener listener)
			throws InterruptedException, ExecutionException {
		// Each call builds a fresh task because an AsyncTask instance can run only once.
		// THREAD_POOL_EXECUTOR lets several posts run in parallel instead of queuing on the serial
		// default executor.
		DoPostTask task = new DoPostTask(context, listener);
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				new MyTaskParams(url, apiKey, map));
	}

	private static class ResService {
		private String responseBody = null;
		/**
		 * 0 is never a real HTTP status, so it marks a request that got no response.
		 */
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

	private static class MyTaskParams {
		String url;
		String apiKey;
		HashMap<String, String> map;

		public MyTaskParams(String url, String apiKey,
				HashMap<String, String> map) {
			this.url = url;
			this.apiKey = apiKey;
			this.map = map;
		}
	}

	private static class DoPostTask extends
			AsyncTask<MyTaskParams, String, String> {

		private Context mContext;
		private ResultListener callback;

		public DoPostTask(Context context, ResultListener callback) {
			// Holding the application context keeps the task from pinning an Activity while the
			// request is in flight.
			mContext = context.getApplicationContext();
			this.callback = callback;
		}

		@Override
		protected String doInBackground(MyTaskParams... params) {
			String url = params[0].url;
			String apiKey = params[0].apiKey;
			HashMap<String, String> map = params[0].map;
			// The status code is dropped here, so callers learn only the body.
			return post(mContext, url, apiKey, map).getResponseBody();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (callback != null) {
				callback.onPostExecute(result);
			}
		}
	}

	public interface ResultListener {
		public void onPostExecute(String result);
	}
}
