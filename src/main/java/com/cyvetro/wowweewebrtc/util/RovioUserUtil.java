/*
 * Turns a JSON array of user records into RovioUser objects. convertListFromJson walks the
 * elements from JsonHelper.toList, flattens nested lists of maps and takes single maps directly.
 * It hands each map to convertFromMap, which reads its string fields through getStringFromMap and
 * drops records that lack a username.
 */
package com.cyvetro.wowweewebrtc.util;

import com.cyvetro.util.JsonHelper;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class RovioUserUtil {

	public  static List<RovioUser> convertListFromJson(JSONArray objList){
		List<RovioUser> list = new ArrayList<RovioUser>();
		// Elements that are neither an ArrayList nor a Map are skipped without any error.
		for(Object o : JsonHelper.toList(objList)){
			if(o instanceof ArrayList){
				@SuppressWarnings("unchecked")
				ArrayList<Map<String, Object>> arry =  (ArrayList<Map<String, Object>>)o;
				for(Map<String, Object> user : arry){
					RovioUser rovioUser = convertFromMap(user);
					if(rovioUser!=null)
						list.add(rovioUser);
				}	
			}else if(o instanceof Map){
				RovioUser rovioUser = convertFromMap((Map<String, Object>) o);
				if(rovioUser!=null)
					list.add(rovioUser);
			}
		}
		return list;
	}
	
	private static RovioUser convertFromMap(Map<String, Object> map){
		String email = getStringFromMap(map, "email");
		String nickname = getStringFromMap(map, "nickname");
		String username = getStringFromMap(map, "username");
		// Presence is read from the "text" key, not from a key named presence.
		String presence = getStringFromMap(map, "text");
		String avatarReadUrl = getStringFromMap(map, "avatarReadUrl");
		RovioUser rovioUser = null;
		// A record with no username yields null, and convertListFromJson leaves it out of the
		// result.
		if(username != null){
			rovioUser = new RovioUser();
			rovioUser.setEmail(email);
			rovioUser.setNickname(nickname);
			rovioUser.setUsername(username);
			rovioUser.setPresence(presence);
			rovioUser.setAvatarReadUrl(avatarReadUrl);
		}
		return rovioUser;
	}
	
	private static String getStringFromMap(Map<String, Object> map,String key){
		String result = null;
		// An absent key gives null, and a present value is turned into a string, so a number 5
		// becomes "5".
		if(map.containsKey(key)){
			result = map.get(key).toString();
		}
		return result;
	}
}
