/*
 * Connects to the websocket server with an access token. doInBackground runs connectWithToken,
 * which sends one socket.io handshake GET through a pooled HTTPS client whose TLS setup comes from
 * SSLContextManager, and reads the reply body as a string. connectWithToken3 instead opens a
 * socket.io client over an async HTTP client and stores it in RovioSocketConnectionManager. It
 * then wires each server event to a method of RovioSocketConnectionManager.resultHandler, and its
 * contact-list handler rebuilds the shared Utils.friendList. Both methods build the handshake URL
 * from the server URL, the current time in milliseconds and the token.
 */
package com.cyvetro.wowweewebrtc.rovioserver.async;

import android.app.Activity;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HeaderElement;
import ch.boye.httpclientandroidlib.HeaderElementIterator;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.config.Registry;
import ch.boye.httpclientandroidlib.config.RegistryBuilder;
import ch.boye.httpclientandroidlib.conn.ConnectionKeepAliveStrategy;
import ch.boye.httpclientandroidlib.conn.socket.ConnectionSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.SSLConnectionSocketFactory;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;
import ch.boye.httpclientandroidlib.impl.conn.PoolingHttpClientConnectionManager;
import ch.boye.httpclientandroidlib.message.BasicHeaderElementIterator;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.StringCallback;
import com.cyvetro.util.JsonHelper;
import com.cyvetro.wowweewebrtc.rovioserver.ResponseStatus;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager.SOCKET_EVENT;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.util.Constants;
import com.cyvetro.wowweewebrtc.util.SSLContextManager;
import com.cyvetro.wowweewebrtc.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RovioSocketConnectThread extends
		AsyncTask<Void, Void, Void> {
	/**
	 * Needed only to build the trust manager and SSL context; it is passed to connectWithToken
	 * when the task runs.
	 */
	Activity activity;
	String token;

	public RovioSocketConnectThread(Activity activity, String token) {
		this.activity = activity;
		this.token = token;
	}

	@Override
	protected Void doInBackground(Void... params) {
		connectWithToken(activity, token);
        return null;
	}
	
	/**
	 * Builds a one-off HTTP client for each call and closes it before returning, so no connection
	 * outlives the method. The token is used only inside the request URL.
	 */
	public void connectWithToken(Activity activity, final String token) {
		TrustManagerFactory tmf = SSLContextManager
				.getTrustManager(activity);
		final SSLContext sslContext = SSLContextManager.getSSLContext(activity,
				tmf);

		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
				sslContext,
				SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		// Only the "https" scheme is registered with the pooled connection manager, so it has a
		// socket factory for TLS connections alone.
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
				.<ConnectionSocketFactory>create()
				.register("https", sslsf)
				.build();

		PoolingHttpClientConnectionManager cManager = new PoolingHttpClientConnectionManager(
				socketFactoryRegistry);

		// Returns the keep-alive time in milliseconds from the reply's Keep-Alive header. For
		// example, "Keep-Alive: timeout=15" gives 15 * 1000 = 15000. With no timeout element it
		// returns 5000. A non-numeric timeout value makes Long.parseLong throw
		// NumberFormatException.
		ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {
		    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		        HeaderElementIterator it = new BasicHeaderElementIterator(
		            response.headerIterator("Keep-Alive"));
		        while (it.hasNext()) {
		            HeaderElement he = it.nextElement();
		            String param = he.getName();
		            String value = he.getValue();
		            if (value != null && param.equalsIgnoreCase("timeout")) {
		                return Long.parseLong(value) * 1000;
		            }
		        }
		        return 5 * 1000;
		    }
		};
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("method", SOCKET_EVENT.EVENT_CONTACT_LIST.toString()));
		CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(
				sslsf).setConnectionManager(cManager).setKeepAliveStrategy(keepAliveStrategy).build();
		
		// The request goes to the websocket server URL plus "/socket.io/1?t=" with the current
		// epoch milliseconds, which differ on every call, then "&token=" with the raw token. The
		// token is concatenated as is, with no URL encoding.
		HttpGet httpGet = new HttpGet(RovioServerManager
				.getInstance().getWebscoketServerURL()
				+ "/socket.io/1?"
				+ "t="+System.currentTimeMillis()+"&token="
				+ token);
		try {
			// When the reply has a body, it is drained into a string. A protocol or I/O failure is
			// only logged.
			CloseableHttpResponse response = httpClient.execute(httpGet);
			HttpEntity ent = response.getEntity();
		    if (ent != null) {
		        InputStream inputStream = ent.getContent();
		        String strResponse = Utils.convertStreamToString(inputStream);
		    }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			// Closing the client in finally releases its pooled connections whether the request
			// succeeded or threw.
			try {
				httpClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens a live socket.io connection with the token and registers every event handler on the
	 * connected client inside the connect callback. Results reach callers only through
	 * RovioSocketConnectionManager.resultHandler, not through a return value.
	 */
	public void connectWithToken3(Activity activity, final String token) {
		ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_LOGIN);
		try {

			// A new AsyncServer is created for each call, and the async HTTP client runs on it.
			AsyncServer server =new AsyncServer();
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient(server);

			// For an https server URL, the SSL middleware gets both the SSL context and the trust
			// managers from the same TrustManagerFactory, so TLS uses one set of trust rules.
			if (RovioServerManager.getInstance()
											.getWebscoketServerURL().contains("https")) {
				TrustManagerFactory tmf = SSLContextManager
						.getTrustManager(activity);
				final SSLContext sslContext = SSLContextManager.getSSLContext(activity,
						tmf);
				asyncHttpClient.getSSLSocketMiddleware().setSSLContext(sslContext);
				asyncHttpClient.getSSLSocketMiddleware().setTrustManagers(tmf.getTrustManagers());
			}
			// get() blocks the calling thread until the connect future completes.
			SocketIOClient.connect(asyncHttpClient, RovioServerManager
					.getInstance().getWebscoketServerURL()
					+ "/socket.io/1?"
					+ "t="+System.currentTimeMillis()+"&token="
					+ token,
					new ConnectCallback() {


						@Override
						public void onConnectCompleted(Exception ex,
													   SocketIOClient client) {
							ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_CONNECTION);
							status.setSuccess(true);
							// On a connection error the handler is told; the client is not stored
							// and no handlers are registered.
							if (ex != null) {
								ex.printStackTrace();
								status.setSuccess(false);
								// socketDidConnected takes true with a message on failure and
								// false with null on success, as the other calls in this method
								// show.
								RovioSocketConnectionManager.resultHandler.socketDidConnected(true, ex.getMessage());
							} else {
								// Storing the client lets RovioSocketConnectionManager reach the
								// live connection. The handlers below are attached to the same
								// object.
								RovioSocketConnectionManager.setSocketClient(client);
								RovioSocketConnectionManager.resultHandler.socketDidConnected(false, null);
								// Plain string messages are only printed.
								client.setStringCallback(new StringCallback() {
									@Override
									public void onString(String message, Acknowledge acknowledge) {
										System.out.println(message);
									}
								});
								// The "connect" event reports success again. If reading the first
								// argument throws JSONException, for example on an empty array,
								// the handler reports a failure with that exception's message
								// instead.
								client.on("connect",new EventCallback() {
									@Override
									public void onEvent(JSONArray argument,
														Acknowledge acknowledge) {

                                        try {
                                            if (argument != null){
                                                System.out.println(argument.get(0).toString());
                                            }
                                            RovioSocketConnectionManager.resultHandler
                                                    .socketDidConnected(false, null);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            RovioSocketConnectionManager.resultHandler
                                                    .socketDidConnected(true, e.getMessage());
                                        }
                                    }
								});
								// "authenticated" only prints its first argument. A null argument
								// is skipped, and an empty array's JSONException is logged.
								client.on("authenticated",new EventCallback() {
									@Override
									public void onEvent(JSONArray argument,
														Acknowledge acknowledge) {
										if (argument != null){
											try {
												System.out.println(argument.get(0).toString());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
								// Signalling messages are passed on whole to processSignalMessage,
								// null included.
								client.on(SOCKET_EVENT.EVENT_SEND_MSG.toString(),
										new EventCallback() {
											@Override
											public void onEvent(JSONArray argument,
																Acknowledge acknowledge) {
												RovioSocketConnectionManager.getInstance().processSignalMessage(argument);
											}
										});

								// Only the first element of an "error" event is forwarded, as a
								// string. A null argument is ignored, and a read failure is
								// logged.
								client.on("error",
										new EventCallback() {

											@Override
											public void onEvent(JSONArray argument,
                                                                Acknowledge acknowledge) {
												if(argument!=null){
                                                    try {
                                                        RovioSocketConnectionManager.resultHandler.socketDidReceivedError(argument.get(0).toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
											}
										});

								// Rebuilds Utils.friendList from the payload and hands it to
								// socketContactList.
								client.on(SOCKET_EVENT.EVENT_CONTACT_LIST.toString(),
										new EventCallback() {

											@Override
											public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
												if(jsonArr!=null){
													List<Object> outList = JsonHelper.toList(jsonArr);
													// The list is cleared only for a non-null payload.
													// When jsonArr is null, the previous contents are
													// still passed to socketContactList below.
													Utils.friendList.clear();

													List<RovioUser> onlineList = new ArrayList<RovioUser>();
													List<RovioUser> offlineList = new ArrayList<RovioUser>();
													for(int i = 0;i<outList.size();i++){
													// Only top-level entries that are ArrayLists are
													// read. Every inner entry must be a map; a key it
													// lacks stays null.
													if(outList.get(i) instanceof ArrayList){

														ArrayList klist = (ArrayList)outList.get(i);
														for(int k=0;k<klist.size();k++){
															// A non-map inner entry throws ClassCastException,
															// which nothing in this handler catches.
															Map<String, Object> map = (Map<String, Object>) klist.get(k);
															RovioUser user = new RovioUser();
															user.setEmail(Objects.toString(map.get("email"), null));
															user.setNickname(Objects.toString(map.get("nickname"), null));
															user.setUsername(Objects.toString(map.get("username"), null));
															user.setPresence(Objects.toString(map.get("presence"), null));
															user.setAvatarReadUrl(Objects.toString(map.get("avatarReadUrl"), null));

														// The constant is on the left, so a user whose
														// presence is null is counted as offline rather than
														// causing an exception.
														if(Constants.PRESENCE_ONLINE.equals(user.getPresence())){
															onlineList.add(user);
														}else{
															offlineList.add(user);
														}
														}
													}
													}
                                                    // Online users are appended first and offline users
                                                    // after them, each group in received order. For
                                                    // example, inner entries A (offline), B (online) and
                                                    // C (online) leave friendList as B, C, A.
                                                    for (RovioUser rovioUser : onlineList) {
                                                        Utils.friendList.add(rovioUser);
                                                    }
                                                    for (RovioUser rovioUser : offlineList) {
                                                        Utils.friendList.add(rovioUser);
                                                    }
												}
												// The handler receives the shared Utils.friendList
												// object itself.
												RovioSocketConnectionManager.resultHandler
														.socketContactList(Utils.friendList);
											}
										});

								// This handler, like those for blocklist delete, contact add and
								// delete, logout and user search below, forwards the raw argument
								// array, which may be null, straight to the matching resultHandler
								// method.
								client.on(SOCKET_EVENT.EVENT_BLOCKLIST_ADD.toString(),new EventCallback() {

									@Override
									public void onEvent(JSONArray argument,
														Acknowledge acknowledge) {
										RovioSocketConnectionManager.resultHandler
												.socketBlocklistAdd(argument);
									}
								});

								client.on(SOCKET_EVENT.EVENT_BLOCKLIST_DELETE.toString(),new EventCallback() {

									@Override
									public void onEvent(JSONArray argument,
														Acknowledge acknowledge) {
										RovioSocketConnectionManager.resultHandler.socketBlocklistDelete(argument);
									}
								});

								client.on(SOCKET_EVENT.EVENT_CONTACT_ADD.toString(),new EventCallback() {

									@Override
									public void onEvent(JSONArray argument,
														Acknowledge acknowledge) {
										RovioSocketConnectionManager.resultHandler.socketContactAdd(argument);
									}
								});

								client.on(SOCKET_EVENT.EVENT_CONTACT_DELETE.toString(),new EventCallback() {

									@Override
									public void onEvent(JSONArray argument,
														Acknowledge acknowledge) {
										RovioSocketConnectionManager.resultHandler.socketContactDelete(argument);
									}
								});

								client.on(SOCKET_EVENT.EVENT_LOGOUT.toString(),new EventCallback() {

									@Override
									public void onEvent(JSONArray argument,
														Acknowledge acknowledge) {
										RovioSocketConnectionManager.resultHandler.socketLogout(argument);
									}
								});

								client.on(SOCKET_EVENT.EVENT_SEARCH_USER.toString(),new EventCallback() {

									@Override
									public void onEvent(JSONArray argument,
														Acknowledge acknowledge) {
										RovioSocketConnectionManager.resultHandler.socketSearchUser(argument);
									}
								});

								// Presence events are forwarded only when the argument array is
								// non-null.
								client.on("presence", new EventCallback() {

									@Override
									public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
										if (jsonArr!=null){
											RovioSocketConnectionManager.resultHandler.socketPresenceEvent(jsonArr);
										}

									}
								});

								// JSON messages are only printed.
								client.setJSONCallback(new JSONCallback() {
									@Override
									public void onJSON(JSONObject json, Acknowledge acknowledge) {
										System.out.println(json.toString());
									}
								});

								// Takes the first element as an object and stores its
								// "avatarPutUrl" as Utils.user's avatar write URL. Without that
								// key the stored URL is left as it was. An empty array, or a first
								// element that is not an object, throws JSONException, which is
								// logged.
								client.on(SOCKET_EVENT.EVENT_FETCH_AVATAR_UPLOAD_URL.toString(), new EventCallback() {

									@Override
									public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
										if (jsonArr!=null){
											try {
												JSONObject json = jsonArr.getJSONObject(0);
												if(json.has("avatarPutUrl")){
													Utils.user.setAvatarWriteUrl(json.getString("avatarPutUrl"));
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

									}
								});
							}
						}
					}).get();
		} catch (InterruptedException e) {
			// An interrupted wait or a failed connect future is only logged, and the method
			// returns normally.
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	
	

}
