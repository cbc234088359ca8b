/*
 * Collects an email address and starts a password-reset request for it. A TextWatcher mirrors the
 * field into email and enables submit for any non-empty text. A click runs a
 * RovioUserForgotPwdThread, with the hosting activity as both context and callback, and shows a
 * loading dialog.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.async.RovioUserForgotPwdThread;
import com.cyvetro.wowweewebrtc.util.PivotDialogUtil;

public class ForgotPasswordFragment extends BaseFragment {
	private String email = "";

	public ForgotPasswordFragment() {
		super(R.layout.fragment_forgot_password);
	}

	@Override
	public void _onCreateView(View v) {
		((CoreActivity) context).setupTitleAndBackground(CoreActivity.TITLE_MODE.FORGOT_PASSWORD);
		// The hosting activity is registered to receive socket results while this screen is up.
		RovioSocketConnectionManager.getInstance((CoreActivity) context).setResultHandler((CoreActivity) context);
		final EditText emailEditText = (EditText) v.findViewById(R.id.edit_email);
		final View submitButton = v.findViewById(R.id.btn_submit);

		emailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				email = emailEditText.getText().toString();
				submitButton.setEnabled(isValid());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CoreActivity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						RovioUserForgotPwdThread thread = new RovioUserForgotPwdThread((CoreActivity) context, email,
								(CoreActivity) context);
						thread.execute();
					}

				});

				// The dialog is shown straight from the click handler, while the request is posted
				// through runOnUiThread. This fragment never dismisses the dialog itself.
				PivotDialogUtil.showLoadingDialog(PivotDialogUtil.TYPE.FORGOT_PW, context);
			}
		});

	}

	private boolean isValid() {
		// Only checks for non-empty text, with no format rule, so even a single space enables
		// submit.
		return email != null && email.length() > 0;
	}

}
