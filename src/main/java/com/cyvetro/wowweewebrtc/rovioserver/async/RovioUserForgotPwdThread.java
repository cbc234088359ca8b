/*
 * Sends a password-reset request for a username to the server's "reset" path in the background and
 * reports the result to one observer. doInBackground POSTs the username as a form field and turns
 * the reply into a ResponseStatus of type RESPONSE_FORGET_PWD. onPostExecute, which AsyncTask runs
 * on the UI thread, hands that status to the observer through the private ObservableObject.
 */
package com.cyvetro.wowweewebrtc.rovioserver.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.cyvetro.wowweewebrtc.rovioserver.ResponseStatus;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerConfig;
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
import java.util.List;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RovioUserForgotPwdThread extends AsyncTask<Void, Void, ResponseStatus> {

	private ObservableObject observerObject = null;
	Activity activity;
	String username ;

	public RovioUserForgotPwdThread(Observer observer, String username, Activity activity){
		observerObject = new ObservableObject();
		observerObject.addObserver(observer);
		this.activity = activity;
		this.username = username;

	}

	@Override
	protected ResponseStatus doInBackground(Void... params) {
		// An exception leaves this object as constructed, apart from any fields already set, and
		// it is still returned and delivered to the observer.
		ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_FORGET_PWD);
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(RovioServerConfig.ROVIO_SERVER_URL+"reset");
			// The scheme is chosen by a substring match on the whole URL. The TLS branch takes its
			// socket factory from SSLContextManager using the activity.
			if(url.toString().contains("https")){
				urlConnection = (HttpsURLConnection) url.openConnection();
				SSLContext sslContext = SSLContextManager.getSSLContext(activity);
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
			}else{
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("username", username));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
			OutputStream outputStream = urlConnection.getOutputStream();
			formEntity.writeTo(outputStream);
			outputStream.flush();

			// the reply must have arrived before its error stream can be read
			urlConnection.getResponseCode();
			// A non-null error stream means the server answered with an error status. Its body is
			// parsed as JSON, and the optional "message" and "code" fields are copied before
			// success is set to false.
			InputStream is = urlConnection.getErrorStream();
			if(is!=null){
				String errorJson = Utils.convertStreamToString(is);
				JSONObject jsonObject = new JSONObject(errorJson);
				if(jsonObject.has("message")){
					status.setResponseMsg(jsonObject.getString("message"));
				}
				if(jsonObject.has("code")){
					status.setErrorCode(jsonObject.getString("code"));
				}
				status.setSuccess(false);
			}else{
				InputStream in = urlConnection.getInputStream();
				if(in!=null){
					String str = Utils.convertStreamToString(in);
					// An empty body counts as success.
					if(str!=null&&str.isEmpty()){
						status.setSuccess(true);
					}else{
					// A non-empty body that is not JSON throws JSONException, which is logged. A
					// JSON body with a "message" key is treated as a failure even though the
					// status was not an error, and any other JSON body is a success.
					JSONObject jsonObject = new JSONObject(str);
					if(jsonObject!=null){
						if(jsonObject.has("message")){
							status.setSuccess(false);
							status.setResponseMsg(jsonObject.getString("message"));
						}else{
							status.setSuccess(true);
						}
					}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// HttpURLConnection raises FileNotFoundException for some error replies. Here the
			// status code and message are only printed, and status is returned as it stood.
			try {
				System.out.println(urlConnection.getResponseCode()+" "+urlConnection.getResponseMessage());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

	@Override
	protected void onPostExecute(ResponseStatus result) {
		// The change flag is set first, so that notifyObservers delivers the result to the
		// observer added in the constructor.
		observerObject.setChanged();
		observerObject.notifyObservers(result);
	}
	
}
