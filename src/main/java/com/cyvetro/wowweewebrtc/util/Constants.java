/*
 * Text values for the online and offline presence states.
 */
package com.cyvetro.wowweewebrtc.util;

public class Constants {
	public static String PRESENCE_ONLINE = "online";
	public static String PRESENCE_OFFLINE = "offline";
}
