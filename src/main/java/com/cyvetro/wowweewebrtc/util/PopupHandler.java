/*
 * Shows short toasts for contact and Bluetooth pivot events, plus one shared progress dialog that
 * a single lazily created instance holds together with the context it was built for.
 */
package com.cyvetro.wowweewebrtc.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.cyvetro.wowweewebrtc.R;

/**
 * Lazy singleton. The progress dialog is built again when showProgress is called to show it with
 * another context than the last one.
 */
public class PopupHandler {

	public Context context;
	public static PopupHandler instance;
	ProgressDialog progress;
	public static enum POPUP_TYPE{
		CONNECTION_ERROR;
	}
	public static enum TOAST_TYPE{
		USER_OFFLINE,REMOVE_USER, BT_PIVOT_CONNECTED, BT_PIVOT_DISCONNECTED
	}
	
	public static PopupHandler getInstance(){
		if(instance == null)
			instance = new PopupHandler();
		return instance;
	}
	
	public void showPopup(POPUP_TYPE type){
		
	}
	
	public void showToast(TOAST_TYPE type, Activity context, String name){
		String msg = "";
		if(type == TOAST_TYPE.USER_OFFLINE){
			// The "%@" placeholder in the string resource is replaced with name, and a null name
			// here throws NullPointerException. The two Bluetooth types ignore name.
			msg = context.getResources().getString(R.string.fd_list_clik_offline_user).replace("%@", name);
		}else if(type == TOAST_TYPE.REMOVE_USER){
			msg = context.getResources().getString(R.string.fd_list_remove_contact).replace("%@", name);
		}else if(type == TOAST_TYPE.BT_PIVOT_CONNECTED){
			msg = context.getResources().getString(R.string.bt_pivot_connected);
		}else if(type == TOAST_TYPE.BT_PIVOT_DISCONNECTED){
			msg = context.getResources().getString(R.string.bt_pivot_disconnected);
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public void showProgress(Context context, boolean isShow){
		// A hide call rebuilds the dialog only when none exists yet; in that case one is built and
		// dismissed without ever being shown.
		if(progress == null || (isShow && this.context != context)){
			this.context = context;
			progress = new ProgressDialog(context);
		}
		if(isShow)
			progress.show();
		else
			progress.dismiss();
	}
}
