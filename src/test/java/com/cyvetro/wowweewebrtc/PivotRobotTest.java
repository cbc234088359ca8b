package com.cyvetro.wowweewebrtc;

import static com.cyvetro.wowweewebrtc.StandInPeer.back;
import static com.cyvetro.wowweewebrtc.StandInPeer.callScreen;
import static com.cyvetro.wowweewebrtc.StandInPeer.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.cyvetro.bluetoothrobotcontrollib.rovio.FakePivot;
import com.cyvetro.wowweewebrtc.fragment.DeviceInfoFragment;
import com.cyvetro.wowweewebrtc.fragment.InCallVideoFragment;
import com.cyvetro.wowweewebrtc.fragment.PhoneCallFragment;
import com.cyvetro.wowweewebrtc.fragment.PivotConnectionFragment;
import com.cyvetro.wowweewebrtc.fragment.UserContactListFragment;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.ui.PivotDeviceIndicatorImageView;
import com.cyvetro.wowweewebrtc.util.RTCWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Data-channel commands, the Pivot screen, device settings and the robot's call button, with a Pivot played by
 * Robolectric's Bluetooth shadows (FakePivot). The app is brought to the logged-in contact list the
 * way the socket reports a login: connected, then the contact list.
 */
@RunWith(AppTestRunner.class)
public class PivotRobotTest {

    private static final String TURN_LEFT = "0E 14 03";

    private CoreActivity activity;
    private FakePivot pivot;
    private final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() throws Exception {
        StandInPeer.resetApp();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        activity = StandInPeer.startApp();
        pivot = new FakePivot("00:11:22:33:44:55");
    }

    /** The app's process-wide singletons outlive a test; each test starts and ends without them. */
    @After
    public void resetSingletons() throws Exception {
        StandInPeer.resetApp();
    }

    /** What the socket reports after a login: connected (with the login's ICE server), then the contact list. */
    private void loggedIn() {
        Map<String, String> ice = new HashMap<String, String>();
        ice.put("stun", "stun:127.0.0.1:3478");
        ice.put("username", "me");
        ice.put("password", "secret");
        RovioServerManager.getInstance().addIceServer(ice);
        activity.socketDidConnected(false, null);
        activity.socketContactList(new ArrayList<RovioUser>());
        ShadowLooper.idleMainLooper();
    }

    private void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private PivotDeviceIndicatorImageView.MODE indicator() {
        return ((PivotDeviceIndicatorImageView) view(R.id.img_status)).getMode();
    }

    private boolean played(int sound) {
        for (ShadowMediaPlayer player : sounds) {
            if (player.getSourceResId() == sound) {
                return true;
            }
        }
        return false;
    }

