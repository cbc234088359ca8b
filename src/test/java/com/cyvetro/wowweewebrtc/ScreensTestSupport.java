package com.cyvetro.wowweewebrtc;

import android.app.Activity;
import android.app.Fragment;
import android.widget.TextView;

import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.util.RTCWorker;
import com.cyvetro.wowweewebrtc.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Shared steps of the screen tests (jobs 2, 3, 13, 14, 15). */
final class ScreensTestSupport {

    private ScreensTestSupport() {
    }

    /** The app keeps its session in statics, which outlive one test in the same sandbox. */
    static void forgetSession() {
        if (RovioSocketConnectionManager.socketClient != null) {
            RovioSocketConnectionManager.socketClient.disconnect();
        }
        RovioSocketConnectionManager.socketClient = null;
        RovioSocketConnectionManager.instance = null;
        RovioSocketConnectionManager.resultHandler = null;
        RovioSocketConnectionManager.channelManagerHandler = null;
        RTCWorker.instance = null;
        BlueToothDeviceHelper.instance = null;
        BlueToothDeviceHelper.isRegisterBroadcast = false;
        Utils.user = null;
        Utils.friendList.clear();
    }

    /** Launches the app and lets the splash slide away onto the main menu. */
    static CoreActivity launch() {
        CoreActivity activity = Robolectric.buildActivity(CoreActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return activity;
    }

    static Fragment screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.layout_login_content);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper while background tasks and the server answer, until done holds. */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Creates an account on the stand-in server with the form the app posts. */
    static void createAccount(String email, String nickname, String password) throws Exception {
        String base = AppTestRunner.useStandInServer();
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "register").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String form = "username=" + URLEncoder.encode(email, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&nickname=" + URLEncoder.encode(nickname, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("register answered " + connection.getResponseCode());
        }
        connection.disconnect();
    }
}
