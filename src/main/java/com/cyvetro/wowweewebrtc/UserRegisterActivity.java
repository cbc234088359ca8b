/*
 * Login and registration screen. The form fields build a RovioUser, which goes to an async
 * register or login task. Results come back through update, the Observer callback, as a RovioUser
 * or a ResponseStatus. A successful user is stored in Utils.user, and its token is used to connect
 * the socket. socketDidConnected, or a non-null contact list, then opens UserContactListActivity
 * and finishes this screen. Connection failures show a popup.
 */
package com.cyvetro.wowweewebrtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyvetro.wowweewebrtc.rovioserver.ResponseStatus;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionResultHander;
import com.cyvetro.wowweewebrtc.rovioserver.async.RovioUserLoginThread;
import com.cyvetro.wowweewebrtc.rovioserver.async.RovioUserRegThread;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.util.PopupHandler;
import com.cyvetro.wowweewebrtc.util.Utils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

public class UserRegisterActivity extends Activity implements Observer, RovioSocketConnectionResultHander {

	String connectionToken;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);
        // Socket callbacks reach this screen until UserContactListActivity makes itself the result
        // handler in its own onCreate.
        RovioSocketConnectionManager.getInstance(this).setResultHandler(this);
	}
	
	public void regUser()
	{
		EditText nicknameField = (EditText) findViewById(R.id.nickname);
		EditText passwordField = (EditText) findViewById(R.id.password);
		EditText emailField = (EditText) findViewById(R.id.email);
		// Register and login read the same three fields and pass nickname, password and email to
		// the constructor in that order.
		RovioUser user = new RovioUser(nicknameField.getText().toString(), passwordField.getText().toString(), emailField.getText().toString());
		RovioUserRegThread userReg = new RovioUserRegThread(this, user, this);
		userReg.execute();
	}
	
	public void loginUser()
	{
		EditText nicknameField = (EditText) findViewById(R.id.nickname);
		EditText passwordField = (EditText) findViewById(R.id.password);
		EditText emailField = (EditText) findViewById(R.id.email);
		RovioUser user = new RovioUser(nicknameField.getText().toString(), passwordField.getText().toString(), emailField.getText().toString());
		RovioUserLoginThread loginThread = new RovioUserLoginThread(this, user, this);
		loginThread.execute();
	}
	
	/**
	 * Logs in only when both password and email are non-empty; the nickname is not checked.
	 */
	public void checkAutoLogin()
	{
		EditText passwordField = (EditText) findViewById(R.id.password);
		EditText emailField = (EditText) findViewById(R.id.email);
		if(passwordField.getText().toString()!=null && !passwordField.getText().toString().isEmpty() &&
		   emailField.getText().toString()!=null &&  !emailField.getText().toString().isEmpty())
		{
			loginUser();
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		if(data!=null)
		{
			if(data instanceof RovioUser)
			{
				RovioUser user = (RovioUser) data;
				ResponseStatus rstatus = user.getResponseStatus();
				// A user whose response failed is ignored here; no popup is shown.
				if(rstatus.isSuccess())
				{
					
					//connect to server and front end
					Utils.user = user;
					this.connectionToken = user.getToken();
					socketServerConnect();
					
				}
				
			}
			else if (data instanceof ResponseStatus)
			{
				ResponseStatus status = (ResponseStatus) data;
				// Only connection-type statuses are acted on, and only a failure shows the
				// CONNECTION_ERROR popup; other types are ignored.
				if(status.getResponseType() == ResponseStatus.RESPONSE_CONNECTION)
				{
					if(!status.isSuccess())
					{
						PopupHandler.getInstance().showPopup(PopupHandler.POPUP_TYPE.CONNECTION_ERROR);
					}
				}
			}
		}
		
		
	}

	public void buttonHandler(View v)
	{
		switch (v.getId())
		{
			case R.id.register_user:
				regUser();
				break;
			case R.id.login_user:
				loginUser();
				break;
			case R.id.test_google:
				// MainActivity is started without finishing this screen, so back returns here.
				Intent googleActivity = new Intent(this, MainActivity.class);
				this.startActivity(googleActivity);
				break;
			default:
				break;
		}
		
	}
	
	public void socketServerConnect()
	{
		// Without a token from a successful login, no socket connection is tried.
		if(this.connectionToken!=null)
		{
			RovioSocketConnectionManager.getInstance(this).connectWithToken(this,this.connectionToken);
		}
	}

	
	@Override
	public void socketBlocklistAdd(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketBlocklistDelete(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketContactAdd(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketContactList(List<RovioUser> userList) {
		//launch friend list activity
		if(userList!=null)
		{
			// One of the two routes to the contact list, the other being a successful
			// socketDidConnected; either one finishes this screen.
			Intent contactActivity = new Intent(this, UserContactListActivity.class);
			this.startActivity(contactActivity);
			this.finish();
		}
	}

	@Override
	public void socketLogout(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketSearchUser(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketContactDelete(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketPresenceEvent(JSONArray jsonArr) {
		
		
	}

	@Override
	public void socketDidConnected(boolean error, String errorMsg) {
		if(error)
		{
			PopupHandler.getInstance().showPopup(PopupHandler.POPUP_TYPE.CONNECTION_ERROR);
		}
		else
		{
			Intent contactActivity = new Intent(this, UserContactListActivity.class);
			this.startActivity(contactActivity);
			this.finish();
		}
		
	}

	@Override
	public void socketDidReceivedError(String errorMsg) {


	}

	@Override
	public void socketUpdatePwd(boolean isSuccess) {


	}

}
