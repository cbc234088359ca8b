/*
 * Keeps one shared Socket.IO connection to the server. It sends app events and signalling messages
 * over that connection and relays what the server sends back to a listener and to a channel
 * manager. All connection state is held in static fields: the instance, the result handler, the
 * socket client and the channel handler. `connectWithToken` opens the socket, stores the client
 * and registers one listener per server event, and the send methods wrap payloads in a JSON array
 * and emit them through that client. `setChannelManager` must run before any "msg" event or local
 * broadcast arrives, and a result handler must be set before connecting, because the callbacks use
 * both without null checks.
 */
package com.cyvetro.wowweewebrtc.rovioserver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ViewGroup;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.StringCallback;
import com.cyvetro.util.JsonHelper;
import com.cyvetro.wowweewebrtc.channel.BaseChannelManager;
import com.cyvetro.wowweewebrtc.channel.ChannelManagerHandler;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.util.Constants;
import com.cyvetro.wowweewebrtc.util.SSLContextManager;
import com.cyvetro.wowweewebrtc.util.Utils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RovioSocketConnectionManager{
	/**
	 * Lazily created by `getInstance`; the other fields are static, so every instance shares the
	 * same handler, client and channel manager.
	 */
	public static RovioSocketConnectionManager instance;
	/**
	 * Every socket callback calls this without a null check, so it must be set before
	 * `connectWithToken` runs.
	 */
	public static RovioSocketConnectionResultHander resultHandler;
	/**
	 * Set only by a successful connect (or `setSocketClient`) and cleared by `disconnect`; while
	 * it is null, the send methods drop their payload without telling the caller.
	 */
	public static com.koushikdutta.async.http.socketio.SocketIOClient socketClient;
	public static ChannelManagerHandler channelManagerHandler;
	/**
	 * `toString` returns the wire event name, and the same string is used both to emit an event
	 * and to register its listener, so renaming a value changes the protocol.
	 */
	public enum SOCKET_EVENT {
		EVENT_LOGOUT("logout"), 
		EVENT_SEARCH_USER("users search"), 
		EVENT_CONTACT_LIST("contacts list"), 
		EVENT_CONTACT_ADD("contacts add"), 
		EVENT_CONTACT_DELETE("contacts delete"), 
		EVENT_BLOCKLIST_ADD("blocklist add"), 
		EVENT_BLOCKLIST_DELETE("blocklist delete"),  

		EVENT_SEND_MSG("msg"), 

		EVENT_UPDATE_NICKNAME("update nickname"), 
		EVENT_UPDATE_USERNAME("update username"),
		EVENT_UPDATE_PWD("update password"), 

		EVENT_FETCH_AVATAR_UPLOAD_URL("put avatar url");

		private final String toStr;

		private SOCKET_EVENT(String s) {
			toStr = s;
		}

		public String toString() {
			return toStr;
		}
	}
	
	
	/**
	 * Assigned only when `setChannelManager` first creates the channel handler; `destroy` relies
	 * on it to unregister the broadcast receiver.
	 */
	public Activity activity;
	
	public void setResultHandler(RovioSocketConnectionResultHander rs) {
		resultHandler = rs;
	}

	public RovioSocketConnectionManager() {
	}

	/**
	 * Overwrites the static handler, so it also changes where callbacks go for an instance that
	 * already exists.
	 */
	public RovioSocketConnectionManager(RovioSocketConnectionResultHander rs) {
		resultHandler = rs;
	}

	/**
	 * The handler is used only when the instance is first created; for example, `getInstance(a)`
	 * followed by `getInstance(b)` returns the same instance still reporting to `a`.
	 */
	public static RovioSocketConnectionManager getInstance(RovioSocketConnectionResultHander rs) {
		if (instance == null)
			instance = new RovioSocketConnectionManager(rs);
		
		return instance;
	}
	
	/**
	 * Creates the instance with whatever static handler is set at that moment, which may be null.
	 */
	public static RovioSocketConnectionManager getInstance() {
		if (instance == null)
			instance = new RovioSocketConnectionManager(resultHandler);
		
		return instance;
	}
	
	/**
	 * The first call casts the activity to `BaseChannelManager.BaseChannelHandler`, so it must
	 * implement that interface or the cast throws. Later calls only rebind the view and keep the
	 * handler and activity from the first call.
	 */
	public void setChannelManager(Activity activity, ViewGroup view) {
		if (channelManagerHandler == null) {
			channelManagerHandler = new ChannelManagerHandler(ChannelManagerHandler.CHANNEL_TYPE.CHANNEL_SESSION, (BaseChannelManager.BaseChannelHandler) activity);
			channelManagerHandler.setView(activity, view);
			this.activity = activity;
		} else {
			channelManagerHandler.setView(activity, view);
		}
	}
	
	/**
	 * Sends one asynchronous request with method "connect" to the Socket.IO handshake URL. An
	 * error is only printed, and no socket client or listeners are set up here.
	 */
	public void connectWithToken2(Activity activity, String token) {
		AsyncServer server = new AsyncServer();
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(server);

        // The test is a substring match, so "https" anywhere in the URL turns on the custom TLS
        // context and trust managers.
        if (RovioServerManager.getInstance().getWebscoketServerURL().contains("https")) {
	        TrustManagerFactory tmf = SSLContextManager.getTrustManager(activity);
	        SSLContext context = SSLContextManager.getSSLContext(activity, tmf);
	        
	        asyncHttpClient.getSSLSocketMiddleware().setSSLContext(context);
	        asyncHttpClient.getSSLSocketMiddleware().setTrustManagers(tmf.getTrustManagers());
        }
        
        // Builds the TLS context and trust managers a second time and sets them again, replacing
        // the ones set just above.
        if (RovioServerManager.getInstance().getWebscoketServerURL().contains("https")) {
	        TrustManagerFactory tmf = SSLContextManager.getTrustManager(activity);
	        SSLContext context = SSLContextManager.getSSLContext(activity, tmf);
	        
	        asyncHttpClient.getSSLSocketMiddleware().setSSLContext(context);
	        asyncHttpClient.getSSLSocketMiddleware().setTrustManagers(tmf.getTrustManagers());
        }

        
        // The URL has the form base + "/socket.io/1?t=<millis>&token=<token>"; the timestamp makes
        // each handshake URL unique, and the token is appended exactly as given.
        AsyncHttpRequest req = new AsyncHttpRequest(Uri.parse(RovioServerManager.getInstance().getWebscoketServerURL() + "/socket.io/1?" + "t=" + System.currentTimeMillis() + "&token=" + token), "connect");
        asyncHttpClient.execute(req, new HttpConnectCallback() {
			
			@Override
			public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
				if (ex != null) {
					ex.printStackTrace();
				}
				
			}
		});
        
		
		
	}

	/**
	 * Posts to the handshake URL through Apache HttpClient, with a connection pool that registers
	 * only the "https" scheme. The call blocks the calling thread, and failures are only printed.
	 */
	public void connectWithToken3(Activity activity, String token) {
		TrustManagerFactory tmf = SSLContextManager.getTrustManager(activity);
		SSLContext context = SSLContextManager.getSSLContext(activity, tmf);
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(context, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
		Registry<ConnectionSocketFactory> socketFactoryRegistry = 
		        RegistryBuilder.<ConnectionSocketFactory>create()
				.register("https", sslsf)
				.build();
		
		PoolingHttpClientConnectionManager cManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		
		// Reads the "timeout" parameter of the Keep-Alive header, which is in seconds, and returns
		// milliseconds: "Keep-Alive: timeout=30" gives 30000. Without that parameter it returns
		// 5000. A non-numeric value makes `parseLong` throw.
		ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {
		    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		        // Honor 'keep-alive' header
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
		
		CloseableHttpClient httpClient = HttpClients.custom()
		        .setSSLSocketFactory(sslsf)
		        .setConnectionManager(cManager)
		        .setKeepAliveStrategy(keepAliveStrategy)
		        .build();
		
		HttpPost httpPost = new HttpPost(RovioServerManager.getInstance().getWebscoketServerURL()
                + "/socket.io/1?" + "t=" + System.currentTimeMillis() + "&token=" + token);
		
		CloseableHttpResponse response;
		try {
			response = httpClient.execute(httpPost);
			response.getParams();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	// for SocketIO
	public void connectWithToken(Activity activity, final String token) {
		ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_LOGIN);
		
		try
		{
			
	        // Only this connect path creates the live socket client and its event listeners. TLS
	        // is set up the same way as in the variants above.
	        AsyncServer server = new AsyncServer();
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient(server);
	        if (RovioServerManager.getInstance().getWebscoketServerURL().contains("https")) {
		        TrustManagerFactory tmf = SSLContextManager.getTrustManager(activity);
		        SSLContext context = SSLContextManager.getSSLContext(activity, tmf);
		        
		        asyncHttpClient.getSSLSocketMiddleware().setSSLContext(context);
		        asyncHttpClient.getSSLSocketMiddleware().setTrustManagers(tmf.getTrustManagers());
	        }

	        // `connect` returns a future, and the trailing `get()` blocks the caller until the
	        // connect attempt finishes. Listener registration therefore happens before this method
	        // returns on success.
	        SocketIOClient.connect(asyncHttpClient, RovioServerManager.getInstance().getWebscoketServerURL() + "/socket.io/1?" + "t=" + System.currentTimeMillis() + "&token=" + token,
					new ConnectCallback() {

						@Override
						public void onConnectCompleted(Exception ex, final SocketIOClient client) {
					        ResponseStatus connectStatus = new ResponseStatus(ResponseStatus.RESPONSE_CONNECTION);
					        connectStatus.setSuccess(true);
					        
					        // The first argument means "is error", so true with the exception text
					        // reports failure; `socketClient` keeps its earlier value.
					        if (ex != null) {
					            ex.printStackTrace();
					            connectStatus.setSuccess(false);
					            resultHandler.socketDidConnected(true, ex.getMessage());
					            
					        } else {
					        	// Stored before the listeners are added, so sends work as soon as
					        	// the future completes.
					        	socketClient = client;
					    		// Success is reported here and again when the server's "connect"
					    		// event arrives, so the handler can see success twice.
					    		resultHandler.socketDidConnected(false, null);
					    		
								client.setStringCallback(new StringCallback() {
									
									@Override
									public void onString(String message, Acknowledge acknowledge) {
										System.out.println(message);
									}
							    });
								
								client.on("connect", new EventCallback() {
									
									@Override
									public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
										try {
											if (jsonArr != null)
												System.out.println(jsonArr.get(0).toString());
											
											resultHandler.socketDidConnected(false, null);
										} catch (JSONException e) {
											e.printStackTrace();
											resultHandler.socketDidConnected(true, e.getMessage());
										}
									}
							    });
								
								client.on("authenticated", new EventCallback() {
									
									@Override
									public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
										try {
											if (jsonArr != null)
												System.out.println(jsonArr.get(0).toString());
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
							    });
								
								// Signalling payloads go to the channel handler through
								// `processSignalMessage`, which needs `setChannelManager` to have
								// run first.
								client.on(SOCKET_EVENT.EVENT_SEND_MSG.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray jsonArr, com.koushikdutta.async.http.socketio.Acknowledge acknowledge) {
										processSignalMessage(jsonArr);
										
									}
							    });
								
								// Only the first array element is forwarded as a string; a null
								// array is ignored.
								client.on("error", new EventCallback() {
									
									@Override
									public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
										if (jsonArr != null)
											try {
												resultHandler.socketDidReceivedError(jsonArr.get(0).toString());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										
									}
							    });
								

								// Rebuilds the shared `Utils.friendList` with online users first,
								// then offline users, keeping server order within each group. For
								// example, [[A offline, B online, C online]] gives [B, C, A]. The
								// handler is called even when the array is null, with the list
								// left unchanged.
								client.on(SOCKET_EVENT.EVENT_CONTACT_LIST.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
										if (jsonArr != null) {
											List<Object> outList = JsonHelper.toList(jsonArr);
											
											// The list is cleared before parsing, so if an inner
											// entry is not a map the cast throws after clearing
											// and the handler is not called.
											Utils.friendList.clear();
											List<RovioUser> onlineList = new ArrayList<RovioUser>();
											List<RovioUser> offlineList = new ArrayList<RovioUser>();
											
											for (int i=0 ; i< outList.size() ; i++) {
												// Only top-level entries that are lists are read;
												// any other entry is skipped.
												if (outList.get(i) instanceof ArrayList<?>) {
													@SuppressWarnings("unchecked")
													ArrayList<Object> klist = (ArrayList<Object>)outList.get(i);
													for (int k=0; k<klist.size() ; k++) {
														// Only entries nested inside inner lists are read;
														// a missing email, nickname, username, presence or
														// avatarReadUrl stays null.
														Map<String, Object> kmap = (Map<String, Object>) klist.get(k);
														RovioUser user = new RovioUser();
														user.setEmail(Objects.toString(kmap.get("email"), null));
														user.setNickname(Objects.toString(kmap.get("nickname"), null));
														user.setUsername(Objects.toString(kmap.get("username"), null));
														user.setPresence(Objects.toString(kmap.get("presence"), null));
														user.setAvatarReadUrl(Objects.toString(kmap.get("avatarReadUrl"), null));
														
														// A null presence, or any value other than
														// `PRESENCE_ONLINE`, puts the user in the offline
														// group.
														if (Constants.PRESENCE_ONLINE.equals(user.getPresence()))
															onlineList.add(user);
														else
															offlineList.add(user);
														
													}
												}
											}
											
											for (RovioUser user : onlineList) {
												Utils.friendList.add(user);
											}
											
											for (RovioUser user : offlineList) {
												Utils.friendList.add(user);
											}
										}
										
										resultHandler.socketContactList(Utils.friendList);
									}
							    });
								
								// The blocklist, contact, logout and search listeners forward the
								// raw array unchanged and do not check for null.
								client.on(SOCKET_EVENT.EVENT_BLOCKLIST_ADD.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray argument, Acknowledge acknowledge) {
										resultHandler.socketBlocklistAdd(argument);
									}
								});
								
								client.on(SOCKET_EVENT.EVENT_BLOCKLIST_DELETE.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray argument, Acknowledge acknowledge) {
										resultHandler.socketBlocklistDelete(argument);
									}
								});
								
								client.on(SOCKET_EVENT.EVENT_CONTACT_ADD.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray argument, Acknowledge acknowledge) {
										resultHandler.socketContactAdd(argument);
									}
								});
								
								client.on(SOCKET_EVENT.EVENT_CONTACT_DELETE.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray argument, Acknowledge acknowledge) {
										resultHandler.socketContactDelete(argument);
									}
								});
								
								client.on(SOCKET_EVENT.EVENT_LOGOUT.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray argument, Acknowledge acknowledge) {
										resultHandler.socketLogout(argument);
									}
								});
								
								client.on(SOCKET_EVENT.EVENT_SEARCH_USER.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray argument, Acknowledge acknowledge) {
										resultHandler.socketSearchUser(argument);
									}
								});
								
								// Forwarded only when the array is non-null.
								client.on("presence", new EventCallback() {
									
									@Override
									public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
										if (jsonArr != null) {
											resultHandler.socketPresenceEvent(jsonArr);
										}
									}
								});
								
								client.on(SOCKET_EVENT.EVENT_UPDATE_PWD.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
										// Always reports success, whatever the payload says.
										resultHandler.socketUpdatePwd(true);
									}
								});
								
								client.setJSONCallback(new JSONCallback() {
									
									@Override
									public void onJSON(JSONObject json, Acknowledge acknowledge) {
										System.out.println(json.toString());
										
									}
								});
								
								// Reads "avatarPutUrl" from the first array element into the
								// shared user. If the key is missing, the previous URL is kept; if
								// the element is not an object, the error is printed.
								client.on(SOCKET_EVENT.EVENT_FETCH_AVATAR_UPLOAD_URL.toString(), new EventCallback() {
									
									@Override
									public void onEvent(JSONArray jsonArr, Acknowledge acknowledge) {
										
										if (jsonArr != null) {
											try {
												JSONObject obj = jsonArr.getJSONObject(0);
												
												if (obj.has("avatarPutUrl"))
													Utils.user.setAvatarWriteUrl(obj.getString("avatarPutUrl"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										
									}
								});
								
								
							}
						}
					}
					
					).get();
		}

		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}
		
		// The receiver is registered whatever the connect outcome, once: a registration left by an
		// earlier call goes first. destroy() removes it only if activity was set by
		// setChannelManager.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		// Messages broadcast locally with the action "custom-event-name" reach `mMessageReceiver`,
		// which passes them to the channel handler.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
			      new IntentFilter("custom-event-name"));
	}
	
	/**
	 * Nothing is sent if the socket is not connected or `data` is null.
	 */
	public void sendEvent(SOCKET_EVENT event, String key, String data) {
		
		if (socketClient != null && data != null) {
			JSONArray jarr = toJsonArray(key, data);
			sendEvent(event, jarr);
		}
	}
	
	/**
	 * A null array is replaced with [{"test":false}], so every emitted event carries at least one
	 * element.
	 */
	public void sendEvent(SOCKET_EVENT event, JSONArray arr) {
		if (socketClient != null) {
			if (arr != null)
				socketClient.emit(event.toString(), arr);
			else {
				
				JSONObject obj = new JSONObject();
				try {
					obj.put("test", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				JSONArray jarr = new JSONArray();
				jarr.put(obj);
				
				socketClient.emit(event.toString(), jarr);
			}
		}
		
	}

	/**
	 * With a key, returns [{key: data}], for example ("name","bob") gives [{"name":"bob"}]. With a
	 * null key, returns ["bob"].
	 */
	private JSONArray toJsonArray(String key, String data) {
		
		JSONArray jarr = new JSONArray();
		
		if(key != null) {
			JSONObject obj = new JSONObject();
			
			try {
				obj.put(key, data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			jarr.put(obj);
			
		} else
			jarr.put(data);
		
		return jarr;
	
	}
	
	/**
	 * The logout event is emitted while the client is still set, and only then is the socket
	 * closed and the field cleared. When not connected, both steps do nothing.
	 */
	public void disconnect() {
		
		try {

			JSONObject obj = new JSONObject();
			obj.put("test", false);
			
			JSONArray jarr = new JSONArray();
			jarr.put(obj);
			
			sendEvent(SOCKET_EVENT.EVENT_LOGOUT, jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (socketClient != null) {
			socketClient.disconnect();
			socketClient = null;
		}
		
	}
	
	/**
	 * Builds the envelope {"to": username, "type": type, "payload": payLoad}, wraps it in a
	 * one-element array and emits it as "msg". A null target user throws.
	 */
	public void sendMsgWithType(RovioUser targetUser, String type, JSONArray payLoad) {
		JSONArray jarr = new JSONArray();
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("to", targetUser.getUsername());
			obj.put("type", type);
			obj.put("payload", payLoad);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		jarr.put(obj);
		
		sendEvent(SOCKET_EVENT.EVENT_SEND_MSG, jarr);
		
	}
	
	/**
	 * Builds the same "msg" envelope as the `RovioUser` overload, but takes the recipient's name
	 * directly.
	 */
	public void sendMsgWithType(String targetUserName, String type, JSONArray payLoad) {
		JSONArray jarr = new JSONArray();
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("to", targetUserName);
			obj.put("type", type);
			obj.put("payload", payLoad);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		jarr.put(obj);
		
		sendEvent(SOCKET_EVENT.EVENT_SEND_MSG, jarr);
		
	}
	
	/**
	 * Builds the same envelope, with a JSON object as the payload instead of an array.
	 */
	public void sendMsgWithType(String targetUserName, String type, JSONObject obj) {
		JSONArray jarr = new JSONArray();
		JSONObject json = new JSONObject();
		
		try {
			json.put("to", targetUserName);
			json.put("type", type);
			json.put("payload", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		jarr.put(json);
		
		sendEvent(SOCKET_EVENT.EVENT_SEND_MSG, jarr);
		
	}
	
	/**
	 * `msg` must be the text of a JSON object; if parsing fails, the error is printed and nothing
	 * is sent.
	 */
	public void sendMsg(String msg) {
		Log.d("RovioSocket", "sendout msg---- " + msg);
		
		try {
			JSONObject obj = new JSONObject(msg);
			JSONArray jarr = new JSONArray();
			jarr.put(obj);
			sendEvent(SOCKET_EVENT.EVENT_SEND_MSG, jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A null array goes out as the [{"test":false}] placeholder, because `sendEvent` substitutes
	 * it.
	 */
	public void sendMsg(JSONArray jarr) {
		sendEvent(SOCKET_EVENT.EVENT_SEND_MSG, jarr);
	}
	
	/**
	 * Only the first element is passed on, as text. An empty array or a non-object element raises
	 * a `JSONException`, which is printed.
	 */
	public void processSignalMessage(JSONArray jsonArr) {
		JSONObject json;
		try {
			json = jsonArr.getJSONObject(0);
			channelManagerHandler.processMessage(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	

/**
 * Passes the "message" extra of each matching local broadcast to the channel handler; the extra
 * may be null.
 */
private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    // Extract data included in the Intent
		    String message = intent.getStringExtra("message");
		    System.out.println(message);
		    channelManagerHandler.processMessage(message);
		  }
	};
	
	/**
	 * Does the same as `processSignalMessage`, packaged as an event callback that can be attached
	 * with `client.on`.
	 */
	private class MessageHandler implements EventCallback{
	
		@Override
		public void onEvent(JSONArray jsonArray, com.koushikdutta.async.http.socketio.Acknowledge acknowledge) {
			JSONObject json;
			try {
				json = jsonArray.getJSONObject(0);
				channelManagerHandler.processMessage(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Does nothing if `activity` was never set, that is, if `setChannelManager` never ran.
	 */
	public void destroy() {
		if (activity != null)
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Builds a TLS context whose trust managers come from the given key store, using the
	 * platform's default trust algorithm. The same key store is also passed to the Apache socket
	 * factory superclass.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {  
		  SSLContext sslContext = SSLContext.getInstance("TLS");  
		  
		  public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,  
		                   KeyStoreException, UnrecoverableKeyException {  
		         super(truststore);  
		      
		         try {  
		        	 String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();  
		      
		        	 TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);  
		      
		          tmf.init(truststore);  
		      
		          sslContext.init(null, tmf.getTrustManagers(), null);  
		      
		         } catch (KeyStoreException e) {  
		           e.printStackTrace();  
		         } catch (NoSuchAlgorithmException e) {  
		           e.printStackTrace();  
		         }  
		      
		        }   
	}

	public static RovioSocketConnectionResultHander getResultHandler() {
		return resultHandler;
	}

	/**
	 * Replaces the client that every send method emits through, for all instances.
	 */
	public static void setSocketClient(
			com.koushikdutta.async.http.socketio.SocketIOClient socketClient) {
		RovioSocketConnectionManager.socketClient = socketClient;
	}


}
