/*
 * Title-less dialog showing a localized tip: an animated image, a text, a confirm button and a
 * checkbox, with every label and image looked up by key through LocaleUtils. Button clicks,
 * checkbox changes and cancellation go to an optional EventListener, and cancellation passes a
 * null view. show() adds the dialog through the stored activity's fragment manager, and
 * onCreateView replaces that activity with the attached one.
 */
package com.caldaza.gui.floatbutton;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.utils.LocaleUtils;

public class CaldaZaFloatConfirmDialog extends DialogFragment{
	/**
	 * Tag under which show() adds the dialog to the fragment manager.
	 */
	private static String TAG = CaldaZaOverlayView.class.getSimpleName();
	/**
	 * show() dereferences it, so a dialog built with the no-argument constructor has to be shown
	 * through the inherited show(FragmentManager, String).
	 */
	Activity activity;
	EventListener eventListener;
	
	/** For the system, which recreates the dialog with this constructor, for example after a rotation. */
	public CaldaZaFloatConfirmDialog() {
		// The listener stays null here, so a recreated dialog forwards none of its events.
		this(null, null);
	}

	public CaldaZaFloatConfirmDialog(Activity activity, EventListener listener) {
		this.activity = activity;
		eventListener = listener;
	    // Set in the constructor so it applies before the dialog is created; theme 0 selects the
	    // default theme for that style.
	    this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	/**
	 * Back press or touch outside reaches the listener as a cancel click with a null view.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (eventListener != null)
			eventListener.onCancelClick(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.float_dialog, container, false);
		activity = getActivity();
		
		TextView txtGuide = (TextView) view.findViewById(R.id.txt_guide);
		ImageView imgIcon = (ImageView) view.findViewById(R.id.img_guide);
		Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
		CheckBox cbxConfirm = (CheckBox) view.findViewById(R.id.cbx_show_tips_again);
		
		imgIcon.setImageResource(LocaleUtils.getImageResource(activity, "img_dialog_tips"));
		// The cast requires the looked-up image to be a frame animation, which start() then plays.
		AnimationDrawable ad = (AnimationDrawable) imgIcon.getDrawable();
		ad.start();
		txtGuide.setText(LocaleUtils.getString(activity, "str_dialog_tips_title"));
		cbxConfirm.setText(LocaleUtils.getString(activity, "str_dont_ask_again"));
		
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eventListener != null) {
					eventListener.onConfirmClick(v);
				}
			}
		});
		cbxConfirm.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (eventListener != null) {
					eventListener.onCheckedChanged(buttonView, isChecked);
				}
			}
		});
		return view;
	}
	
	/**
	 * Empty and without a super call, so nothing about the dialog is written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}
	
	public void show() {
		show(activity.getFragmentManager(), TAG);
	}
	
	public static interface EventListener {
		public void onCancelClick(View v);
		public void onConfirmClick(View v);
		public void onCheckedChanged(CompoundButton btn, boolean isChecked);
	}
}
