/*
 * When an animation ends, removes the overlay view shared through Utils from the activity's
 * content frame and clears the flag marking it shown; animation start and repeat events do
 * nothing.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.animation.Animation;

class ProcessingAnimationListener implements Animation.AnimationListener {
	private final Activity activity;

	ProcessingAnimationListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		ViewGroup android_content = (ViewGroup) activity.findViewById(android.R.id.content);
		android_content.removeView(Utils.processingView);
		Utils.isShowingProcessingView = false;
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}
}
