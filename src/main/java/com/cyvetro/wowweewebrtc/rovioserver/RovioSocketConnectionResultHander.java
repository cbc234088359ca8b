/*
 * Declares the callbacks through which the socket manager reports connection results, server
 * events and contact data to the app.
 */
package com.cyvetro.wowweewebrtc.rovioserver;

import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;

import java.util.List;

import org.json.JSONArray;

public interface RovioSocketConnectionResultHander {
	
	/**
	 * A true `isError` means the connect attempt failed, and `message` then holds the exception
	 * text.
	 */
	public void socketDidConnected(boolean isError, String message);
	
	public void socketContactList(List<RovioUser> userList);
	
	public void socketBlocklistAdd(JSONArray jsonArr);
	
	public void socketBlocklistDelete(JSONArray jsonArr);
	
	public void socketContactAdd(JSONArray jsonArr);
	
	public void socketContactDelete(JSONArray jsonArr);
	
	public void socketLogout(JSONArray jsonArr);
	
	public void socketSearchUser(JSONArray jsonArr);
	
	public void socketDidReceivedError(String message);
	
	public void socketPresenceEvent(JSONArray jsonArr);
	
	public void socketUpdatePwd(boolean success);

}
