/*
 * Callbacks for an ad's load result and for its opening and closing.
 */
package com.caldaza.ads;

public interface AdListener {

	void onAdClosed();

	void onAdLoaded();

	void onAdLoadedError(Exception e);

	void onAdOpened();
}
