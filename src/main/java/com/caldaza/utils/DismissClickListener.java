/*
 * Closes whichever dialog reported the button click, whatever button was pressed.
 */
package com.caldaza.utils;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
