/*
 * Runs in the background to POST the first execute argument, as the form field "instance", to the
 * public server's lookup/email path. If the URL contains "https", the connection uses a socket
 * factory from an SSL context that SSLContextManager builds from the activity. The constructor
 * registers one observer on a private ObservableObject and keeps the activity for that SSL setup.
 */
package com.cyvetro.wowweewebrtc.rovioserver.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.cyvetro.wowweewebrtc.rovioserver.RovioServerConfig;
import com.cyvetro.wowweewebrtc.util.ObservableObject;
import com.cyvetro.wowweewebrtc.util.SSLContextManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class CheckValidEmailThread extends AsyncTask<String, Void, Boolean> {
	private ObservableObject observerObject = null;
	Activity activity;
	
	public CheckValidEmailThread(Observer observer,Activity activity){
		observerObject = new ObservableObject();
		observerObject.addObserver(observer);
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			URL clientAuthURL = new URL(RovioServerConfig.ROVIO_PUBLIC_SERVER
					+ "lookup/email");
			HttpURLConnection urlConnection;
			// The scheme test is a substring match on the whole URL string, so the TLS branch and
			// its cast to HttpsURLConnection are taken whenever "https" appears anywhere in it.
			if(clientAuthURL.toString().contains("https")){
				urlConnection = (HttpsURLConnection) clientAuthURL
						.openConnection();
				SSLContext sslContext = SSLContextManager.getSSLContext(activity);
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
			}else{
				urlConnection = (HttpURLConnection) clientAuthURL
						.openConnection();
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

            // params[0] must exist; an ArrayIndexOutOfBoundsException is not among the caught
            // exceptions and would end the task.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("instance", params[0]));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
			OutputStream outputStream = urlConnection.getOutputStream();
			formEntity.writeTo(outputStream);
			outputStream.flush();

			InputStream is = urlConnection.getErrorStream();
			// Asking for the response code makes the connection send the written body and read the
			// reply status.
			int statusCode = urlConnection.getResponseCode();
		} catch (MalformedURLException e) {
			// Connection, protocol and I/O failures are only logged, and control falls through to
			// the final return.
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
