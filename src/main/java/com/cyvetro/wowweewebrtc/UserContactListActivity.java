/*
 * Contact-list screen shown after login. onCreate makes this activity the socket manager's result
 * handler, passes it to setChannelManager, gives the static channelManagerHandler the video
 * layout, and builds the IncallView. The list adapter is first filled from Utils.friendList, then
 * refreshed from server events. Contact-list, deletion and presence replies change the adapter
 * through runOnUiThread. Call callbacks show or hide the IncallView and pass it peer messages and
 * data-channel bytes. Each per-friend action sends a socket event whose argument is the friend's
 * username in a one-element JSON array.
 */
package com.cyvetro.wowweewebrtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvetro.util.JsonHelper;
import com.cyvetro.util.SimpleAudioPlayer;
import com.cyvetro.wowweewebrtc.channel.BaseChannelManager;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;
import com.cyvetro.wowweewebrtc.rovio.PivotControlUtil;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionResultHander;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.ui.IncallView;
import com.cyvetro.wowweewebrtc.util.PopupHandler;
import com.cyvetro.wowweewebrtc.util.UserFdListAdapter;
import com.cyvetro.wowweewebrtc.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserContactListActivity extends Activity implements Observer, AdapterView.OnItemClickListener,
																RovioSocketConnectionResultHander, BaseChannelManager.BaseChannelHandler, BlueToothDeviceHelper.BlueToothDeviceListener{

	UserFdListAdapter adapter;
	IncallView incallView;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_contact_list);
        adapter = new UserFdListAdapter(this);
        RovioSocketConnectionManager.getInstance(this).setResultHandler(this);
        RovioSocketConnectionManager.getInstance(this).setChannelManager(this, null);
        RelativeLayout videoView = (RelativeLayout) findViewById(R.id.video_view);
        RovioSocketConnectionManager.channelManagerHandler.setVideoView(videoView);
        // Has to run before any call or data-channel callback, because those dereference
        // incallView.
        initForVideoConf();
	}

	@Override
    protected void onResume() {
		super.onResume();
		//refresh adapter
		RovioSocketConnectionManager.getInstance(this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_CONTACT_LIST, null, null);
    	adapter.setUserList(Utils.friendList);
    	ListView list = (ListView)findViewById(R.id.user_contact_list);
    	// The adapter and click listener are attached again on every resume.
    	list.setAdapter(adapter);
    	list.setOnItemClickListener(this);
	}
	
	public void buttonHandler(View v)
	{
		switch(v.getId())
		{
	  		case R.id.logout_btn:
	  			JsonHelper.toJsonArr(Utils.user.getUsername());
	  			RovioSocketConnectionManager.getInstance(this).disconnect();
	  			this.finish();
	  			// This screen is finished before registration starts, so back does not return to
	  			// it.
	  			Intent regActivity = new Intent(this, UserRegisterActivity.class);
	  			this.startActivity(regActivity);
	  			break;
	  		default:
	  			break;
   		}
		// Every click, including logout, is also passed to incallView, so the in-call buttons
		// share this handler.
		incallView.buttonHandler(v);
		
	}
	

	@Override
	public void update(Observable observable, Object data) {
		
		
	}
	

	public void deleteFriend(RovioUser friend)
	{
		JSONArray deletArgs = JsonHelper.toJsonArr(friend.getUsername());
		RovioSocketConnectionManager.getInstance(this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_CONTACT_DELETE, deletArgs);
	}
	
	public void callFriend(RovioUser friend)
	{
		// An offline friend is not called; a toast with the friend's nickname is shown instead.
		if(friend.isOnline())
		{
			// ICE servers are fetched from RovioServerManager for each call.
			RovioSocketConnectionManager.channelManagerHandler.callTarget(friend.getUsername(),RovioServerManager.getInstance().getIceServerList());
		}
		else
		{
			//show popup message
			PopupHandler.getInstance().showToast(PopupHandler.TOAST_TYPE.USER_OFFLINE, this, friend.getNickname());
		}
		
	}
	
	public void addBlacklist(RovioUser friend)
	{
		JSONArray blockListArgs = JsonHelper.toJsonArr(friend.getUsername());
		RovioSocketConnectionManager.getInstance(this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_BLOCKLIST_ADD, blockListArgs);
	}
	
	public void deleteBlacklist(RovioUser friend)
	{
		JSONArray deletBlackArgs = JsonHelper.toJsonArr(friend.getUsername());
		RovioSocketConnectionManager.getInstance(this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_BLOCKLIST_DELETE, deletBlackArgs);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
	}

	@Override
	public void socketBlocklistAdd(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketBlocklistDelete(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketContactAdd(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketContactList(List<RovioUser> userList) {
		if(userList!=null)
		{
			final List<RovioUser> ulist = userList;
			// The list is handed to the adapter on the UI thread; ulist is a final copy of the
			// reference so the anonymous Runnable can capture it.
			this.runOnUiThread(new Runnable() {
				public void run() {
				adapter.setUserList(ulist);
				adapter.notifyDataSetChanged();
		    	} 
		    });
		}
	}

	@Override
	public void socketLogout(JSONArray jsonArr) {
		if(jsonArr!=null)
		{
			this.finish();
		}
		
	}

	@Override
	public void socketSearchUser(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketContactDelete(JSONArray jsonArr) {
		if(jsonArr!=null)
		{
			// Each top-level element that is a list is read as user maps with email, nickname,
			// username and text, where text becomes presence. Other elements are skipped, and a
			// missing key throws NullPointerException. For example, [[{...},{...}]] yields two
			// users, and the adapter is replaced with them.
			List<Object> args = JsonHelper.toList(jsonArr);
			List<RovioUser> userList = new ArrayList<RovioUser>();
			for(int i=0; i< args.size(); i++)
			{
				
				if(args.get(i) instanceof ArrayList<?>)
				{
					ArrayList<?> klist = (ArrayList<?>) args.get(i);
					for(int k=0; k<klist.size(); k++)
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) klist.get(k);
                		RovioUser user = new RovioUser();
                		user.setEmail(map.get("email").toString());
                		user.setNickname( map.get("nickname").toString());
                		user.setUsername( map.get("username").toString());
                		user.setPresence(map.get("text").toString());
                		userList.add(user);
					}
				}
			}
			
			final List<RovioUser> ulist = userList;
			this.runOnUiThread(new Runnable() {
				public void run() {
				adapter.setUserList(ulist);
				adapter.notifyDataSetChanged();
		    	} 
		    });
		}
	}

	@Override
	public void socketPresenceEvent(JSONArray jsonArr) {
		if(jsonArr!=null)
		{
			// Takes a list of user maps or a bare map at the top level; for example,
			// [{"username":"a","text":"online"}] updates friend "a".
			List<Object> args = JsonHelper.toList(jsonArr);
			List<RovioUser> userList = new ArrayList<RovioUser>();
			for(int i=0; i< args.size(); i++)
			{
				if(args.get(i) instanceof ArrayList<?>)
				{
					ArrayList<?> klist = (ArrayList<?>) args.get(i);
					for(int k=0; k<klist.size(); k++)
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) klist.get(k);
                		setPresence(map);
					}
				}
				else if(args.get(i) instanceof Map)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) args.get(i);
                	setPresence(map);
				}
			}
		
		}
	}
	
	/**
	 * Searches Utils.friendList in order for the username, updates the first match and refreshes
	 * the adapter; usernames not found are ignored.
	 */
	private void setPresence(Map<String, Object> map)
	{
		String presence = map.get("text").toString();
		String username = map.get("username").toString();
		//check to see if this user exists in friend list
		for(final RovioUser user : Utils.friendList)
		{
			if(user.getUsername().equals(username))
			{
				user.setPresence(presence);
				this.runOnUiThread(new Runnable() {
					public void run() {
					adapter.notifyDataSetChanged();
			    	} 
			    });
				break;
			}
		}
		
	}

	@Override
	public void socketDidConnected(boolean error, String errorMsg) {
		
		
	}
	

	@Override
	public void handleUnknownMessageType(final String type, final JSONObject msg) {
		// rovioType and screensize from the peer go to the in-call view, as CoreActivity does.
		this.runOnUiThread(new Runnable() {
			public void run() {
				incallView.handleUnkownMessage(type, msg);
			}
		});
	}

	@Override
	public void handleIncomingCall(final String from) {
		// The dialog is built on the UI thread. Answer uses the caller's name from this callback,
		// and Reject declines through the shared channel handler.
		this.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(UserContactListActivity.this)
				.setMessage("View call from")
		    	.setPositiveButton("Answer", new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int id) {
            		RovioSocketConnectionManager.channelManagerHandler.answerCall(from, RovioServerManager.getInstance().getIceServerList());
            	}
        	})
        	.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				RovioSocketConnectionManager.channelManagerHandler.rejectCall();
			}
		})
         .show();
		}});
	}

	@Override
	public void handleDataFromDataChannel(byte[] data) {
		//pass data to videoCall object
		if(this.incallView.isStarted())
		{
			this.incallView.handlePivotData(data);
		}
		
		
	}

	@Override
	public void startVideoCall() {
		// An answered outgoing call starts on the socket's thread, and setStarted touches views.
		this.runOnUiThread(new Runnable() {
			public void run() {
				incallView.setStarted(true);
				//set pivot button
				PivotControlUtil.getInstance().setPivotButton(incallView.getVideoView());
		   } 
		});
		
	}

	@Override
	public void endCall() {
		// The peer's bye arrives on the socket's thread; the in-call view is hidden.
		this.runOnUiThread(new Runnable() {
			public void run() {
				incallView.setStarted(false);
			}
		});
	}
	
	public void initForVideoConf()
	{
		//attach audio and set context
		this.incallView = new IncallView(this);
		// Both singletons keep this activity as their context.
		SimpleAudioPlayer.getInstance().setActivityContext(this);
		PivotControlUtil.getInstance().setContext(this);
	}
	
	@Override
	public void socketDidReceivedError(String errorMsg) {

	}

	@Override
	public void socketUpdatePwd(boolean isSuccess){

	}

	@Override
	public void deviceConnected() {
		//update bt button
		Button pivotButton = (Button)findViewById(R.id.test_pivot);
		// Needs BlueToothDeviceHelper to have a selected device; the pivot button then shows that
		// device's name.
		pivotButton.setText(BlueToothDeviceHelper.getInstance().getSelectedRovio().getName());
		
	}

}
