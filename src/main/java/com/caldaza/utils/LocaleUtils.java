/*
 * Looks up UI strings and drawable resource ids by key for the language that Utils.getLang
 * reports, handling the codes "vie" and "eng" without regard to case. Each public lookup first
 * calls initDictionary, which fills that language's two static maps only on first use. Tables for
 * a language that is never requested are never built.
 */
package com.caldaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caldaza.R;

import java.util.HashMap;

public class LocaleUtils {
	/**
	 * Filled lazily by initDictionary and kept for the life of the process; null until the
	 * matching language is first requested.
	 */
	private static HashMap<String, String> strings_vi;
	private static HashMap<String, String> strings_en;
	
	private static HashMap<String, Integer> images_vi;
	private static HashMap<String, Integer> images_en;
		
	/**
	 * Resolves the id through getImageResource, so the same language and key rules apply.
	 */
	public static Drawable getDrawable(Context c, String key) {
		return c.getResources().getDrawable(getImageResource(c, key));
	}
	
	/**
	 * Callers must pass a key present in the active map, since the Integer from get is unboxed to
	 * int. Any language other than the two codes yields 0.
	 */
	public static int getImageResource(Context c, String key) {
		String lang = Utils.getLang(c);
		initDictionary(lang);		
		if ("vie".equalsIgnoreCase(lang)) 
			return images_vi.get(key);
		else if ("eng".equalsIgnoreCase(lang)) 
			return images_en.get(key);
		return 0;
	}
	
	/**
	 * Returns null for a key absent from the active map, and the empty string when the language is
	 * neither code.
	 */
	public static String getString(Context c, String key) {
		String lang = Utils.getLang(c);
		initDictionary(lang);		
		if ("vie".equalsIgnoreCase(lang)) 
			return strings_vi.get(key);
		else if ("eng".equalsIgnoreCase(lang)) 
			return strings_en.get(key);
		return "";
	}
	
	/**
	 * The null checks let later calls skip rebuilding. Switching languages builds the other table
	 * once and keeps both in memory.
	 */
	private static void initDictionary(String lang) {
		if ("vie".equalsIgnoreCase(lang)) {
			if (strings_vi == null) {
				strings_vi = new HashMap<String, String>();
				strings_vi.put("str_hello", "Xin chào");
				strings_vi.put("str_reload", "Tải lại");
				strings_vi.put("str_connection_lost", "Oops! Mất kết nối");
				strings_vi.put("str_error_occurs", "Có lỗi xảy ra");
				strings_vi.put("str_error_connection", "Lỗi kết nối");
				strings_vi.put("str_error_connection_details", "Không thể kết nối đến máy chủ");
				strings_vi.put("str_you_have", "Bạn có");
				strings_vi.put("str_dialog_tips_title", "Hãy theo hướng dẫn dưới đây để hiện nút");
				strings_vi.put("str_dont_ask_again", "Không nhắc lại");
				strings_vi.put("str_dismiss", "Ẩn");
			}
			
			if (images_vi == null) {
				images_vi = new HashMap<String, Integer>();
				images_vi.put("img_float_button", R.drawable.float_button_vn);
				images_vi.put("img_logo_sm", R.drawable.logo_sm_vn);
				images_vi.put("img_bar_header", R.drawable.bar_header_vn);
				images_vi.put("img_dialog_tips", R.drawable.float_hide_tips_animation_vn);
			}
		} else if ("eng".equalsIgnoreCase(lang)) {
			if (strings_en == null) {
				strings_en = new HashMap<String, String>();
				strings_en.put("str_hello", "Hello");
				strings_en.put("str_reload", "Reload");
				strings_en.put("str_connection_lost", "Oops! Connection lost");
				strings_en.put("str_error_occurs", "Oops! Something went wrong");
				strings_en.put("str_error_connection", "Connection error");
				strings_en.put("str_error_connection_details", "Unable to connect to server");
				strings_en.put("str_you_have", "You have");
				strings_en.put("str_dialog_tips_title", "You can bring up the button to the screen as below");
				strings_en.put("str_dont_ask_again", "Don't ask again");
				strings_en.put("str_dismiss", "Dismiss");
			}
			
			if (images_en == null) {
				images_en = new HashMap<String, Integer>();
				images_en.put("img_float_button", R.drawable.float_button);
				images_en.put("img_logo_sm", R.drawable.logo_sm);
				images_en.put("img_bar_header", R.drawable.bar_header);
				images_en.put("img_dialog_tips", R.drawable.float_hide_tips_animation);
			}
		}		
	}
}
