/*
 * Hosts one web page of the dashboard. newInstance stores the URL in the fragment's arguments.
 * onCreateView builds a WebView subclass that reports every vertical scroll to the EventListener
 * together with the page's tag, enables JavaScript and DOM storage, and exposes a JsHandler bound
 * to this fragment. It then sets the cookie for the URL and loads it. A load error swaps the
 * WebView for an error layout whose button calls reload, and postUrlWithMobHeaders replaces the
 * page with the answer to a blocking POST.
 */
package com.caldaza.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.js.JsHandler;
import com.caldaza.utils.LocaleUtils;
import com.caldaza.utils.NetUtils;
import com.caldaza.utils.PersistentConfig;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * One dashboard page: a WebView on one URL whose pages reach the SDK through JsHandler. A failed
 * load hides the WebView and shows a reload view instead.
 */
public class CaldaZaWebFragment extends Fragment {

	/**
	 * Tells the dashboard that the page with this tag is now scrolled scrollY pixels down.
	 */
	public interface EventListener {
		public void onScroll(String tag, int scrollY);
	}

	private static final String TAG = CaldaZaWebFragment.class.getSimpleName();
	private static final String KEY_URL = "url";
	/**
	 * Read from the arguments in onCreateView, so it is restored when the fragment is re-created.
	 */
	private String url;
	/**
	 * May be set before the view exists; onCreateView applies it to the new WebView.
	 */
	private String webViewTag;
	private EventListener eventListener;
	private WebView webView;
	private View layoutError;
	private TextView txtErrorTitle;
	private TextView txtErrorMessage;

	public static CaldaZaWebFragment newInstance(String url) {
		CaldaZaWebFragment fragment = new CaldaZaWebFragment();
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	public void setWebViewTag(String tag) {
		webViewTag = tag;
		// Applied at once only when the WebView already exists.
		if (webView != null)
			webView.setTag(tag);
	}

	public void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web, container, false);
		// Relies on newInstance having set the arguments.
		url = getArguments().getString(KEY_URL);
		webView = new WebView(getActivity()) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				// Only the vertical offset t is passed on, labelled with this page's tag.
				if (eventListener != null)
					eventListener.onScroll(webViewTag, t);
			}
		};
		webView.setTag(webViewTag);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Pages reach this handler under the JavaScript name "JsHandler".
		webView.addJavascriptInterface(new JsHandler(getActivity(), this), "JsHandler");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "onReceivedError:" + errorCode + ":" + failingUrl);
				// Any reported load error shows the connection-lost view; the WebView is hidden,
				// not removed, so reload can show it again.
				showError("str_connection_lost");
			}
		});
		((ViewGroup) view).addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		layoutError = view.findViewById(R.id.layout_error);
		txtErrorTitle = (TextView) view.findViewById(R.id.txt_error_title);
		txtErrorMessage = (TextView) view.findViewById(R.id.txt_error_message);
		Button btnReload = (Button) view.findViewById(R.id.btn_reload);
		btnReload.setText(LocaleUtils.getString(getActivity(), "str_reload"));
		btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});

		// The cookie is set before loading, so the first request already carries it.
		PersistentConfig.setCookieToURLWebview(getActivity(), url);
		webView.loadUrl(url);
		return view;
	}

	/**
	 * Loads the current page again, with the cookie set anew.
	 */
	public void reload() {
		// Does nothing until onCreateView has built the WebView, for example when the dashboard
		// reloads a page that was never created.
		if (webView == null)
			return;
		layoutError.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		PersistentConfig.setCookieToURLWebview(getActivity(), url);
		// reload repeats the WebView's current page, which may differ from url after navigation,
		// while the cookie is set for url.
		webView.reload();
	}

	private void showError(String titleKey) {
		// INVISIBLE rather than GONE keeps the WebView's layout size while the error view shows.
		webView.setVisibility(View.INVISIBLE);
		txtErrorTitle.setText(LocaleUtils.getString(getActivity(), titleKey));
		txtErrorMessage.setText(LocaleUtils.getString(getActivity(), "str_error_connection"));
		layoutError.setVisibility(View.VISIBLE);
	}

	/**
	 * Posts data with the CaldaZa headers and shows the server's answer as this page. Blocks until
	 * the answer arrives.
	 */
	public void postUrlWithMobHeaders(final String url, HashMap<String, String> data)
			throws InterruptedException, ExecutionException {
		Log.i(TAG, "postUrlWithMobHeaders:" + url);
		final Activity activity = getActivity();
		// Blocks the calling thread until the answer arrives, so calling this on the main thread
		// would freeze the UI; a null answer means the post failed.
		final String answer = NetUtils.postAwait(activity, url, data);
		// The WebView and error views are touched only on the UI thread, so the result is handed
		// over there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (answer == null) {
					showError("str_error_occurs");
				} else {
					PersistentConfig.setCookieToURLWebview(activity, url);
					// Using url as the base URL makes the answer's relative links and origin
					// resolve against the posted address.
					webView.loadDataWithBaseURL(url, answer, "text/html", "UTF-8", null);
				}
			}
		});
	}
}
