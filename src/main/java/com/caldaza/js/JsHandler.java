/*
 * Bridges a WebView's JavaScript to native code. Pages call mobAppSDKexecute with a command name
 * and a parameter string. The name is mapped to an enum constant and dispatched to the login,
 * dashboard or payment singleton, along with the activity and web fragment given at construction.
 */
package com.caldaza.js;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.caldaza.gui.CaldaZaWebFragment;

public class JsHandler {
	public JsHandler(Activity activity, CaldaZaWebFragment fragment) {
		this.activity = activity;
		this.webFragment = fragment;
	}
	private Activity activity;
	private CaldaZaWebFragment webFragment;
	/**
	 * WebView calls this on its own background thread rather than the UI thread, so every handler
	 * it dispatches to starts on that thread.
	 */
	@JavascriptInterface
	public void mobAppSDKexecute(String command, String params) {
		Log.i(TAG, "mobAppSDKexecute: command = " + command + "; params = " + params);
		switchCommandJS cmd;
		try {
			// valueOf needs an exact, case-sensitive match, so "mobPaymentStartPaypal" would not
			// match mobPaymentStartPayPal and the call would return early.
			cmd = switchCommandJS.valueOf(command);
		} catch (RuntimeException e) {
			// A null command or one that the enum lacks: ignored, as the default branch would.
			return;
		}
		// params is passed on as the raw string, and each receiving method parses it itself.
		switch(cmd) {
			case mobLoginSuccess:
				CmdLogin.getInstance().mobLoginSuccess(activity, webFragment, params);
				break;
			case mobLoginStartFb:
				CmdLogin.getInstance().mobLoginFacebook(activity, webFragment, params);
				break;
			case mobFacebookForUpdate:
				CmdLogin.getInstance().mobUpgradeFacebook(activity, webFragment, params);
				break;
			case mobLoginGuest:
				CmdLogin.getInstance().mobLoginGuest(activity, webFragment, params);
				break;
			case mobLoginGooglePlay:
				CmdLogin.getInstance().mobLoginGooglePlay(activity, webFragment, params);
				break;
			case mobLoginStartGg:
				CmdLogin.getInstance().mobLoginGoogleAccount(activity, webFragment, params);
				break;
			case mobOpenFanPage:
				CmdDashboard.getInstance().mobOpenFBFanpage(activity, params);
				break;
			case mobOpenGroup:
				CmdDashboard.getInstance().mobOpenFBGroup(activity, params);
				break;
			case mobOpenContact:
				CmdDashboard.getInstance().mobOpenContact(activity, params);
				break;
			case mobPaymentStartIAP:
				CmdPayment.getInstance().mobPaymentStartIAP(activity, params);
				break;
			case mobPaymentStartPayPal:
				// The JavaScript command uses a capital P, while the Java method is spelled
				// mobPaymentStartPaypal.
				CmdPayment.getInstance().mobPaymentStartPaypal(activity, params);
				break;
			case mobPaymentSuccess:
				// Calls the two-argument overload, so the SDK is closed after the broadcast.
				CmdPayment.getInstance().mobPaymentSuccess(activity, params);
				break;
			case mobOpenBrowser:
				CmdDashboard.getInstance().mobOpenBrowser(activity, params);
				break;
			case mobOpenModal:
				CmdDashboard.getInstance().mobOpenModal(activity, params);
				break;
			case mobSendEmail:
				CmdDashboard.getInstance().mobSendEmail(activity, params);
				break;
			case mobSendSMS:
				CmdDashboard.getInstance().mobSendSMS(activity,params);
				break;
			case mobAppInvite:
				CmdDashboard.getInstance().mobAppInvite(activity, params);
				break;
			case mobOpenOfferWall:
				CmdDashboard.getInstance().mobOpenOfferWall(activity, params);
				break;
			case mobMakePhoneCall:
				CmdDashboard.getInstance().mobMakePhoneCall(activity, params);
				break;
			default:
				break;
		}
	}
	/*
	 * Add exports function here: web <--> object
	 */
	private enum switchCommandJS {
		/**
		 * Constant names are the exact command strings accepted from JavaScript. A new command
		 * needs both a constant here and a case in the switch.
		 */
		mobLoginSuccess,
		mobLoginStartFb,
		mobFacebookForUpdate,
		mobLoginGuest,
		mobLoginGooglePlay,
		mobLoginStartGg,

		mobOpenFanPage,
		mobOpenGroup,
		mobOpenContact,

		mobPaymentStartIAP,
		mobPaymentStartPayPal,
		mobPaymentSuccess,

		mobOpenBrowser,
		mobOpenModal,
		mobSendEmail,
		mobSendSMS,
		mobAppInvite,
		mobOpenOfferWall,
		mobMakePhoneCall
	}

	private static String TAG = JsHandler.class.getSimpleName();
}
