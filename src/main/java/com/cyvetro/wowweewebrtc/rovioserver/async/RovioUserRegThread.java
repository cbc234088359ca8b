/*
 * Registers a new account on a background thread and reports the outcome to an observer on the UI
 * thread. It POSTs a form holding the username, nickname, password, email, device JSON and a fixed
 * locale to the server's register endpoint. A 502 reply is recorded by its code alone. Any other
 * non-200 reply is read as a JSON error. A successful body stores the token and avatar URLs on the
 * user and connection and ICE data in the RovioServerManager singleton. On the 502 and success
 * paths the user is also placed in the static Utils.user, where the avatar upload task later reads
 * it.
 */
package com.cyvetro.wowweewebrtc.rovioserver.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.cyvetro.wowweewebrtc.rovioserver.ResponseStatus;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerConfig;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerManager;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.util.ObservableObject;
import com.cyvetro.wowweewebrtc.util.SSLContextManager;
import com.cyvetro.wowweewebrtc.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RovioUserRegThread extends AsyncTask<Void, Void, RovioUser> {
	/**
	 * Supplies the form fields and is returned, filled in, to the observer.
	 */
	RovioUser user;
	private ObservableObject observerObject = null;
	/**
	 * Used only to build the SSLContext.
	 */
	Activity  activity;

	public RovioUserRegThread(Observer obs, RovioUser user,Activity act)
	{
		super();
		observerObject = new ObservableObject();
		observerObject.addObserver(obs);
		this.user = user;
		this.activity  =act;
	}
	
	@Override
	protected RovioUser doInBackground(Void... params) {
		HttpURLConnection urlConnection = null;

		ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_REG);
				
		try {
		
			// The context is obtained before the scheme is known, so it is built even for plain
			// http URLs.
			SSLContext context = SSLContextManager.getSSLContext(activity);

			URL url = new URL(RovioServerConfig.ROVIO_SERVER_URL+ "register");
			
			if (url.toString().contains("https")) {
				urlConnection = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(context.getSocketFactory());
			}
			else
			{
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("username", user.getUsername()));
			nameValuePairs.add(new BasicNameValuePair("nickname", user.getNickname()));
			nameValuePairs.add(new BasicNameValuePair("password", user.getPassword()));
			nameValuePairs.add(new BasicNameValuePair("email", user.getEmail()));
			nameValuePairs.add(new BasicNameValuePair("device", user.getDeviceInfoJsonString()));
			// The locale is always sent as en, whatever the device setting.
			nameValuePairs.add(new BasicNameValuePair("locale", "en"));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);

			OutputStream post = urlConnection.getOutputStream();
			entity.writeTo(post);
			post.flush();

			// The status is attached after the body is written but before the response code is
			// read, which can still throw.
			user.setResponseStatus(status);
			
			// A 502 reply skips body parsing and stores the string 502 as the error code. The user
			// is still published to Utils.user.
			if (urlConnection.getResponseCode() ==  HttpURLConnection.HTTP_BAD_GATEWAY)
			{
				status.setErrorCode(Integer.toString(HttpURLConnection.HTTP_BAD_GATEWAY));
				status.setSuccess(false);
				user.setResponseStatus(status);
				Utils.user =user;
				return user;
			}
			
			// Any other non-200 reply reads its error body as JSON, as the login task does. If no
			// error body exists, control falls through to getInputStream, which throws for an
			// error status and lands in the IOException handler.
			if (urlConnection.getResponseCode() !=  HttpURLConnection.HTTP_OK)
			{
				InputStream error = urlConnection.getErrorStream();
				String errorJson ="";
				if(error != null)
				{
					errorJson = Utils.convertStreamToString(error);
					JSONObject obj = new JSONObject(errorJson);
					if(obj.has("message"))
						status.setResponseMsg(obj.getString("message"));
					if(obj.has("code"))
						status.setErrorCode(obj.getString("code"));
					status.setSuccess(false);
					user.setResponseStatus(status);
					return user;
				}
			}
				
				InputStream in = urlConnection.getInputStream();
				if(in!=null)
				{
					String json = Utils.convertStreamToString(in);
					JSONObject jsonObject = new JSONObject(json);
					if(jsonObject!=null)
					{
						if(jsonObject.has("token"))
						{
							user.setToken(jsonObject.getString("token"));
						}
						if(jsonObject.has("connection"))
						{
							JSONObject cobj = jsonObject.getJSONObject("connection");
							// A missing privateApi throws JSONException here, leaving any token
							// already set on the user.
							RovioServerManager.getInstance().setPrivateAPIServerURL(cobj.getString("privateApi"));
							RovioServerManager.getInstance().setWebscoketServerURL(cobj.getString("privateApi"));
						}
						if(jsonObject.has("ice"))
						{
							JSONArray iarr =jsonObject.getJSONArray("ice");
							for(int i = 0; i<iarr.length();i++)
							{
								JSONObject iobj = iarr.getJSONObject(i);
								String username ="";
								String password ="";
								if(iobj.has("username"))
									username = iobj.getString("username");
								if(iobj.has("password"))
									password =  iobj.getString("password"); 
								if(iobj.has("uris"))
								{
									JSONArray uarr = iobj.getJSONArray("uris");
									// Each URI yields a separate map tagged stun, turn or unkown,
									// tested in that order, sharing the entry's credentials.
									for(int k = 0; k<uarr.length();k++)
									{
										Map<String, String> ice = new HashMap<String, String>();
										String name =uarr.getString(k);
										if(name.contains("stun"))
										{
											ice.put("stun", name);
										}
										else  if(name.contains("turn"))
										{
											ice.put("turn", name);
										}
										else
										{
											ice.put("unkown", name);
										}
										ice.put("username", username);
										ice.put("password", password);
										RovioServerManager.getInstance().addIceServer(ice);
									}
								}
							}
						}
						// The write URL is what the avatar upload task parses for its bucket,
						// object key and access key.
						if(jsonObject.has("avatarWriteUrl"))
						{
							String avatar = jsonObject.getString("avatarWriteUrl");
							user.setAvatarWriteUrl(avatar);
						}
						if(jsonObject.has("avatarReadUrl"))
						{
							String avatar = jsonObject.getString("avatarReadUrl");
							user.setAvatarReadUrl(avatar);
						}
						status.setSuccess(true);
						// Utils.user is set only here and on the 502 path, so the upload task sees
						// a user only after one of those outcomes.
						Utils.user =user;
					}
				}
		} catch (ClientProtocolException e) {
			try {
				status.setResponseMsg(urlConnection.getResponseMessage());
				System.out.println(urlConnection.getResponseCode() +" " + urlConnection.getResponseMessage());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		user.setResponseStatus(status);
		return user;
	}

	@Override
	protected void onPostExecute(RovioUser result) {
		//notify the observers on the UI thread
		observerObject.setChanged();
		// Notifies on the UI thread with the same user instance that was filled in above.
		observerObject.notifyObservers(result);
	}
}
