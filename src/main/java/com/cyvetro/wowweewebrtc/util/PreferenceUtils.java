/*
 * Reads and writes string and boolean values in the private login_setting preference file, one key
 * per call. commit writes synchronously, and its success flag is discarded.
 */
package com.cyvetro.wowweewebrtc.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	public static final String IS_FIRST_TIME = "is-first-time";
	
	private static final String LOGIN_PREF = "login_setting";
	public static final String LOGIN_PREF_PWD = "login_pwd";
	public static final String LOGIN_PREF_EMAIL = "login_email";
	public static final String AUTO_LOGIN = "auto_login";
	
	public static final String APP_VERSION = "app_version";
		
	public static void setLoginPreference(Context context, String key, String msg) {
		SharedPreferences settings = context.getSharedPreferences(LOGIN_PREF, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, msg);
		editor.commit();
	}
	
	/**
	 * A null Boolean throws NullPointerException when it is unboxed for putBoolean.
	 */
	public static void setLoginPreference(Context context, String key, Boolean msg) {
		SharedPreferences settings = context.getSharedPreferences(LOGIN_PREF, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, msg);
		editor.commit();
	}
	
	/**
	 * Missing keys read as an empty string, and reading a key stored as a boolean through this
	 * method throws ClassCastException.
	 */
	public static String getLoginPreference(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(LOGIN_PREF, 
				Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}
	
	public static boolean getLoginPreferenceBool(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(LOGIN_PREF, 
				Context.MODE_PRIVATE);
		// Missing keys read as false.
		return settings.getBoolean(key, false);
	}
	
	
	
	
}
