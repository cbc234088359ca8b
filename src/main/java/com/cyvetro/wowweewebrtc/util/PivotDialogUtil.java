/*
 * Wraps the shared DialogUtil so screens show and dismiss loading and notification dialogs by
 * TYPE, and turns server error codes into string resources. Each TYPE's key names its dialog
 * inside DialogUtil, so a dialog is dismissed by passing the same type and context used to show
 * it. getErrorRes yields a string resource that callers can pass as the content of
 * showErrorDialog.
 */
package com.cyvetro.wowweewebrtc.util;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.cyvetro.util.DialogUtil;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.fragment.ForgotPasswordFragment;
import com.cyvetro.wowweewebrtc.fragment.LoginFragment;
import com.cyvetro.wowweewebrtc.fragment.RegisterFragment;

public class PivotDialogUtil {

	public static void showLoadingDialog(final TYPE type, final Context context){
		Log.d(PivotDialogUtil.class.toString(), "showLoadingDialog: key=" + type.key);
		// These two types show their own dialog; every other type shows the connecting one.
		if(type == TYPE.REGISTRATION){
			DialogUtil.getInstance().showLoadingDialog(type.key,
					R.string.reg_registering,
					context);
		}else if(type == TYPE.UPDATE_PWD){
			// UPDATE_PWD passes 0 in place of a message resource, and how that shows is left to
			// DialogUtil.
			DialogUtil.getInstance().showLoadingDialog(type.key,
					0,
					context);
		}else{
			DialogUtil.getInstance().showLoadingDialog(type.key,
					R.string.connecting,
					context);
		}
	}
	
	/**
	 * Dismisses by key only, so whichever loading message was shown under this type is closed.
	 */
	public static void dismissLoadingDialog(final TYPE type, final Context context){
		Log.d(PivotDialogUtil.class.toString(), "dismissLoadingDialog: key=" + type.key);
		
		DialogUtil.getInstance().dismissLoadingDialog(type.key, context);
	}
	
