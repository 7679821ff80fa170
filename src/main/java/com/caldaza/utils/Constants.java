/*
 * Fixed endpoint addresses, each built by joining HOST with a path, so changing HOST moves every
 * endpoint at once. The private constructor keeps the class from being instantiated.
 */
package com.caldaza.utils;

/**
 * Addresses of the CaldaZa server, on the host whose cookie domain PersistentConfig names.
 */
public final class Constants {
	/**
	 * Scheme and host with no trailing slash; every path below supplies its own leading slash.
	 */
	private static final String HOST = "https://sdk.gameportal.example";
	public static final String URL_USER = HOST + "/user";
	public static final String URL_PAYMENT = HOST + "/payment";
	public static final String URL_SAVE_CHARACTER = HOST + "/api/save_character";
	public static final String URL_RECEIVE_MAC_ADDRESS = HOST + "/api/receive_mac_address";
	public static final String URL_RECEIVE_ACCESS_TOKEN = HOST + "/api/receive_access_token";
	public static final String URL_UPDATE_FROM_FACEBOOK = HOST + "/api/update_from_facebook";
	public static final String URL_LOGIN_GOOGLE_PLAY = HOST + "/api/login_google_play";
	public static final String URL_LOGIN_GOOGLE_ACCOUNT = HOST + "/api/login_google_account";
	public static final String URL_RECEIVE_IAB_RECEIPT = HOST + "/api/receive_iab_receipt";
	public static final String URL_RECEIVE_PAYPAL_RECEIPT = HOST + "/api/receive_paypal_receipt";
	/**
	 * The two v2 endpoints sit under /api/v2, the others directly under /api.
	 */
	public static final String URL_INFO_AFTER_V2 = HOST + "/api/v2/info_after";
	public static final String URL_GET_GAME_V2 = HOST + "/api/v2/get_game";

	private Constants() {
	}
}
