/*
 * Keeps one process-wide cache of loading and notification dialogs, keyed by a caller's string
 * plus a suffix for each dialog kind, so one key can hold one dialog of each kind. The show
 * methods fetch or build a dialog through the matching get method, set its title, message and
 * buttons, and show it. The dismiss methods dismiss the cached dialog and drop its entry, so the
 * next show builds a new one. The single instance is created on the first getInstance call.
 */
package com.cyvetro.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.util.Log;

import com.cyvetro.wowweewebrtc.R;

import java.util.Hashtable;

public class DialogUtil
{
	private static DialogUtil instance = null;
	/**
	 * Suffixes added to caller keys: for example "call" becomes "call-loading" and
	 * "call-notification", so the two kinds never overwrite each other in the map.
	 */
	private enum TYPE
	{
		LOADING("-loading"),
		NOTIFICATION("-notification");
		
		public final String key;
		private TYPE(String key) { this.key = key; }
	}

	/**
	 * Holds both dialog kinds as Object; each get method casts back by the suffix it looks up, so
	 * an entry only holds the type its suffix names.
	 */
	private final Hashtable<String, Object> dialogs = new Hashtable<String, Object>();
	
	/**
	 * The instance is created on first use and then reused, so cached dialogs outlive the
	 * activities that asked for them.
	 */
	public static DialogUtil getInstance()
	{
		if(instance == null) instance = new DialogUtil();
		return instance;
	}
	
	private DialogUtil()
	{
	}

	
	public String getLoadingDialogKey(String key) { return key+TYPE.LOADING.key; }
	public ProgressDialog getLoadingDialog(String key, Context context) {
		Log.d(this.toString(), "getLoadingDialog: key="+key);
		String dialogKey = this.getLoadingDialogKey(key);
		Object dialog = this.dialogs.get(dialogKey);
		if(dialog == null) {
			// Not cancelable, so the back key does not close it; only dismissLoadingDialog does.
			ProgressDialog _dialog = new ProgressDialog(context, R.style.LoadingDialog);
			_dialog.setCancelable(false);
			this.dialogs.put(dialogKey, _dialog);
			dialog = _dialog;
		}
		Log.d(this.toString(), "getLoadingDialog: dialog("+dialogKey+")");
		return (ProgressDialog)dialog;
	}

	public String getNotificationDialogKey(String key) { return key+TYPE.NOTIFICATION.key; }
	/**
	 * Returns the cached dialog for the key while it belongs to this context; a dialog built for
	 * another context, such as an activity since destroyed, is replaced.
	 */
	public AlertDialog getNotificationDialog(String key, Context context) {
		String dialogKey = this.getNotificationDialogKey(key);
		Object dialog = this.dialogs.get(dialogKey);
		// The builder wraps the given context, so the dialog's context is unwrapped to its base
		// context and compared by reference against the argument.
		if(dialog == null || ((ContextWrapper)((AlertDialog)dialog).getContext()).getBaseContext() != context) {
			AlertDialog _dialog = new AlertDialog.Builder(context, R.style.LoadingDialog).create();
			_dialog.setCancelable(false);
			this.dialogs.put(dialogKey, _dialog);
			dialog = _dialog;
		}
		return (AlertDialog)dialog;
	}
	
	
	public void showLoadingDialog(String key, int titleId, Context context) {
		Log.d(this.toString(), "showLoadingDialog: key="+key);
		ProgressDialog dialog = this.getLoadingDialog(key, context);
		// A titleId of 0 keeps whatever title the cached dialog already has.
		if(titleId != 0) dialog.setTitle(titleId);
    	dialog.show();
	}
	
	public void dismissLoadingDialog(String key, Context context) {
		Log.d(this.toString(), "dismissLoadingDialog: key="+key);
		String dialogKey = this.getLoadingDialogKey(key);
		if(this.dialogs.containsKey(dialogKey)) {
			Log.d(this.toString(), "dismissLoadingDialog: dialog("+dialogKey+") exists");
			// containsKey has already confirmed the entry, so this returns the cached dialog
			// rather than building one; removing the entry afterwards makes the next show build a
			// new dialog.
			this.getLoadingDialog(key, context).dismiss();
			this.dialogs.remove(dialogKey);
		} else Log.d(this.toString(), "dismissLoadingDialog: dialog("+dialogKey+") NOT exists");
	}
	
	
	public void showNotificationDialog(String key, int titleId, int messageId, int[] buttonIds, Context context, DialogInterface.OnClickListener onClickListener) {
		AlertDialog dialog = this.getNotificationDialog(key, context);
		if(titleId != 0) dialog.setTitle(titleId);
    	// messageId must name a real string resource; getText throws Resources.NotFoundException
    	// otherwise.
    	dialog.setMessage(context.getText(messageId));
    	
    	// One id becomes neutral; two become positive and negative; three become positive,
    	// negative and neutral. An empty array or one with more than three ids adds no buttons.
    	if(buttonIds.length == 1) {
    		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getText(buttonIds[0]), onClickListener);
    	} else if(buttonIds.length == 2) {
    		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(buttonIds[0]), onClickListener);
    		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(buttonIds[1]), onClickListener);
    	} else if(buttonIds.length == 3) {
    		dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(buttonIds[0]), onClickListener);
    		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(buttonIds[1]), onClickListener);
    		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getText(buttonIds[2]), onClickListener);
    	}
		
    	dialog.show();
	}
	
	public void dismissNotificationDialog(String key, Context context) {
		String dialogKey = this.getNotificationDialogKey(key);
		if(this.dialogs.containsKey(dialogKey)) {
			// Dismisses the dialog and drops its entry so a later show builds a new one.
			this.getNotificationDialog(key, context).dismiss();
			this.dialogs.remove(dialogKey);
		}
	}
}
