/*
 * Floating square button shown in its own non-focusable TYPE_PHONE window at the top-left corner,
 * added through the WindowManager. The constructor reads the screen size and density, sizes the
 * button, inflates it and attaches it at once. Each touch goes both to a GestureDetector, which
 * turns a confirmed single tap into onClick, and to the down/move/up handlers, which drag the
 * window while keeping it on screen. moveTo and moveToEdge reposition the window, and every
 * position change is reported through listener.onMove. attachView runs from the constructor before
 * any listener can be set, so that first position is not reported.
 */
package com.caldaza.gui.floatbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.caldaza.R;
import com.caldaza.utils.DeviceUtils;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class CaldaZaFloatGestureView {
	// Button side in dp; with density 2 the constructor gives buttonSize 100 px.
	static final int BUTTON_SIZE = 50;
	// Duration in milliseconds of the animated snap to an edge.
	static final int ANIMATION_TIME_MOVE_TO_EDGE = 200;
	Activity activity;
	GestureDetector gestureDetector;
	EventListener listener;
	float density = 0;
	int screenHeight = 0;
	int screenWidth = 0;
	View rootView;
	View floatArea;
	int buttonSize;
	// Touch point inside the button at press time, subtracted during drags so the button keeps its
	// offset under the finger instead of jumping its corner to it.
	float deltaX;
	float deltaY;
	long timeTouchDown;
	long timeTouchUp;
	GestureListener mGestureListener;

	public CaldaZaFloatGestureView(Activity activity) {
		this.activity = activity;
		density = DeviceUtils.getDensity(activity);
		screenWidth = DeviceUtils.getScreenWidthInPixels(activity);
		screenHeight = DeviceUtils.getScreenHeightInPixels(activity);
		buttonSize = (int) (BUTTON_SIZE * density);
		mGestureListener = new GestureListener();
		gestureDetector = new GestureDetector(activity, mGestureListener);
		initView();
		attachView();
	}

	// TYPE_PHONE draws over other apps and needs the overlay permission; FLAG_NOT_FOCUSABLE lets
	// key input reach the windows behind.
	public void attachView() {
		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = 0;
		windowManager.addView(rootView, params);
		if (listener != null)
			listener.onMove(params.x, params.y);
	}

	// Afterwards rootView is null, so getX and getY return 0 and the other view methods must not
	// be called; any exception here, including from a repeated call, is swallowed.
	public void dismiss() {
		try {
			rootView.setVisibility(View.GONE);
			WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(rootView);
			rootView = null;
		} catch (Exception e) {
		}
	}

	// Size in dp; getSizeInPixels gives the density-scaled value.
	public int getSize() {
		return BUTTON_SIZE;
	}
	
	public int getSizeInPixels() {
		return buttonSize;
	}

	public int getX() {
		if (rootView == null)
			return 0;
		LayoutParams params = (LayoutParams) rootView.getLayoutParams();
		return params.x;
	}

	public int getY() {
		if (rootView == null)
			return 0;
		LayoutParams params = (LayoutParams) rootView.getLayoutParams();
		return params.y;
	}

	public void hide() {
		rootView.setVisibility(View.GONE);
	}

	// Inflated with no parent, so the inner area's width and height are set explicitly; only that
	// area listens for touches.
	public void initView() {
		rootView = LayoutInflater.from(activity).inflate(R.layout.float_area, null);
		floatArea = rootView.findViewById(R.id.layout_float);
		floatArea.getLayoutParams().width = buttonSize;
		floatArea.getLayoutParams().height = buttonSize;
		floatArea.setOnTouchListener(mOnTouchListener);
	}

	public void moveTo(int x, int y) {
		moveTo(x, y, false);
	}

	// Besides onMove, the listener also gets onTouchUp with a null event.
	public void moveTo(int x, int y, boolean animation) {
		LayoutParams params = (LayoutParams) rootView.getLayoutParams();
		params.x = x;
		params.y = y;

		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		windowManager.updateViewLayout(rootView, params);
		if (listener != null) {
			listener.onMove(params.x, params.y);
			listener.onTouchUp(null);
		}
	}

	// Snaps horizontally to the nearer side by comparing x with screenWidth - buttonSize - x, ties
	// going left; y is unchanged. With screenWidth 1080 and buttonSize 100, x 400 goes to 0 and x
	// 600 goes to 980.
	public void moveToEdge(boolean animation) {
		if (animation) {
			Animation anim = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					super.applyTransformation(interpolatedTime, t);
					LayoutParams params = (LayoutParams) rootView.getLayoutParams();
					float currentX = params.x;
					// Each frame reads the window's current x, picks the edge again and moves by
					// interpolatedTime times the remaining distance to it.
					if (currentX <= screenWidth - buttonSize - currentX)
						params.x = (int) (currentX - (currentX * interpolatedTime));
					else
						params.x = (int) (currentX - ((currentX - (screenWidth - buttonSize)) * interpolatedTime));

					WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE);
					windowManager.updateViewLayout(rootView, params);
					if (listener != null)
						listener.onMove(params.x, params.y);
				}
			};
			anim.setDuration(ANIMATION_TIME_MOVE_TO_EDGE);
			anim.setInterpolator(new OvershootInterpolator(0.5f));
			// The base Animation draws nothing here, so the animation only serves to run
			// applyTransformation, which moves the window each frame.
			floatArea.startAnimation(anim);
		} else {
			LayoutParams params = (LayoutParams) rootView.getLayoutParams();
			float currentX = params.x;
			if (currentX <= screenWidth - buttonSize - currentX)
				params.x = 0;
			else
				params.x = screenWidth - buttonSize;
			WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);
			windowManager.updateViewLayout(rootView, params);
			if (listener != null)
				listener.onMove(params.x, params.y);
		}
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public void show() {
		rootView.setVisibility(View.VISIBLE);
	}

	// Every event is fed to the gesture detector first so taps are still seen, and returning true
	// keeps the whole touch stream coming to this view.
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				timeTouchDown = System.currentTimeMillis();
				CaldaZaFloatGestureView.this.onTouchDown(event);
				break;
			case MotionEvent.ACTION_UP:
				CaldaZaFloatGestureView.this.onTouchUp(event);
				break;
			case MotionEvent.ACTION_MOVE:
				CaldaZaFloatGestureView.this.onTouchMove(event);
				break;
			}
			return true;
		}
	};

	private class GestureListener extends SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The detector confirms a single tap only when no second tap or drag follows, so
			// dragging the button does not click it.
			if (listener != null)
				listener.onClick(e);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}
	}

	private void onTouchDown(MotionEvent event) {
		this.deltaX = event.getX();
		this.deltaY = event.getY();

		if (listener != null)
			listener.onTouchDown(event);
	}

	// Raw screen coordinates minus the press offset give the window corner, clamped to the screen;
	// with offset (20,30) and a finger at (300,400) the window moves to (280,370).
	private void onTouchMove(MotionEvent event) {
		float x = event.getRawX() - deltaX;
		float y = event.getRawY() - deltaY;
		x = Math.max(0, Math.min(screenWidth - buttonSize, x)); // keep floating
																// view inside
																// screen
		y = Math.max(0, Math.min(screenHeight - buttonSize, y)); // keep floating
																	// view
																	// inside
																	// screen

		LayoutParams params = (LayoutParams) rootView.getLayoutParams();
		params.x = (int) x;
		params.y = (int) y;
		rootView.setLayoutParams(params);

		WindowManager windowManager = activity.getWindowManager();
		windowManager.updateViewLayout(rootView, params);

		if (listener != null) {
			listener.onTouchMove(event);
			listener.onMove(params.x, params.y);
		}
	}

	// Only forwards the event; releasing does not snap the button to an edge here.
	private void onTouchUp(MotionEvent event) {
		if (listener != null)
			listener.onTouchUp(event);
	}

	// onMove receives the window's top-left position in pixels after each change.
	interface EventListener {
		public void onClick(MotionEvent event);

		public void onMove(int x, int y);

		public void onTouchDown(MotionEvent event);

		public void onTouchMove(MotionEvent event);

		public void onTouchUp(MotionEvent event);
	}
}
