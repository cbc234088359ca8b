/*
 * Lets the user choose a new password by typing it twice. Both entries are checked on every
 * keystroke, and submit is enabled only when they match and have at least eight characters. One
 * TextWatcher copies both fields into password and confirmPassword, which isValid and the submit
 * handler read later. On submit a loading dialog is shown and the new password is sent as a socket
 * event. The in-memory user and the stored login preference are then updated at once, without this
 * code waiting for a reply.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.util.PivotDialogUtil;
import com.cyvetro.wowweewebrtc.util.PreferenceUtils;
import com.cyvetro.wowweewebrtc.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordFragment extends BaseFragment {
	/**
	 * Latest text of the new-password field, refreshed by the watcher. It starts empty, so isValid
	 * is false before any typing.
	 */
	private String password = "";
	private String confirmPassword = "";

	public EditPasswordFragment() {
		super(R.layout.fragment_edit_password);
	}

	@Override
	public void _onCreateView(View v) {
		final Button submitButton = (Button) v.findViewById(R.id.btn_submit);
		final EditText passwordEditText = (EditText) v.findViewById(R.id.edit_password);
		final EditText confirmPasswordEditText = (EditText) v.findViewById(R.id.edit_new_password);

		final TextView editPwdShort = (TextView) v.findViewById(R.id.edit_pwd_short);
		// Both hint texts are read once here, so the watcher only swaps the text instead of
		// looking up resources on each keystroke.
		final CharSequence pwdShortText = v.getResources().getText(R.string.reg_pwd_short);
		final CharSequence pwdNotMatchText = v.getResources().getText(R.string.reg_pwd_not_match);

		// Shared by both fields: whichever field changes, it rereads both, so the pair is always
		// judged together.
		TextWatcher submitOnKeyListener = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				password = passwordEditText.getText().toString();
				confirmPassword = confirmPasswordEditText.getText().toString();
				submitButton.setEnabled(isValid());

				// At most one hint shows, picked in this order: new password too short, then
				// confirmation too short, then mismatch. For example, 'abc123' in the first field
				// shows the short hint even if the confirmation differs. Empty fields never raise
				// a hint.
				if (password.length() > 0 && password.length() < 8) {
					editPwdShort.setVisibility(View.VISIBLE);
					editPwdShort.setText(pwdShortText);
				} else if (confirmPassword.length() > 0 && confirmPassword.length() < 8) {
					editPwdShort.setVisibility(View.VISIBLE);
					editPwdShort.setText(pwdShortText);
				} else if (confirmPassword.length() > 0 && !confirmPassword.equals(password)) {
					editPwdShort.setVisibility(View.VISIBLE);
					editPwdShort.setText(pwdNotMatchText);
				} else {
					// INVISIBLE keeps the hint's space in the layout, unlike GONE.
					editPwdShort.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		passwordEditText.addTextChangedListener(submitOnKeyListener);
		confirmPasswordEditText.addTextChangedListener(submitOnKeyListener);

		// The button is enabled only while isValid holds, so at click time password has 8 or more
		// characters and equals the confirmation.
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// shown first: the server's reply dismisses it
						PivotDialogUtil.showLoadingDialog(PivotDialogUtil.TYPE.UPDATE_PWD, context);
						// update server
						JSONArray arr = new JSONArray();
						// The event payload is a JSON array holding one object with a single
						// "password" key.
						JSONObject json = new JSONObject();
						try {
							json.put("password", password);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						arr.put(json);

						RovioSocketConnectionManager.getInstance((CoreActivity) context)
								.sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_UPDATE_PWD, arr);

						// update local
						Utils.user.setPassword(password);
						// Stored under login_pwd, the same key LoginFragment reads to prefill the
						// field and to auto-login, so the next login uses the new password.
						PreferenceUtils.setLoginPreference(context, "login_pwd", password);
					}
				});

			}
		});
		setCloseBtnAtSetting(v, 3);

		// Tapping anywhere on the row focuses its EditText and asks for the soft keyboard, which
		// widens the touch area beyond the text field.
		final RelativeLayout newPwdField = (RelativeLayout) v.findViewById(R.id.setting_pwd_new_edit);
		newPwdField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				passwordEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);

			}
		});

		final RelativeLayout confirmPwdField = (RelativeLayout) v.findViewById(R.id.setting_pwd_confirm_edit);
		confirmPwdField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmPasswordEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(confirmPasswordEditText, InputMethodManager.SHOW_IMPLICIT);

			}
		});

	}

	/**
	 * Needs both strings non-null, longer than 7 characters (8 or more) and equal. For example,
	 * 'abcdefgh' typed twice passes, while 'abcdefg' typed twice fails.
	 */
	private boolean isValid() {
		return password != null && password.length() > 7 && confirmPassword != null && confirmPassword.length() > 7
				&& confirmPassword.equals(password);
	}
}
