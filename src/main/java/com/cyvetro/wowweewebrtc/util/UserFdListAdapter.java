/*
 * Backs a friend list view with RovioUser rows. setUserList stores the list and sizes a parallel
 * array of row views. getView inflates a row for each position, labels it with nickname and
 * presence, and wires the delete and call buttons back to the hosting activity. It then records
 * the row so getItem can return it. The context passed in must be a UserContactListActivity,
 * because both button handlers cast it to that type.
 */
package com.cyvetro.wowweewebrtc.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.UserContactListActivity;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;

import java.util.List;

public class UserFdListAdapter extends BaseAdapter {
	List<RovioUser> userList;
	Context context ;
	/**
	 * Holds the last row built for each position, or null for positions that have not yet been
	 * rendered.
	 */
	View[] itemViews;
	
	public UserFdListAdapter(Context context) {
		this.context = context;
	}

	public List<RovioUser> getUserList() {
		return userList;
	}

	public void setUserList(List<RovioUser> userList) {
		this.userList = userList;	
		// Replacing the list discards all cached rows, and the new array starts with one null slot
		// per user.
		this.itemViews = null;
		itemViews = new View[userList.size()];
	}

	public int getCount() {
		int i = 0;
		if(this.userList != null)
			i = userList.size();
		return i;
	}

	
	public Object getItem(int position) {
		// Returns the rendered row View, not the RovioUser, or null if getView has not yet built
		// that position.
		return itemViews[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) { 
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is never reused.
		View item = inflater.inflate(R.layout.friend_list_row, null);
		if(this.userList!=null && this.userList.size()>position){
			if(this.userList.get(position)!=null){
				final int pos = position;
				TextView txt= (TextView)item.findViewById(R.id.fd_list_title);
				// A user with nickname Ann and presence online is shown as Ann(online).
				txt.setText(this.userList.get(position).getNickname()+"("+this.userList.get(position).getPresence()+")");				
		        Button delBtn = (Button)item.findViewById(R.id.fd_list_delete_btn);
		        delBtn.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View arg0) {
			        	UserContactListActivity mainAct = (UserContactListActivity)context;
			        	// The user is looked up by index at click time, so it comes from whichever
			        	// list is current at that moment.
			        	mainAct.deleteFriend(UserFdListAdapter.this.userList.get(pos));			        	
		            }
		        });
		        Button callBtn = (Button)item.findViewById(R.id.fd_list_call_btn);
		        callBtn.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View arg0) {
		            	UserContactListActivity mainAct = (UserContactListActivity)context;
			        	mainAct.callFriend(UserFdListAdapter.this.userList.get(pos));	
		            }
		        });
				this.itemViews[position] = item;
			}
		}		
		return item;
	}
	

}
