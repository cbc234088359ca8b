package com.cyvetro.wowweewebrtc;

import android.app.Activity;
import android.app.Fragment;
import android.widget.TextView;

import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioPilotRobotFinder;
import com.cyvetro.util.DialogUtil;
import com.cyvetro.wowweewebrtc.fragment.UserContactListFragment;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;
import com.cyvetro.wowweewebrtc.rovio.PivotControlUtil;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.util.LoginTransaction;
import com.cyvetro.wowweewebrtc.util.PopupHandler;
import com.cyvetro.wowweewebrtc.util.RTCWorker;
import com.cyvetro.wowweewebrtc.util.Utils;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A second user of the stand-in server, as a plain socket.io client, and the shared steps of the
 * app's tests: resetting the app's singletons, starting and logging in the app, clicking, polling.
 */
final class StandInPeer {

    private static final String[] EVENTS = {"contacts list", "presence", "msg", "users search",
            "contacts add", "contacts delete", "error", "update password"};
    private static int counter;

    final String nickname;
    final String username;
    final String password = "password1";
    private JSONObject session;
    private SocketIOClient client;
    /** events received and not yet taken by await, each as "name json-arguments" */
    private final List<String> events = new ArrayList<String>();

    private StandInPeer(String nickname, String username) {
        this.nickname = nickname;
        this.username = username;
    }

    /** Registers a new account with a unique nickname and email (also its user name). */
    static StandInPeer register(String nickname) throws Exception {
        String unique = nickname + (++counter) + System.nanoTime() % 100000;
        return register(unique, unique.toLowerCase() + "@test.io");
    }

    /** Registers an account with this nickname and email (also its user name) through POST register. */
    static StandInPeer register(String nickname, String email) throws Exception {
        StandInPeer peer = new StandInPeer(nickname, email);
        String[] answer = post("register", "username", email, "nickname", nickname,
                "password", peer.password, "email", email, "device", "{}", "locale", "en");
        if (!answer[0].equals("200")) {
            throw new AssertionError("register answered " + answer[0]);
        }
        peer.session = new JSONObject(answer[1]);
        return peer;
    }

    /** A form POST to the stand-in server; returns {status, body}. */
    static String[] post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(AppTestRunner.useStandInServer() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[]{Integer.toString(status), new String(in.readAllBytes(), "UTF-8")};
        }
    }

    /** Connects to socket.io the way RovioSocketConnectionManager.connectWithToken does. */
    StandInPeer connect() throws Exception {
        String url = session.getJSONObject("connection").getString("privateApi") + "/socket.io/1?t="
                + System.currentTimeMillis() + "&token=" + session.getString("token");
        client = SocketIOClient.connect(new AsyncHttpClient(new AsyncServer()), url, (ex, client) -> {
            for (String name : EVENTS) {
                client.on(name, (arguments, acknowledge) -> {
                    synchronized (events) {
                        events.add(name + " " + arguments);
                    }
                });
            }
        }).get(10, TimeUnit.SECONDS);
        return this;
    }

    void emit(String event, Object argument) {
        client.emit(event, new JSONArray().put(argument));
    }

    /** Sends a signalling message {to, type, payload} as the app does. */
    void sendMsg(String to, String type, JSONObject payload) throws Exception {
        emit("msg", new JSONObject().put("to", to).put("type", type).put("payload", payload));
    }

    /** Waits for an event whose name and arguments contain all the given parts; takes it from the list. */
    String await(String... parts) {
        String[] found = new String[1];
        waitFor(String.join(" ", parts), () -> {
            synchronized (events) {
                for (String event : events) {
                    boolean all = true;
                    for (String part : parts) {
                        all &= event.contains(part);
                    }
                    if (all) {
                        found[0] = event;
                        return events.remove(event);
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits for a signalling message of the given type; returns it. */
    JSONObject awaitMsg(String type) throws Exception {
        return new JSONArray(await("msg ", "\"type\":\"" + type + "\"").substring(4)).getJSONObject(0);
    }

    void disconnect() throws Exception {
        if (client != null) {
            disconnect(client);
            client = null;
        }
    }

    /**
     * Closes a socket.io client on its own AsyncServer thread: its link's callbacks run there and
     * clear the transport that SocketIOConnection.disconnect reads twice.
     */
    static void disconnect(SocketIOClient client) throws Exception {
        Field connection = SocketIOClient.class.getDeclaredField("connection");
        connection.setAccessible(true);
        Field httpClient = connection.getType().getDeclaredField("httpClient");
        httpClient.setAccessible(true);
        ((AsyncHttpClient) httpClient.get(connection.get(client))).getServer().run(client::disconnect);
    }

    /** Lets time pass on the main looper until the condition holds; fails after 10 s. */
    static void waitFor(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 200; i++) {
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Robolectric keeps the test classes' class loader from one test to the next, so the app's
     * singletons outlive a test: the app's socket is closed and they are cleared, as in a new process.
     */
    static void resetApp() throws Exception {
        if (RovioSocketConnectionManager.socketClient != null) {
            disconnect(RovioSocketConnectionManager.socketClient);
        }
        RovioSocketConnectionManager.instance = null;
        RovioSocketConnectionManager.resultHandler = null;
        RovioSocketConnectionManager.socketClient = null;
        RovioSocketConnectionManager.channelManagerHandler = null;
        RovioServerManager.instance = null;
        RTCWorker.instance = null;
        BlueToothDeviceHelper.instance = null;
        BlueToothDeviceHelper.isRegisterBroadcast = false;
        PivotControlUtil.instance = null;
        PopupHandler.instance = null;
        Utils.user = null;
        Utils.friendList.clear();
        for (Class<?> singleton : new Class<?>[]{DialogUtil.class, LoginTransaction.class, RovioPilotRobotFinder.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts the launcher activity against the stand-in server and lets the splash go. */
    static CoreActivity startApp() {
        AppTestRunner.useStandInServer();
        CoreActivity activity = Robolectric.buildActivity(CoreActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return activity;
    }

    /** Main menu → login screen → types email and password → login. */
    static void login(CoreActivity activity, String email, String password) {
        click(activity, R.id.btn_login);
        type(activity, R.id.edit_email, email);
        type(activity, R.id.edit_password, password);
        click(activity, R.id.btn_login);
    }

    /** Waits for the contact list with the socket connected and the channel manager set up. */
    static void awaitContactList(CoreActivity activity) {
        waitFor("contact list", () -> menu(activity) instanceof UserContactListFragment
                && RovioSocketConnectionManager.channelManagerHandler != null);
    }

    static CoreActivity startAndLogin(StandInPeer account) {
        CoreActivity activity = startApp();
        login(activity, account.username, account.password);
        awaitContactList(activity);
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** The screen in the menu container. */
    static Fragment menu(CoreActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.layout_login_content);
    }

    /** The screen in the call container. */
    static Fragment callScreen(CoreActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.layout_incall_video);
    }
}
