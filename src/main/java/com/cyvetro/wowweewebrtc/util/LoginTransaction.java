/*
 * Keeps the current login's display name, email, password, connection token and avatar link in one
 * lazily created shared instance, and trims display text for showing.
 */
package com.cyvetro.wowweewebrtc.util;

public class LoginTransaction {

	private static LoginTransaction instance = null;
	private static final int MAX_DISPLAY_LENGTH = 20;

	public String display = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
	public String email = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
	public String password = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
	public String connectionToken;
	public String avatarThumbnailURL;
	public boolean isAutoLogin = true;
	
	
	public static LoginTransaction getInstance(){
		if(instance == null){
			instance = new LoginTransaction();
		}
		return instance;
	}
	
	/**
	 * A 25-character name returns its first 20 characters plus "..."; 20 or fewer pass unchanged,
	 * and null gives an empty string.
	 */
	public static String getCropText(String txt){
		if(txt != null){
			if(txt.length() > MAX_DISPLAY_LENGTH)
				txt = txt.substring(0, MAX_DISPLAY_LENGTH) + "...";
		}else{
			txt = "";
		}
		return txt;
	}
	
	
}
