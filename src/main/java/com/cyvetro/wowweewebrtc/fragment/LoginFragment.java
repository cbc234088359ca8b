/*
 * Signs the user in with email and password. Both are saved to login preferences before a
 * RovioUserLoginThread is started, with the hosting activity as its callback. A shared TextWatcher
 * mirrors both fields into email and password and enables login when both are non-empty. On
 * creation the stored credentials fill the fields. If the auto_login preference is set and they
 * are valid, the button's click handler runs at once. A separate button swaps in
 * ForgotPasswordFragment.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.async.RovioUserLoginThread;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.util.FragmentHelper;
import com.cyvetro.wowweewebrtc.util.PivotDialogUtil;
import com.cyvetro.wowweewebrtc.util.PreferenceUtils;

public class LoginFragment extends BaseFragment {
	private String email = "";
	private String password = "";

	public LoginFragment() {
		super(R.layout.fragment_login);
	}

	@Override
	public void _onCreateView(View v) {
		((CoreActivity) context).setupTitleAndBackground(CoreActivity.TITLE_MODE.LOGIN);
		// The hosting activity is registered to receive socket results while this screen is up.
		RovioSocketConnectionManager.getInstance((CoreActivity) context).setResultHandler((CoreActivity) context);
		final EditText emailEditText = (EditText) v.findViewById(R.id.edit_email);
		final EditText passwordEditText = (EditText) v.findViewById(R.id.edit_password);
		final View loginButton = v.findViewById(R.id.btn_login);

		TextWatcher loginButtonOnKeyListener = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				email = emailEditText.getText().toString();
				password = passwordEditText.getText().toString();
				loginButton.setEnabled(isValid());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		};

		emailEditText.addTextChangedListener(loginButtonOnKeyListener);
		passwordEditText.addTextChangedListener(loginButtonOnKeyListener);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Credentials are saved before the request, whatever its result, so the
						// next visit prefills them.
						PreferenceUtils.setLoginPreference(context, "login_email", email);
						PreferenceUtils.setLoginPreference(context, "login_pwd", password);

						RovioUser user = new RovioUser("", password, email);
						RovioUserLoginThread loginThread = new RovioUserLoginThread((CoreActivity) context, user,
								(CoreActivity) context);
						// The activity's isLogin flag is set right after the thread starts, not
						// when login succeeds.
						loginThread.execute();
						((CoreActivity) context).isLogin = true;
					}
				});
				PivotDialogUtil.showLoadingDialog(PivotDialogUtil.TYPE.LOGIN, context);
			}
		});

		View forgetPasswordButton = v.findViewById(R.id.btn_forgot_password);
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Replaces the content of layout_login_content with a new ForgotPasswordFragment.
				FragmentHelper.switchFragment(((FragmentActivity) context).getFragmentManager(),
						new ForgotPasswordFragment(), R.id.layout_login_content, true);
			}
		});

		// Display stored email and password
		emailEditText.setText(PreferenceUtils.getLoginPreference(context, "login_email"));
		passwordEditText.setText(PreferenceUtils.getLoginPreference(context, "login_pwd"));
		// setText already notifies the watcher. Rereading here keeps the fields and the button
		// state in step with the prefilled values either way.
		email = emailEditText.getText().toString();
		password = passwordEditText.getText().toString();
		loginButton.setEnabled(isValid());

		// Log in automatically when auto login is enabled
		boolean isAutoLogin = PreferenceUtils.getLoginPreferenceBool(context, "auto_login");
		if (isAutoLogin && email != null && password != null && !password.isEmpty() && isValid()) {
			// callOnClick runs the same listener as a tap: it saves preferences, starts the login
			// thread and shows the loading dialog.
			loginButton.callOnClick();
		}

	}

	/**
	 * True when both email and password have at least one character. No format or length rule is
	 * applied.
	 */
	public boolean isValid() {
		return email != null && email.length() > 0 && password != null && password.length() > 0;
	}

}
