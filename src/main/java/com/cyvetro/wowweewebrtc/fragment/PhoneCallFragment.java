/*
 * Shows the ringing screen for an outgoing or incoming call, with the other user's name and a
 * pulsing avatar. The accept, reject and end buttons are wired to the socket channel handler.
 * checkAddUser decides what follows: if the other user is not in the friend list, the screen
 * becomes an add-contact prompt and isAdduser is set. The same accept and reject buttons then send
 * a contact-add event or just go back; otherwise the screen goes back. The pulse is an
 * ObjectAnimator on the AvatarThumbnailSize property, which it reaches by reflection through
 * setAvatarThumbnailSize.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvetro.util.DimmableButton;
import com.cyvetro.util.JsonHelper;
import com.cyvetro.util.SimpleAudioPlayer;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.ui.AvatarMaskImageView;
import com.cyvetro.wowweewebrtc.ui.OnMeasureAdapter;
import com.cyvetro.wowweewebrtc.util.Utils;

import org.json.JSONArray;

/**
 * ValidFragment is suppressed because the only constructor takes arguments.
 */
@SuppressLint("ValidFragment")
public class PhoneCallFragment extends BaseFragment {
	TextView title;
	TextView callEnd;
	TextView name;
	AvatarMaskImageView imageView;
	DimmableButton acceptButton, rejectButton, callEnButton;
	ObjectAnimator imageViewAnimator;

	/**
	 * False during the call. checkAddUser sets it once the other user turns out not to be a
	 * friend, and accept and reject switch to their add-contact branches.
	 */
	boolean isAdduser;
	RovioUser user;
	boolean isCaller;

	/**
	 * The avatar pulses between its measured width and 1.1 times that width; for example, 200 px
	 * grows to 220 px.
	 */
	private final float AVATAR_THUMBNAIL_SCALE_RATIO = 1.1f;
	/**
	 * Length in milliseconds of each grow or shrink pass.
	 */
	private final long AVATAR_THUMBNAIL_ANIME_DURATION = 500;

	/**
	 * @param user
	 * @param isCaller true if this side places the call, false for an incoming call
	 */
	public PhoneCallFragment(RovioUser user, boolean isCaller) {
		super(R.layout.fragment_phonecall);
		this.isCaller = isCaller;
		this.user = user;
	}

