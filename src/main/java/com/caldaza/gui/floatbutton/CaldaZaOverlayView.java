/*
 * Builds a full-screen overlay window that holds a draggable floating button, its pop-up menu and
 * a bottom "dismiss" target. The gesture view reports clicks, drags and releases here: drags clamp
 * the button to the screen, reveal the bottom target and close the menu, and a release over the
 * target hides the button. Menu callbacks rotate the button and turn a chosen item into a local
 * broadcast. One Handler drives idle docking and dimming, and each interaction clears its queue
 * and restarts the idle timer. The constructor must call attachView before initView, because
 * initView looks up views inside the inflated root.
 */
package com.caldaza.gui.floatbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.LocaleUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class CaldaZaOverlayView {
	// All times are milliseconds for Handler.postDelayed or animator setDuration; together they
	// make the button dock 6 s after the last interaction and dim 2 s after docking starts.
	private static final int ANIMATION_TIME_FADE_OUT = 400;
	private static final int ANIMATION_TIME_FADE_IN = 400;
	private static final int IDLE_TIME = 6000;
	private static final int DIM_DELAY = 2000;
	private static final int ANIMATION_TIME_ROTATE = 800;

	private Activity activity;
	private View rootView;
	private CaldaZaFloatGestureView floatArea;
	private View layoutFloat;
	private ImageView floatButton;
	private ImageView floatButtonNtf;
	private View layoutBottom;
	private TextView txtDismiss;

	private CaldaZaFloatMenuView floatMenu;
	// Set only when the 800 ms rotation animation ends, so a click during the rotation toggles
	// against the previous state.
	private boolean isShowingMenu;

	// Remembers which side of the bottom area the last move event was on, so the bottom panel
	// animates only when the finger crosses the boundary, not on every move event.
	private boolean isOutsideBottomArea;
	private int screenWidth;
	private int screenHeight;
	private int statusBarHeight;
	private float density;
	// Read from preferences when the button is dropped on the dismiss zone, flipped by the dialog
	// checkbox, and written back only when the dialog is confirmed.
	private boolean isShowDialogAgain;
	// Bound to the constructing thread's Looper; the idle and dim runnables share it, and
	// removeCallbacksAndMessages(null) cancels both at once.
	private Handler idleHandler = new Handler();

	// After idle time: close the menu if open, otherwise dock the button at the screen edge
	private Runnable mIdleRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isShowingMenu) {
				dock(true);
			} else {
				hideMenu();
				// Reposting keeps the cycle going, so the button still docks one idle period after
				// the menu is closed.
				idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
			}
		}
	};

	// Posted by dock, so dimming always follows a dock by DIM_DELAY unless the queue is cleared
	// first.
	private Runnable mDimRunnable = new Runnable() {
		@Override
		public void run() {
			dim(true);
		}
	};

	private CaldaZaFloatMenuView.EventListener mMenuEventListener = new CaldaZaFloatMenuView.EventListener() {
		@Override
		public void onClick(View view, final CaldaZaFloatMenuView.FloatMenuModel menuModel) {
			try {
				hideMenu();
				JSONArray jActionItems = menuModel.getItems();
				// A single item whose action is itself JSON is sent directly, e.g.
				// {"command":"a","param":"b"} gives category "a" and data "b"; a missing key
				// throws and nothing is sent.
				if (jActionItems.length() == 1) {
					String action = jActionItems.getJSONObject(0).getString("action");
					if (Utils.isJSONValid(action)) {
						JSONObject jsonObject = new JSONObject(action);
						Intent intent = new Intent("com.caldaza.broadcast");
						intent.putExtra("category", jsonObject.getString("command"));
						intent.putExtra("data", jsonObject.getString("param"));
						LocalBroadcastManager.getInstance(activity.getApplicationContext())
								.sendBroadcast(intent);
						return;
					}
				}

				// Every other case, including a single item whose action is not valid JSON, wraps
				// the whole list as {"items":[...]} under the "dashboard" category.
				JSONObject action = new JSONObject();
				action.put("items", jActionItems);

				Intent intent = new Intent("com.caldaza.broadcast");
				intent.putExtra("category", "dashboard");
				intent.putExtra("data", action.toString());
				LocalBroadcastManager.getInstance(activity.getApplicationContext())
						.sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onHide() {
			// Clears any pending dim as well as idle, then restarts the idle countdown from the
			// moment the menu closes.
			idleHandler.removeCallbacksAndMessages(null);
			idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
			hideLayoutBottom();
			floatArea.moveToEdge(true);

			// Rotates the button back to 0 degrees; isShowingMenu turns false only once this
			// animation finishes.
			ViewPropertyAnimator.animate(floatButton).setDuration(ANIMATION_TIME_ROTATE)
					.setInterpolator(new OvershootInterpolator(1)).rotation(0)
					.setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							isShowingMenu = false;
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
		}

		@Override
		public void onShow() {
			idleHandler.removeCallbacksAndMessages(null);
			idleHandler.postDelayed(mIdleRunnable, IDLE_TIME); 
			// The 90 degree rotation marks the open state; isShowingMenu is set when it completes.
			ViewPropertyAnimator.animate(floatButton).setDuration(ANIMATION_TIME_ROTATE)
					.setInterpolator(new OvershootInterpolator(1)).rotation(90)
					.setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							isShowingMenu = true;
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
		}
	};

	private CaldaZaFloatGestureView.EventListener mButtonEventListener = new CaldaZaFloatGestureView.EventListener() {
		@Override
		public void onClick(MotionEvent event) {
			if (isShowingMenu) {
				hideMenu();
			} else {
				showMenu();
			}
		}

		@Override
		public void onTouchDown(MotionEvent event) {
			// A drag starts as outside, so the first move into the bottom area shows the panel;
			// fadeIn also empties the Handler queue, so no dock or dim fires mid-drag.
			isOutsideBottomArea = true;
			fadeIn(false);
		}

		@Override
		public void onTouchMove(MotionEvent event) {
			// Any movement closes the menu before the button is repositioned.
			hideMenu();
			if (isInBottomArea(event.getRawX(), event.getRawY())) {
				if (isOutsideBottomArea) {
					showLayoutBottom();
				}
				isOutsideBottomArea = false;
			} else {
				if (!isOutsideBottomArea) {
					hideLayoutBottom();
				}
				isOutsideBottomArea = true;
			}

			// Highlights the dismiss target in red while the finger is over it and restores white
			// otherwise.
			if (isInDismissArea(event.getRawX(), event.getRawY())) {
				txtDismiss.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.float_hide_active, 0, 0);
				txtDismiss.setTextColor(Color.rgb(194, 39, 45));
			} else {
				txtDismiss.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.float_hide_normal, 0, 0);
				txtDismiss.setTextColor(Color.WHITE);
			}
		}

		@Override
		public void onTouchUp(MotionEvent event) {
			idleHandler.removeCallbacksAndMessages(null);
			idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
			hideLayoutBottom();
			floatArea.moveToEdge(true);

			// The event may be null, in which case the release only restarts the timer and
			// re-docks.
			if (event != null
					&& isInDismissArea(event.getRawX(), event.getRawY())) {
				// Defaults to true, so the confirm dialog appears until the user opts out.
				isShowDialogAgain = SharedPreferenceUtils.getBooleanValue(
					activity, "shared_pref_float_button_show_dialog",
					true);
				if (isShowDialogAgain) {
					showConfirmDialog();
				}
				// The button is hidden whether or not the dialog shows; the dialog only decides
				// what gets saved to preferences.
				layoutFloat.setVisibility(View.GONE);
				floatArea.hide();
				hideMenu();
				// Stores a position at the left edge near the bottom: with a 120 px button,
				// screenHeight 1920 and offset 0 this saves x=60, y=1800.
				SharedPreferenceUtils
						.saveIntValue(
								activity,
								"shared_pref_float_button_x",
								floatArea.getSizeInPixels() / 2);
				SharedPreferenceUtils.saveIntValue(activity,
						"shared_pref_float_button_y", screenHeight - relativePositionOnScreen
								- floatArea.getSizeInPixels());
			}
		}

		@Override
		public void onMove(int x, int y) {
			// Clamps to the visible area: with width 1080 and size 120, x=1050 becomes 960 and
			// x=-30 becomes 0; y also subtracts the window's top offset.
			int width = floatArea.getSizeInPixels();
			int height = floatArea.getSizeInPixels();
			int newX = Math
					.max(0, Math.min(screenWidth - width, x));
			int newY = Math.max(0, Math.min(screenHeight - relativePositionOnScreen
					- height, y));
			layoutFloat.setX(newX);
			layoutFloat.setY(newY);
		}
	};

	// Screen metrics are read before attachView and initView because initView uses them to place
	// the button and the bottom panel.
	public CaldaZaOverlayView(Activity activity) {
		this.activity = activity;
		floatMenu = new CaldaZaFloatMenuView(this.activity);
		floatArea = new CaldaZaFloatGestureView(this.activity);

		density = DeviceUtils.getDensity(activity);
		screenWidth = DeviceUtils.getScreenWidthInPixels(activity);
		screenHeight = DeviceUtils.getScreenHeightInPixels(activity);
		statusBarHeight = DeviceUtils.getStatusBarHeightInPixels(this.activity);
		attachView();
		initView();
		hide();
	}
 public void attachView() {
    // Inflating with a null parent drops the XML root's layout params; the window params below
    // supply the size instead.
    rootView = LayoutInflater.from(activity).inflate(R.layout.float_overlay_view, null);
    WindowManager manager = (WindowManager) activity.getApplicationContext().getSystemService(
    		Context.WINDOW_SERVICE);
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
    params.gravity = Gravity.TOP | Gravity.LEFT;
    // This replaces the flags passed to the constructor; with FLAG_NOT_TOUCHABLE the full-screen
    // root lets every touch through, so dragging depends on the separate gesture view.
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    manager.addView(rootView, params);
    
    // A one-shot listener that removes itself on its first call; removeOnGlobalLayoutListener
    // exists only from API 16, so older devices use the deprecated name.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @SuppressLint("NewApi")
          @Override
          public void onGlobalLayout() {
        	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
            } else {
                rootView.getViewTreeObserver()
            	.removeGlobalOnLayoutListener(this);
            }
            // location[1] is the root's top offset on screen, used throughout to turn raw screen Y
            // values into overlay coordinates.
            int[] location = new int[2];
            rootView.getLocationOnScreen(location);

            relativePositionOnScreen = location[1];
          }
        });
  }
 // Any exception, such as removing a view that is not attached or a second call after rootView is
 // nulled, is printed and swallowed.
 public void dismiss() {
    try {
    	rootView.setVisibility(View.GONE);
      WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
      windowManager.removeView(rootView);
      if (floatMenu != null) {
    	  floatMenu.dismiss();
    	}
      if (floatArea != null) {
    	  floatArea.dismiss();
      }
      rootView = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
	public void fadeIn(boolean animation) {
		// Clearing the queue cancels pending dock and dim, so a caller that wants idle docking
		// again has to repost mIdleRunnable, as show does.
		idleHandler.removeCallbacksAndMessages(null);
		if (animation) {
			ViewPropertyAnimator.animate(layoutFloat).setDuration(ANIMATION_TIME_FADE_IN)
					.setInterpolator(new OvershootInterpolator(1)).alpha(1f);

		} else {
			layoutFloat.setAlpha(1f);
		}
	}
	// Docks the button half off-screen on the nearer edge and moves the notification badge to the visible side
	public void dock(boolean animation) {
	    // Half the button sits off-screen: with width 1080 and a 120 px button, x becomes -60 on
	    // the left or 1020 on the right.
	    int margin = floatArea.getSizeInPixels() / 2;
	    int x = this.screenWidth - margin;
	    
	  // A button whose x is at or below half the screen width docks left, and the badge moves to
	  // the layout's right side so it stays visible.
	  if (this.layoutFloat.getX() <= this.screenWidth / 2)
	  {
	    x = -margin;
	    RelativeLayout.LayoutParams layoutParams = 
				(RelativeLayout.LayoutParams) floatButtonNtf.getLayoutParams();
	    // A rule value of 0 removes the rule, so only one alignment is active at a time.
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
	    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	    floatButtonNtf.setLayoutParams(layoutParams);
	  }
	  else {
		  RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatButtonNtf.getLayoutParams();
    	  layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    	  layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    	  floatButtonNtf.setLayoutParams(layoutParams);
	  }
	  
	  if (animation) {
	  	ViewPropertyAnimator.animate(layoutFloat).setDuration(ANIMATION_TIME_FADE_OUT).setInterpolator(new OvershootInterpolator(1)).x(x);
	  } else {
	  	layoutFloat.setX(x);
	  }
	  // Posted when the slide starts, so dimming begins 2 s later, well after the 400 ms slide.
	  idleHandler.postDelayed(mDimRunnable, DIM_DELAY);
	}
	public void dim(boolean animation) {
	    if (animation) {
	    	ViewPropertyAnimator.animate(layoutFloat).setDuration(ANIMATION_TIME_FADE_OUT).setInterpolator(new OvershootInterpolator(1)).alpha(0.5f);
	    } else {
	    	layoutFloat.setAlpha(0.5f);
	    }
	  }
	// Coordinates come from the gesture view, not from layoutFloat, which may sit half off-screen
	// after docking.
	public int getFloatButtonX() {
		return floatArea.getX();
	}
	public int getFloatButtonY() {
		return floatArea.getY();
	}

	public void hide() {
		hideMenu();
		layoutFloat.setVisibility(View.GONE);
		layoutBottom.setVisibility(View.GONE);
		floatArea.hide();
	}

	DialogFragment dialog = null;

	public void hideConfirmDialog() {
		// The isAdded check skips a dialog that was never attached; the reference is cleared only
		// after a real dismiss.
		if (dialog != null && dialog.isAdded()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public void hideMenu() {
		if (floatMenu != null) {
			floatMenu.hide();
		}
	}

	public void initView() {
		layoutBottom = rootView.findViewById(R.id.layout_bottom);
		layoutFloat = rootView.findViewById(R.id.layout_float);
		txtDismiss = (TextView) rootView.findViewById(R.id.txt_dismiss);

		floatButton = (ImageView) rootView.findViewById(R.id.img_float);
		floatButtonNtf = (ImageView) rootView.findViewById(R.id.img_float_ntf);
		int resId = LocaleUtils.getImageResource(activity, "img_float_button");

		floatButton.setImageResource(resId);

		floatMenu.setEventListener(mMenuEventListener);
		floatArea.setEventListener(mButtonEventListener);

		floatArea.moveTo(screenWidth, screenHeight / 2);
		txtDismiss.setText(LocaleUtils.getString(activity, "str_dismiss"));
		// Places the bottom panel 125 dp above the overlay's bottom edge, using whatever offset
		// the static field holds before the first layout pass.
		layoutBottom.setY(screenHeight + statusBarHeight - relativePositionOnScreen - 125 * density);
	}
	private boolean isInBottomArea(float rawX, float rawY) {
		// The lowest 150 dp of the screen, or the dismiss zone: at density 2 and height 1920, any
		// rawY of 1620 or more counts.
		return (rawY >= (int) (screenHeight - 150 * density) || isInDismissArea(rawX, rawY));
	}
	private boolean isInDismissArea(float rawX, float rawY) {
	    // The zone is a circle 100 dp above the bottom plus the strip below its centre; at
	    // 1080x1920 and density 2 the centre is (540,1720) and the radius is min(240,216)=216, so
	    // (600,1900) matches through the strip.
	    int centerX = this.screenWidth / 2;
	    int centerY = (int)(this.screenHeight - 100.0F * this.density);
	    double distance = Math.sqrt(Math.pow(rawX - centerX, 2.0D) + Math.pow(rawY - centerY, 2.0D));
	    double radius = Math.min(120.0F * this.density, this.screenWidth / 5);
	    if ((distance <= radius) || ((rawY >= centerY) && (rawX >= centerX - radius) && (rawX <= centerX + radius))) {
	      return true;
	    }
	    return false;
	  }
	// Static, so every instance shares it; it is written by each instance's layout listener.
	static int relativePositionOnScreen;
	
	public boolean isShowing() {
		return layoutFloat.getVisibility() == View.VISIBLE;
	}
	public boolean isShowingConfirmDialog() {
		// Uses isVisible rather than isAdded, so a dialog that is added but not yet shown reports
		// false.
		return dialog != null && dialog.isVisible();
	}

	private void hideLayoutBottom() {
		// Slides the panel just past the bottom edge and leaves it VISIBLE; only hide and show set
		// it to GONE.
		ViewPropertyAnimator.animate(layoutBottom).setDuration(200).y(
				screenHeight + statusBarHeight - relativePositionOnScreen);
	}

	private void showLayoutBottom() {
		layoutBottom.setVisibility(View.VISIBLE);
		ViewPropertyAnimator.animate(layoutBottom).setDuration(200).y(
				screenHeight + statusBarHeight - relativePositionOnScreen - 125 * density);
	}
	public void show() {
		show(floatArea.getX(), floatArea.getY());
	}
	public void show(int x, int y) {
		// The badge follows Utils.hasNtf each time the button is shown.
		if (Utils.hasNtf(activity)) {
			floatButtonNtf.setVisibility(View.VISIBLE);
		} else {
			floatButtonNtf.setVisibility(View.GONE);
		}
		layoutFloat.setVisibility(View.VISIBLE);
		layoutBottom.setVisibility(View.GONE);

		// The gesture view is shown before being moved, then the idle timer is restarted from
		// zero.
		floatArea.show();
		floatArea.moveTo(x, y);

		hideConfirmDialog();
		fadeIn(false);
		idleHandler.removeCallbacksAndMessages(null);
		idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
	}
	public void showConfirmDialog() {
		try {
			// Cancel hides the button without saving; confirm also saves isShowDialogAgain, which
			// is false if the checkbox was ticked.
			dialog = new CaldaZaFloatConfirmDialog(activity,
					new CaldaZaFloatConfirmDialog.EventListener() {
						@Override
						public void onCancelClick(View v) {
							layoutFloat.setVisibility(View.GONE);
							floatArea.hide();
							hideMenu();
							hideConfirmDialog();
						}

						@Override
						public void onConfirmClick(View v) {
							SharedPreferenceUtils
									.saveBooleanValue(
											activity,
											"shared_pref_float_button_show_dialog",
											isShowDialogAgain);
							layoutFloat.setVisibility(View.GONE);
							floatArea.hide();
							hideMenu();
							hideConfirmDialog();
						}

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// A ticked box means "don't show again", hence the negation.
							isShowDialogAgain = !isChecked;
						}
					});
			dialog.show(activity.getFragmentManager(), "tag_fragment_confirm");
		} catch (Exception e) {
			// On any failure to show, the dialog reference is dropped if it was added.
			hideConfirmDialog();
		}
	}
	public void showMenu() {
	    fadeIn(true);
	    // Converts the gesture view's screen Y into overlay coordinates and caps it at the overlay
	    // height.
	    int top = this.floatArea.getY() - relativePositionOnScreen;
	    int buttonSize = this.floatArea.getSizeInPixels();
	    top = Math.min(this.screenHeight - relativePositionOnScreen, top);
	    if (this.floatMenu == null) {
	    	this.floatMenu = new CaldaZaFloatMenuView(this.activity);
	    }
	    // A button on the right half opens the menu mirrored so that it extends toward the screen
	    // centre.
	    if (this.floatArea.getX() > this.screenWidth / 2) {
	    	this.floatMenu.showInReverse(buttonSize, top, true);
	    } else {
	    	this.floatMenu.show(buttonSize, top, true);
	    }
  }
	public void updateMenu() {
		if (floatMenu != null) {
			floatMenu.updateMenu();
		}
	}
 // Shows the button at its current position, restarting the idle timer, then plays the shake
 // animation on the button image.
 public void viberate(){
    show();
    Animation shake = AnimationUtils.loadAnimation(this.activity, R.anim.viberate);
    this.floatButton.startAnimation(shake);
  }
}
