/*
 * Builds one contact-list row from the list_row_user layout and binds a user to it. The factory
 * inflates the view, the private constructor looks up the child views and wires click handlers by
 * mode, and setRovioUser later fills the name, status icon and avatar. Handlers read the userData
 * field at click time, so a row can be bound to another user without rewiring it. In DELETE mode
 * the more button toggles between showing the separator line and the delete button, and in ADD
 * mode it adds the bound user as a friend.
 */
package com.cyvetro.wowweewebrtc.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvetro.util.ViewUtility;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;

public class UserContactViewContainer {

	private Context context;
	
	private final View rootView;
	
	private final AvatarMaskImageView  avatarImageView;
    private final ImageView statusImageView;
    private final TextView displayNameTextView;
    
    private final Button moreButton;
    
    private final View lineView;
    
    public final Button deleteButton;
    
    private RovioUser userData;
    
    private final MODE mode;

	/**
	 * Inflates the row layout through ViewUtility and passes it to the constructor; callers attach
	 * getRootView() to their list and call setRovioUser for each user.
	 */
	public static UserContactViewContainer createView(Context context, 
			MODE mode, final RovioUserActionListener actionListener) {
		return new UserContactViewContainer(mode, ViewUtility.createView(context, R.layout.list_row_user), 
				actionListener,
				context);
	}

	private UserContactViewContainer(MODE mode, View rootView, final RovioUserActionListener actionListener,
			Context context) {
		this.context = context;
		this.mode = mode;
		this.rootView = rootView;
        avatarImageView = (AvatarMaskImageView)rootView.findViewById(R.id.img_avatar);
        statusImageView = (ImageView)rootView.findViewById(R.id.img_status);
        displayNameTextView = (TextView)rootView.findViewById(R.id.txt_display_name);
        moreButton = (Button)rootView.findViewById(R.id.btn_more);
        lineView = rootView.findViewById(R.id.line);
        deleteButton = (Button)rootView.findViewById(R.id.btn_delete);
        // The delete button's layout height is set to 0 here, before either mode's setup runs.
        ViewGroup.LayoutParams param = deleteButton.getLayoutParams();
        param.height = 0;
        deleteButton.setLayoutParams(param);
        // A mode other than DELETE or ADD, including null, matches neither branch, so no click
        // listeners are attached at all.
        if(mode == MODE.DELETE){
	        
	        moreButton.setBackgroundResource(R.drawable.btn_down);
	        moreButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The button's selected state is the toggle. The first tap selects it, shows
					// the up arrow, hides the line and shows delete, and the next tap reverses
					// each step.
					boolean isSelected = !moreButton.isSelected();
					moreButton.setSelected(isSelected);
					if(isSelected){
						moreButton.setBackgroundResource(R.drawable.btn_up);
						// lineView is checked for null because findViewById returns null when the
						// layout has no view with that id.
						if(lineView != null)lineView.setVisibility(View.GONE);
						deleteButton.setVisibility(View.VISIBLE);
					}else{
						moreButton.setBackgroundResource(R.drawable.btn_down);
						if(lineView != null)lineView.setVisibility(View.VISIBLE);
						deleteButton.setVisibility(View.GONE);
					}
				}
	        	
	        });
	        deleteButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Taps before setRovioUser, or after it was given null, do nothing.
					if(actionListener != null && userData != null){
						actionListener.deleteFriend(userData);
					}
				}
	        	
	        });
	        rootView.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					if(actionListener != null && userData != null){
						// Passes false here and true in the ADD branch, so the listener can tell
						// which mode the tap came from.
						actionListener.callFriend(userData, false);
					}
				}
	        	
	        });
        }else if(mode == MODE.ADD){
        	// INVISIBLE hides the status icon but keeps its space in the layout, unlike GONE.
        	statusImageView.setVisibility(View.INVISIBLE);
	        moreButton.setBackgroundResource(R.drawable.btn_add);
	        View.OnClickListener addFriendOnClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(actionListener != null && userData != null){
						actionListener.addFriend(userData);
					}
				}
	        };
	        View.OnClickListener callFriendOnClickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(actionListener != null && userData != null){
						actionListener.callFriend(userData, true);
					}
				}
	        };
	        moreButton.setOnClickListener(addFriendOnClickListener);
	        rootView.setOnClickListener(callFriendOnClickListener);
        }
	}

	public View getRootView() {
		return rootView;
	}
	
	public interface RovioUserActionListener{

		void addFriend(RovioUser user);
		void deleteFriend(RovioUser user);
		void addBlacklist(RovioUser user);
		void deleteBlacklist(RovioUser user);
		void callFriend(RovioUser user, boolean isAddFriend);
		
	}
	
	/**
	 * Passing null clears the bound user, so taps are ignored, but the name, status icon and
	 * avatar still show the previous user. context must be a CoreActivity, because its display
	 * options are read for the image load. A user without an avatar URL keeps whatever image the
	 * view already had.
	 */
	public void setRovioUser(RovioUser userData){
		this.userData = userData;
		
		if (userData != null){
			displayNameTextView.setText(userData.getNickname());
			if (userData.isOnline()) {
				statusImageView.setImageResource(R.drawable.icons_status_online);
			} else {
				statusImageView.setImageResource(R.drawable.icons_status_offline);
			}
			String avatarReadUrl = userData.getAvatarReadUrl();
			if(avatarReadUrl != null){
				ImageLoader.getInstance().displayImage(avatarReadUrl, avatarImageView, ((CoreActivity)context).getDisplayOptions());
			}
        }
	}
	
	public enum MODE{
		ADD, DELETE
	}
}