	@Override
	public void _onCreateView(View v) {
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		((Activity) context).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// getCurrentFocus can be null, so the keyboard is hidden only when some view holds focus.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (((Activity) context).getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		title = (TextView) v.findViewById(R.id.call_title);
		if (isCaller) {
			title.setText(R.string.calling);
		} else {
			title.setText(R.string.incoming_call);
		}
		callEnd = (TextView) v.findViewById(R.id.call_end);
		name = (TextView) v.findViewById(R.id.call_name);
		// Falls back to the username only when the nickname is null; an empty nickname is still
		// shown.
		name.setText(user.getNickname() == null ? user.getUsername() : user.getNickname());

		imageView = (AvatarMaskImageView) v.findViewById(R.id.call_img_avatar);
		String avatarReadUrl = user.getAvatarReadUrl();
		// A null or empty URL requests no image, leaving whatever the view already shows.
		if (avatarReadUrl != null && avatarReadUrl.length() > 0) {
			ImageLoader.getInstance().displayImage(avatarReadUrl, imageView,
					((CoreActivity) context).getDisplayOptions());
		}

		// The animator is built only after measuring, because its start and end sizes come from
		// the measured width.
		imageView.setOnMeasureListener(new OnMeasureAdapter.Listener() {
			@Override
			public void ready(int viewWidth, int viewHeight) {
				imageViewAnimator = ObjectAnimator.ofInt(PhoneCallFragment.this, "AvatarThumbnailSize", viewWidth,
						(int) (viewWidth * AVATAR_THUMBNAIL_SCALE_RATIO));
				imageViewAnimator.setDuration(AVATAR_THUMBNAIL_ANIME_DURATION);
				// The interpolator pulls the size briefly below the start value and past the end
				// value before settling.
				imageViewAnimator.setInterpolator(new AnticipateOvershootInterpolator(1f, 1f));
				imageViewAnimator.setRepeatMode(ValueAnimator.REVERSE);
				// Runs until end() is called in onDestroyView or checkAddUser, reversing on each
				// cycle.
				imageViewAnimator.setRepeatCount(ValueAnimator.INFINITE);
				imageViewAnimator.start();
			}
		});

		acceptButton = (DimmableButton) v.findViewById(R.id.call_accept_btn);
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				acceptCall();
			}
		});

		rejectButton = (DimmableButton) v.findViewById(R.id.call_reject_btn);
		rejectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before checkAddUser sets isAdduser, this rejects the call. Afterwards it only
				// goes back, declining the add-contact offer.
				if (!isAdduser) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SimpleAudioPlayer.getInstance().playAudio(R.raw.button1);
							// ending the call reaches CoreActivity.endCall, which runs checkAddUser
							RovioSocketConnectionManager.channelManagerHandler.rejectCall();
						}
					});
				} else {
					((Activity) context).onBackPressed();
				}

			}
		});

		callEnButton = (DimmableButton) v.findViewById(R.id.call_end_btn);
		callEnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SimpleAudioPlayer.getInstance().playAudio(R.raw.button1);
				// Ending an outgoing call goes through the same rejectCall as declining an
				// incoming one.
				RovioSocketConnectionManager.channelManagerHandler.rejectCall();
			}
		});

		// For a caller the buttons are set only while isAdduser is false, which holds for a new
		// fragment. An incoming call shows accept and reject and hides end.
		if (isCaller) {
			if (!isAdduser) {
				callEnButton.setVisibility(View.VISIBLE);
				rejectButton.setVisibility(View.INVISIBLE);
				acceptButton.setVisibility(View.INVISIBLE);
			}
		} else {
			callEnButton.setVisibility(View.INVISIBLE);
			rejectButton.setVisibility(View.VISIBLE);
			acceptButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stays null if the avatar was never measured.
		if (imageViewAnimator != null) {
			imageViewAnimator.end();
		}
	}

	public void checkAddUser() {
		// Nothing happens before the friend list is loaded: the screen neither becomes a prompt
		// nor goes back.
		if (Utils.friendList == null) {
			return;
		}
		boolean isOnContactList = false;
		for (RovioUser u : Utils.friendList) {
			// Friends are matched by username with equals, so each entry's username must be
			// non-null.
			if (u.getUsername().equals(user.getUsername())) {
				isOnContactList = true;
				break;
			}
		}

		// Accept and reject come back as add-contact choices, the end button hides and the title
		// switches to the call-ended text.
		if (!isOnContactList) {
			acceptButton.setVisibility(View.VISIBLE);
			rejectButton.setVisibility(View.VISIBLE);
			callEnButton.setVisibility(View.INVISIBLE);
			title.setText(R.string.call_end);
			callEnd.setVisibility(View.VISIBLE);

			if (imageViewAnimator != null) {
				imageViewAnimator.end();
			}

			// The name and call-end text each move 200 px up over 500 ms, but only after the
			// avatar has shrunk to zero scale.
			final float MOVE_Y_IN_PIXEL = -200f;
			final long NAME_MOVING_TIME = 500;

			final ObjectAnimator nameAnim = ObjectAnimator.ofFloat(name, "translationY", 0, MOVE_Y_IN_PIXEL);
			nameAnim.setDuration(NAME_MOVING_TIME);
			nameAnim.setInterpolator(new LinearInterpolator());

			final ObjectAnimator callEndAnim = ObjectAnimator.ofFloat(callEnd, "translationY", 0, MOVE_Y_IN_PIXEL);
			callEndAnim.setDuration(NAME_MOVING_TIME);
			callEndAnim.setInterpolator(new LinearInterpolator());

			ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(imageView, "scaleX", 0);
			ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(imageView, "scaleY", 0);

			scaleDownX.setDuration(NAME_MOVING_TIME);
			scaleDownY.setDuration(NAME_MOVING_TIME);

			final AnimatorSet scaleDown = new AnimatorSet();
			scaleDown.play(scaleDownX).with(scaleDownY);
			scaleDown.start();
			scaleDown.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
					// do nothing
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
					// do nothing
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					// The avatar is hidden once shrunk, then both text moves start together.
					imageView.setVisibility(View.INVISIBLE);
					nameAnim.start();
					callEndAnim.start();
				}

				@Override
				public void onAnimationCancel(Animator arg0) {
					// do nothing
				}
			});

			// From here acceptCall and the reject button take their add-contact branches.
			isAdduser = true;
		} else {
			((Activity) context).onBackPressed();
		}
	}

	/**
	 * Keeps the avatar square by giving width and height the same size; for example, size 220 sets
	 * both to 220.
	 */
	public void setAvatarThumbnailSize(int size) {
		ViewGroup.LayoutParams l = imageView.getLayoutParams();
		l.width = size;
		l.height = size;
		imageView.setLayoutParams(l);
	}

	public boolean isAdduser() {
		return isAdduser;
	}

	public boolean isCaller() {
		return isCaller;
	}

	/**
	 * Before isAdduser is set, this answers the call with the caller's username and the server's
	 * ICE list. Afterwards it sends a contact-add event with the username and leaves the screen.
	 */
	public void acceptCall(){
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isAdduser) {
					RovioSocketConnectionManager.channelManagerHandler.answerCall(user.getUsername(),
							RovioServerManager.getInstance().getIceServerList());
				} else {
					// add friend
					JSONArray arr = JsonHelper.toJsonArr(user.getUsername());
					RovioSocketConnectionManager.getInstance((CoreActivity) context)
							.sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_CONTACT_ADD, arr);
					((Activity) context).onBackPressed();
				}
				// Stops the playing sound in both branches.
				SimpleAudioPlayer.getInstance().stopMusic(false);
			}
		});
	}
}
