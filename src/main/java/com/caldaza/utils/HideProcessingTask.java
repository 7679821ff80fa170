/*
 * Runnable that animates the shared Utils.processingView out with the top_out animation;
 * ProcessingAnimationListener is handed the activity so it can act when the animation ends.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.caldaza.R;

/**
 * Plays the exit animation on the overlay; ProcessingAnimationListener removes it at the end.
 */
class HideProcessingTask implements Runnable {
	private final Activity activity;

	HideProcessingTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// With no view there is nothing to animate.
		if (Utils.processingView == null) {
			return;
		}
		Animation out = AnimationUtils.loadAnimation(activity, R.anim.top_out);
		out.setAnimationListener(new ProcessingAnimationListener(activity));
		Utils.processingView.startAnimation(out);
	}
}
