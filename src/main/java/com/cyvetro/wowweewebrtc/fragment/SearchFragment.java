/*
 * Shows a search box; a submitted query is sent over the socket as a user search, and the matches
 * fill the inherited contact grid in add mode. Results arrive through the socket callbacks this
 * fragment overrides. socketSearchUser converts the JSON and redraws the grid on the UI thread,
 * while socketContactList empties the back stack and shows a plain contact list. Most other
 * callbacks only log.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.SearchView;

import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.ui.UserContactViewContainer;
import com.cyvetro.wowweewebrtc.util.FragmentHelper;
import com.cyvetro.wowweewebrtc.util.RovioUserUtil;

import java.util.List;

import org.json.JSONArray;

public class SearchFragment extends UserContactListFragment {
    private SearchView searchContactView;

    public SearchFragment() {
        super(R.layout.fragment_search);
    }

    @Override
    public void _onCreateView(View view) {
        ((CoreActivity)context).setupTitleAndBackground(CoreActivity.TITLE_MODE.ADD_FRIEND);

        userContactMode = UserContactViewContainer.MODE.ADD;
        userContactListView = (GridLayout)view.findViewById(R.id.layout_user_contact_list);

        //calculate gridWidth
        Point size = new Point();
        ((Activity)this.context).getWindowManager().getDefaultDisplay().getRealSize(size);
        // Each grid cell gets an equal share of the full screen width; for example, 1080 pixels
        // over 3 columns gives 360.
        gridWidth = size.x/userContactListView.getColumnCount();

        // Routes socket results to this fragment's callbacks.
        RovioSocketConnectionManager.getInstance(this).setResultHandler(this);

        searchContactView = (SearchView) view.findViewById(R.id.search_contact);
        // Expanded, so the text field shows at once instead of the search icon.
        searchContactView.setIconified(false);

        // The SearchView's inner text field is looked up by its resource name.
        EditText searchText = (EditText)searchContactView.findViewById(searchContactView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
      //set search text field to white background
        searchText.setBackgroundColor(Color.WHITE);

		searchContactView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
		        // The query is sent under the "username" key. Clearing the grid right away leaves
		        // it empty until socketSearchUser returns matches, and returning false leaves
		        // default handling to the SearchView.
		        RovioSocketConnectionManager.getInstance(SearchFragment.this).sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_SEARCH_USER, "username", query);
		        searchContactView.clearFocus();
		        clearUserContactList();
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        searchContactView.clearFocus();
    }
    
    @Override
    public void socketContactList(List<RovioUser> userList) {
    	Log.d("webrtc", "SearchFragment::socketContactList");
    	if(userList!=null){
            // A non-null list empties the back stack before the new contact list fragment is shown
            // in layout_login_content; a null list changes nothing.
            FragmentHelper.clearAllBackStackFragments(this.getFragmentManager());
            FragmentHelper.switchFragment(this.getFragmentManager(), new UserContactListFragment(userList), R.id.layout_login_content, true);
    	}
    }

    @Override
    public void socketContactDelete(JSONArray jsonArr) {
    	Log.d("webrtc", "SearchFragment::socketContactDelete: " + jsonArr.toString());
    }

    @Override
    public void socketContactAdd(JSONArray jsonArr) {
    	Log.d("webrtc", "SearchFragment::socketContactAdd: " + jsonArr.toString());
    }

    @Override
    public void socketLogout(JSONArray jsonArr) {
    	Log.d("webrtc", "SearchFragment::socketLogout: " + jsonArr.toString());
    }

    @Override
    public void socketSearchUser(final JSONArray jsonArr) {
    	Log.d("webrtc", "SearchFragment::socketSearchUser: " + jsonArr);
    	if(jsonArr!=null){
	    	((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	updateContactList(RovioUserUtil.convertListFromJson(jsonArr), ContactListAccessMode.ALL);
				}
			});
    	}
    }

    @Override
    public void socketBlocklistAdd(JSONArray jsonArr) {
    	Log.d("webrtc", "SearchFragment::socketBlocklistAdd: " + jsonArr.toString());
    }

    @Override
    public void socketBlocklistDelete(JSONArray jsonArr) {
    	Log.d("webrtc", "SearchFragment::socketBlocklistDelete: " + jsonArr.toString());
    }

    @Override
    public void socketPresenceEvent(JSONArray jsonArr) {
    	// Presence updates keep the inherited handling.
    	super.socketPresenceEvent(jsonArr);
    }

	@Override
	public void socketDidConnected(boolean isError, String message) {
		Log.d("webrtc", "SearchFragment::socketDidConnected");
	}
}
