/*
 * Callback with two outcomes: an exception on failure, or the order's fields, all passed as
 * strings, on success.
 */
package com.caldaza.listeners;

/**
 * Told by CaldaZaSDK how a payment ended.
 */
public interface OnPayListener {
	void onPayFailed(Exception e);

	void onPaySuccessful(String data_user_id, String data_order_id,
			String data_order_product, String data_order_info,
			String data_order_time, String data_platform_price,
			String data_game_price, String data_state,
			String data_game_role_id, String data_game_area_id,
			String data_is_sandbox);
}
