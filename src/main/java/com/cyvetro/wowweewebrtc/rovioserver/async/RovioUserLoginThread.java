/*
 * Logs a user in on a background thread and reports the result to an observer on the UI thread. It
 * POSTs a URL-encoded form holding the username, password and device JSON to the server's login
 * endpoint. An error body fills the shared ResponseStatus with the server's message and code. A
 * normal body copies the token, nickname, presence and avatar read URL onto the same user object,
 * and pushes connection URLs and ICE entries into the RovioServerManager singleton. The filled-in
 * user is then passed to the observer from onPostExecute.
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

import java.io.FileNotFoundException;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RovioUserLoginThread extends AsyncTask<Void, Void, RovioUser> {
	
	/**
	 * The credentials are read from this instance for the request, and this same instance is
	 * filled in and handed to the observer.
	 */
	RovioUser user;
	/**
	 * Wraps the single observer given to the constructor.
	 */
	private ObservableObject observerObject = null;
	/**
	 * Used only to obtain the SSLContext for https URLs.
	 */
	Activity  activity;
	
	public RovioUserLoginThread(Observer obs, RovioUser user,Activity activity){
		super();
		
		observerObject = new ObservableObject();
		observerObject.addObserver(obs);
		this.activity = activity;
		this.user = user;
		
	}
	
	@Override
	protected RovioUser doInBackground(Void... params) {
		
		// One status instance is shared by every branch and catch handler below and is attached to
		// the user on every exit.
		ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_LOGIN);
		
		HttpURLConnection urlConnection = null;
	
		
		try {
			URL url = new URL(RovioServerConfig.ROVIO_SERVER_URL+ "login");
			// The scheme is chosen by a substring match on the whole URL. An https connection must
			// get its socket factory before the output stream is opened.
			if (url.toString().contains("https")) {
				
				urlConnection = (HttpsURLConnection) url.openConnection();
				SSLContext context = SSLContextManager.getSSLContext(activity);
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(context.getSocketFactory());
			}
			else {
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			// setDoOutput must be set before getOutputStream, which commits the request with a
			// body.
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("username", user.getUsername()));
			nameValuePairs.add(new BasicNameValuePair("password", user.getPassword()));
			nameValuePairs.add(new BasicNameValuePair("device", user.getDeviceInfoJsonString()));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
			
			// The status is attached before the write, so the user carries it even if the write
			// throws.
			user.setResponseStatus(status);
			OutputStream post = urlConnection.getOutputStream();
			entity.writeTo(post);
			post.flush();
			
			// the reply must have arrived before its error stream can be read
			urlConnection.getResponseCode();
			// getErrorStream returns null unless the server replied with an error status. A
			// non-null stream is parsed as JSON and ends the method early, so the normal body is
			// never read; a non-JSON error body throws JSONException instead.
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
						// If privateApi is absent, getString throws JSONException and success is
						// set false, but fields copied earlier, such as the token, stay on the
						// user.
						RovioServerManager.getInstance().setPrivateAPIServerURL(cobj.getString("privateApi"));
						RovioServerManager.getInstance().setWebscoketServerURL(cobj.getString("privateApi"));
					}
					if(jsonObject.has("ice"))
					{
						// Every URI of an entry becomes its own map carrying the entry's username
						// and password, or empty strings when those are absent. An entry with uris
						// stun:a and turn:b adds two maps, one keyed stun and one keyed turn. A
						// URI containing both words is filed under stun because that check comes
						// first.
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
					if(jsonObject.has("nickname"))
					{
						user.setNickname(jsonObject.getString("nickname"));
					}
					if(jsonObject.has("presence"))
					{
						user.setPresence(jsonObject.getString("presence"));
					}
					if(jsonObject.has("avatarReadUrl"))
					{
						user.setAvatarReadUrl(jsonObject.getString("avatarReadUrl"));
					}
					if(jsonObject.has("avatarWriteUrl"))
					{
					}
					// Success is set only after every present field has parsed without throwing.
					status.setSuccess(true);
				}
				
			}
						
		} catch (FileNotFoundException e) {
				// The reply's reason phrase becomes the response message; a failure while reading
				// it is only logged.
				status.setSuccess(false);
			try {
				status.setResponseMsg(urlConnection.getResponseMessage());
				System.out.println(urlConnection.getResponseCode() +" " + urlConnection.getResponseMessage());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			e.printStackTrace();
		} catch (IOException e) {
			// Network and JSON failures both end with success false, and the observer still
			// receives the user.
			status.setSuccess(false);
			e.printStackTrace();
		} catch (JSONException e) {
			status.setSuccess(false);
			e.printStackTrace();
		}
		user.setResponseStatus(status);
		return user;
	}
	@Override
	protected void onPostExecute(RovioUser ret) {
		// setChanged must come first, or notifyObservers does nothing; this runs on the UI thread.
		observerObject.setChanged();
		observerObject.notifyObservers(ret);
	}

}