	public static void showErrorDialog(final TYPE type, final Context context,
			final int titleMessageRes, final int contentMessageRes){
		// The button array holds one close label. The listener dismisses only when the event
		// reports BUTTON_NEUTRAL, and it closes by the same type key the dialog was shown under.
		DialogUtil.getInstance().showNotificationDialog(type.key,								
								titleMessageRes,
								contentMessageRes,
			 					new int[]{
										R.string.btn_close
				  				},								
								context,
								new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(which == DialogInterface.BUTTON_NEUTRAL){
											DialogUtil.getInstance().dismissNotificationDialog(type.key, context);
										}
									}
				 					
				 				}
							);
	}
	
	/**
	 * Uses the same single close button as showErrorDialog, but closing also calls onBackPressed
	 * and leaves the current screen. context must be a CoreActivity, or the cast throws
	 * ClassCastException on that tap.
	 */
	public static void showUpdatePwdSuccessDialog(final TYPE type, final Context context,
			final int titleMessageRes, final int contentMessageRes){
		DialogUtil.getInstance().showNotificationDialog(type.key,								
								titleMessageRes,
								contentMessageRes,
			 					new int[]{
										R.string.btn_close
				  				},								
								context,
								new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(which == DialogInterface.BUTTON_NEUTRAL){
											DialogUtil.getInstance().dismissNotificationDialog(type.key, context);
											((CoreActivity)context).onBackPressed();
										}
									}
				 					
				 				}
							);
	}
	
	/**
	 * Matches the server's response text exactly and case-sensitively. "ErrorSavingImage" gives
	 * error_errorsavingimage, while "errorsavingimage", any unlisted text or null gives
	 * error_unkown. The checks run in order and the first match returns, so each code needs only
	 * one line.
	 */
	public static int getErrorRes(String responseMsg){
		if(responseMsg != null){
			if("AuthenticationFailed".equals(responseMsg)) return R.string.error_authenticationfailed;
			if("AuthenticationFailedDuplicateLogin".equals(responseMsg)) return R.string.error_authenticationfailedduplicatelogin;
			if("AccountIsDisabled".equals(responseMsg)) return R.string.error_accountisdisabled;
			if("AccountDoesNotExists".equals(responseMsg)) return R.string.error_accountdoesnotexists;
			if("AccountAlreadyExists".equals(responseMsg)) return R.string.error_accountalreadyexists;
			if("SendMessageToSelf".equals(responseMsg)) return R.string.error_sendmessagetoself;
			if("ErrorFindingUser".equals(responseMsg)) return R.string.error_errorfindinguser;
			if("ErrorGettingBlocklist".equals(responseMsg)) return R.string.error_errorgettingblocklist;
			if("TargetUserHasBlockedYou".equals(responseMsg)) return R.string.error_targetuserhasblockedyou;
			if("BlocklistAddFailedInvalidData".equals(responseMsg)) return R.string.error_blocklistaddfailedinvaliddata;
			if("ErrorBlocklistAdd".equals(responseMsg)) return R.string.error_errorblocklistadd;
			if("ErrorBlocklistFetch".equals(responseMsg)) return R.string.error_errorblocklistfetch;
			if("BlocklistDeleteFailedInvalidData".equals(responseMsg)) return R.string.error_blocklistdeletefailedinvaliddata;
			if("ErrorBlocklistDelete".equals(responseMsg)) return R.string.error_errorblocklistdelete;
			if("ContactsAddFailedInvalidData".equals(responseMsg)) return R.string.error_contactsaddfailedinvaliddata;
			if("ContactsAddSelf".equals(responseMsg)) return R.string.error_contactsaddself;
			if("ErrorContactsAdd".equals(responseMsg)) return R.string.error_errorcontactsadd;
			if("ErrorContactsFetch".equals(responseMsg)) return R.string.error_errorcontactsfetch;
			if("ContactsDeleteFailedInvalidData".equals(responseMsg)) return R.string.error_contactsdeletefailedinvaliddata;
			if("ErrorContactsDelete".equals(responseMsg)) return R.string.error_errorcontactsdelete;
			if("ErrorSearchUser".equals(responseMsg)) return R.string.error_errorsearchuser;
			if("ErrorSavingImage".equals(responseMsg)) return R.string.error_errorsavingimage;
			if("ErrorUpdateAvatar".equals(responseMsg)) return R.string.error_errorupdateavatar;
			if("UpdateProfileNicknameEmpty".equals(responseMsg)) return R.string.error_updateprofilenicknameempty;
			if("UpdateProfileUsernameEmpty".equals(responseMsg)) return R.string.error_updateprofileusernameempty;
			if("ErrorUpdateNickname".equals(responseMsg)) return R.string.error_errorupdatenickname;
			if("ErrorUpdateUsername".equals(responseMsg)) return R.string.error_errorupdateusername;
			if("ErrorUpdatePassword".equals(responseMsg)) return R.string.error_errorupdatepassword;
			if("ErrorResetPassword".equals(responseMsg)) return R.string.error_errorresetpassword;
			
		}
		return R.string.error_unkown;
	}
	
	public enum TYPE{
		/**
		 * Class.toString() yields "class " followed by the fully qualified name, so these three
		 * keys are distinct strings tied to each fragment class.
		 */
		LOGIN(LoginFragment.class.toString()),
		REGISTRATION(RegisterFragment.class.toString()),
		FORGOT_PW(ForgotPasswordFragment.class.toString()),
		ERROR("error"),
		UPDATE_PWD("update_pwd");
		/**
		 * This is the key under which DialogUtil tracks this type's dialogs; ERROR and UPDATE_PWD
		 * use fixed strings.
		 */
		public final String key;
		private TYPE(String key){
			this.key = key;
		}
	}
}