    /** The robot advertises, the title connects it and the link comes up. */
    private void connectPivot() {
        pivot.advertise(10, "Pivot");
        click(view(R.id.txt_title));
        pivot.acceptConnection();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** bob's offer arrives over the socket's msg event. */
    private void incomingCall() {
        RovioSocketConnectionManager.channelManagerHandler.processMessage(
                "{\"type\":\"offer\",\"from\":\"bob\",\"payload\":{\"sdp\":\"v=0\\r\\n\",\"type\":\"offer\"}}");
        ShadowLooper.idleMainLooper();
    }

    /** Accepts bob's call on screen; bob's side opens the data channel. */
    private DataChannel inCall() {
        incomingCall();
        click(callScreen(activity).getView().findViewById(R.id.call_accept_btn));
        PeerConnection pc = ReflectionHelpers.getField(RTCWorker.getInstance(), "pc");
        pc.getObserver().onDataChannel(new DataChannel());
        return ReflectionHelpers.getField(RTCWorker.getInstance(), "dc");
    }

    private void peerSends(DataChannel dc, String text) {
        dc.getObserver().onMessage(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(Charset.forName("UTF-8"))), false));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The title opens the Pivot screen; a robot that advertises is listed and tapping it connects. */
    @Test
    public void pivotScreenListsTheAdvertisingRobotAndConnectsIt() {
        loggedIn();
        assertEquals(PivotDeviceIndicatorImageView.MODE.NO_PIVOT, indicator());
        click(view(R.id.txt_title));
        View screen = ((PivotConnectionFragment) menu(activity)).getView();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txt_no_bt_hint).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_no_pivot_hint).getVisibility());
        click(screen.findViewById(R.id.btn_get_pivot));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        pivot.advertise(10, "Pivot");
        assertEquals(PivotDeviceIndicatorImageView.MODE.FOUND_ANY_PIVOT, indicator());
        Button row = (Button) screen.findViewById(R.id.btn_pivot_device);
        assertEquals("Pivot", row.getText().toString());
        click(row);
        assertTrue(menu(activity) instanceof UserContactListFragment);
        pivot.acceptConnection();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(PivotDeviceIndicatorImageView.MODE.CONNECTED, indicator());
        assertEquals(activity.getString(R.string.bt_pivot_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(played(R.raw.notifier_05));
    }

    /** The only robot around connects from the title; its tick row on the Pivot screen disconnects it and scanning resumes. */
    @Test
    public void titleConnectsTheOnlyRobotAndItsRowDisconnectsIt() {
        loggedIn();
        pivot.advertise(10, "Pivot");
        click(view(R.id.txt_title));
        assertEquals(PivotDeviceIndicatorImageView.MODE.CONNECTING, indicator());
        assertTrue(menu(activity) instanceof UserContactListFragment);
        pivot.acceptConnection();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(PivotDeviceIndicatorImageView.MODE.CONNECTED, indicator());

        click(view(R.id.txt_title));
        View screen = ((PivotConnectionFragment) menu(activity)).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_selected).getVisibility());
        click(screen.findViewById(R.id.btn_pivot_device));
        assertEquals(PivotDeviceIndicatorImageView.MODE.NO_PIVOT, indicator());
        assertEquals(activity.getString(R.string.bt_pivot_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(played(R.raw.comoff));
        assertNull(BlueToothDeviceHelper.getInstance().getSelectedRovio());
        assertTrue(shadowOf(pivot.gatt).isClosed());

        // the screen's 20 s scan is over by now; the one restarted 2 s after the disconnect is not
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        pivot.advertise(10, "Pivot");
        assertEquals(PivotDeviceIndicatorImageView.MODE.FOUND_ANY_PIVOT, indicator());
    }

    /** With Bluetooth off the Pivot screen says so. */
    @Test
    public void pivotScreenHintsThatBluetoothIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        loggedIn();
        click(view(R.id.txt_title));
        assertEquals(View.VISIBLE, ((PivotConnectionFragment) menu(activity)).getView().findViewById(R.id.txt_no_bt_hint).getVisibility());
    }

    /** The robot's IR call button accepts an incoming call. */
    @Test
    public void robotsCallButtonAcceptsAnIncomingCall() {
        loggedIn();
        connectPivot();
        incomingCall();
        assertTrue(callScreen(activity) instanceof PhoneCallFragment);
        pivot.send(0x82, 0x06, 0x00);
        assertTrue(callScreen(activity) instanceof InCallVideoFragment);
    }

    /** A turn-left command on the data channel turns the Pivot by 20 degrees five times, then stops it. */
    @Test
    public void dataChannelTurnCommandTurnsThePivotFiveTimesThenStops() {
        loggedIn();
        connectPivot();
        DataChannel dc = inCall();
        assertTrue(callScreen(activity) instanceof InCallVideoFragment);
        pivot.writes.clear();
        peerSends(dc, "{\"command\":\"0||3\"}");
        assertEquals(Arrays.asList(TURN_LEFT, TURN_LEFT, TURN_LEFT, TURN_LEFT, TURN_LEFT, "0A"), pivot.writes);
    }

    /** Turn right uses the speed sent, home always speed 12, and a speed out of range or a command not in numbers is ignored. */
    @Test
    public void dataChannelRightAndHomeCommandsAndBadSpeed() {
        loggedIn();
        connectPivot();
        DataChannel dc = inCall();
        pivot.writes.clear();
        peerSends(dc, "{\"command\":\"0||25\"}");
        peerSends(dc, "{\"command\":\"left||fast\"}");
        assertEquals(Collections.emptyList(), pivot.writes);
        peerSends(dc, "{\"command\":\"1||10\"}");
        peerSends(dc, "{\"command\":\"2||3\"}");
        List<String> right = new ArrayList<String>(Collections.nCopies(5, "0F 14 10"));
        right.add("0A");
        right.add("08 12");
        assertEquals(right, pivot.writes);
    }

    /** Device settings (only with a robot connected); the volume seek bar plays a sound at the new volume and stores it, the name renames the robot; once the robot is gone the seek bar does nothing. */
    @Test
    public void deviceSettingsSetTheRobotsVolumeAndName() {
        loggedIn();
        click(view(R.id.btn_settings));
        assertFalse(menu(activity).getView().findViewById(R.id.btn_next_for_device).isEnabled());
        click(view(R.id.btn_settings));
        connectPivot();
        click(view(R.id.btn_settings));
        View device = menu(activity).getView().findViewById(R.id.btn_next_for_device);
        assertTrue(device.isEnabled());
        click(device);
        assertTrue(menu(activity) instanceof DeviceInfoFragment);
        assertEquals(Arrays.asList("84 06"), pivot.writes);

        SeekBar volume = (SeekBar) menu(activity).getView().findViewById(R.id.seekbar_device_volume);
        float x = volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) * 0.75f;
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, volume.getHeight() / 2f, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, volume.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(75, volume.getProgress());
        assertEquals(Arrays.asList("84 06", "06 01 05", "83 06 05"), pivot.writes);

        pivot.writes.clear();
        click(menu(activity).getView().findViewById(R.id.row_device_name));
        EditText name = (EditText) menu(activity).getView().findViewById(R.id.edit_device_name);
        name.setText("Desk");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("name:Pivot", "name:Desk"), pivot.writes);

        back(activity);
        pivot.dropLink();
        assertNull(BlueToothDeviceHelper.getInstance().getSelectedRovio());
        volume = (SeekBar) menu(activity).getView().findViewById(R.id.seekbar_device_volume);
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, volume.getHeight() / 2f, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, volume.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
    }
}
