package com.cyvetro.wowweewebrtc;

import static com.cyvetro.wowweewebrtc.ContactsTest.accountWith;
import static com.cyvetro.wowweewebrtc.ContactsTest.awaitToast;
import static com.cyvetro.wowweewebrtc.ContactsTest.loginSeeing;
import static com.cyvetro.wowweewebrtc.ContactsTest.row;
import static com.cyvetro.wowweewebrtc.StandInPeer.callScreen;
import static com.cyvetro.wowweewebrtc.StandInPeer.menu;
import static com.cyvetro.wowweewebrtc.StandInPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvetro.wowweewebrtc.fragment.InCallVideoFragment;
import com.cyvetro.wowweewebrtc.fragment.PhoneCallFragment;
import com.cyvetro.wowweewebrtc.fragment.UserContactListFragment;
import com.cyvetro.wowweewebrtc.util.AppRTCGLView;
import com.cyvetro.wowweewebrtc.util.RTCWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.DataChannel;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;


/** Calling a friend, incoming calls, the in-call screen. */
@RunWith(AppTestRunner.class)
public class CallTest {

    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";

    @Before
    @After
    public void reset() throws Exception {
        StandInPeer.resetApp();
    }

    /** Waits for the call container to show this screen, or nothing for null. */
    private static void awaitCallScreen(CoreActivity activity, Class<? extends Fragment> screen) {
        waitFor(screen == null ? "no call screen" : screen.getSimpleName(), () -> screen == null
                ? callScreen(activity) == null
                : screen.isInstance(callScreen(activity)) && callScreen(activity).getView() != null);
    }

    /** The peer gets bye and the call screen closes onto the contact list, without the back toast. */
    private static void awaitHangUp(CoreActivity activity, StandInPeer peer) throws Exception {
        peer.awaitMsg("bye");
        awaitCallScreen(activity, null);
        assertTrue(menu(activity) instanceof UserContactListFragment);
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.press_once_more_exit)));
    }

    private static void offer(StandInPeer from, StandInPeer to) throws Exception {
        from.sendMsg(to.username, "offer", new JSONObject().put("type", "offer").put("sdp", SDP));
    }

    private static View callView(CoreActivity activity, int id) {
        return callScreen(activity).getView().findViewById(id);
    }

    private static String callTitle(CoreActivity activity) {
        return ((TextView) callView(activity, R.id.call_title)).getText().toString();
    }

    /**
     * An offline contact gives a toast; an online one the calling screen and an offer over
     * msg; end there sends bye. Called again, the friend's answer brings the video screen and a
     * later candidate goes straight to the connection; there the friend's robot shows the Pivot
     * buttons and a tap on left sends one command; the friend's bye closes it and a call at once
     * reaches the friend.
     */
    @Test
    public void callFriend() throws Exception {
        StandInPeer off = StandInPeer.register("Off");
        StandInPeer friend = StandInPeer.register("Friend").connect();
        StandInPeer me = accountWith(friend, off);
        CoreActivity activity = loginSeeing(me, friend, off);

        row(activity, off).performClick();
        awaitToast(activity.getString(R.string.fd_list_clik_offline_user).replace("%@", off.nickname));
        assertNull(callScreen(activity));

        row(activity, friend).performClick();
        awaitCallScreen(activity, PhoneCallFragment.class);
        assertEquals(activity.getString(R.string.calling), callTitle(activity));
        JSONObject offer = friend.awaitMsg("offer");
        assertEquals(me.username, offer.getString("from"));
        assertTrue(offer.getJSONObject("payload").getString("sdp").startsWith("v=0"));
        callView(activity, R.id.call_end_btn).performClick();
        awaitHangUp(activity, friend);

        row(activity, friend).performClick();
        friend.awaitMsg("offer");
        friend.sendMsg(me.username, "answer", new JSONObject().put("type", "answer").put("sdp", SDP));
        awaitCallScreen(activity, InCallVideoFragment.class);
        friend.sendMsg(me.username, "candidate", new JSONObject().put("id", "audio").put("label", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host"));
        friend.sendMsg(me.username, "rovioType", new JSONObject().put("rovioType", 2));
        View left = callView(activity, R.id.video_left_btn);
        waitFor("pivot buttons", () -> left.getVisibility() == View.VISIBLE);
        assertNull("a candidate after the answer waits in the queue", ReflectionHelpers.getField(RTCWorker.getInstance(), "queuedRemoteCandidates"));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DataChannel dc = ReflectionHelpers.getField(RTCWorker.getInstance(), "dc");
        assertEquals(1, dc.getSent().size());
        assertEquals("{\"command\":\"0||3\"}", StandardCharsets.UTF_8.decode(dc.getSent().get(0).data).toString());

        friend.sendMsg(me.username, "bye", new JSONObject().put("type", "bye"));
        awaitCallScreen(activity, null);
        row(activity, friend).performClick(); // the socket stayed up: the next offer gets through
        friend.awaitMsg("offer");
        friend.disconnect();
    }

    /**
     * A friend's offer rings with the incoming screen; reject sends bye and closes it. The
     * next offer is accepted: answer over msg and the video screen. There, this side's screen
     * size goes out, mute and unmute, a screensize message resizes the video, end call sends bye and
     * closes the screen.
     */
    @Test
    public void incomingCallRejectThenAcceptAndEnd() throws Exception {
        StandInPeer friend = StandInPeer.register("Friend").connect();
        StandInPeer me = accountWith(friend);
        CoreActivity activity = StandInPeer.startAndLogin(me);

        offer(friend, me);
        awaitCallScreen(activity, PhoneCallFragment.class);
        assertEquals(activity.getString(R.string.incoming_call), callTitle(activity));
        assertEquals(friend.nickname, ((TextView) callView(activity, R.id.call_name)).getText().toString());
        assertEquals(View.VISIBLE, callView(activity, R.id.call_accept_btn).getVisibility());
        callView(activity, R.id.call_reject_btn).performClick();
        awaitHangUp(activity, friend);

        offer(friend, me);
        awaitCallScreen(activity, PhoneCallFragment.class);
        callView(activity, R.id.call_accept_btn).performClick();
        awaitCallScreen(activity, InCallVideoFragment.class);
        assertEquals(me.username, friend.awaitMsg("answer").getString("from"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(friend.awaitMsg("screensize").getJSONObject("payload").getInt("rotatewidth") > 0);

        View sound = callView(activity, R.id.video_sound_btn);
        sound.performClick();
        assertFalse(RTCWorker.getInstance().localAudioEnabled());
        assertEquals(R.drawable.btn_incall_audio_off, shadowOf(sound.getBackground()).getCreatedFromResId());
        sound.performClick();
        assertTrue(RTCWorker.getInstance().localAudioEnabled());

        ViewGroup video = (ViewGroup) callView(activity, R.id.video_view);
        assertTrue(video.getChildAt(0) instanceof AppRTCGLView);
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(display);
        friend.sendMsg(me.username, "screensize", new JSONObject().put("rotatewidth", 1000).put("rotateheight", 500));
        waitFor("video resized", () -> video.getChildAt(0).getLayoutParams().width == display.x * 2);
        video.getChildAt(0).measure(0, 0); // a landscape peer on this portrait screen: a wide picture
        assertEquals(display.x * display.x / display.y, video.getChildAt(0).getMeasuredHeight());

        callView(activity, R.id.video_end_btn).performClick();
        awaitHangUp(activity, friend);
        friend.disconnect();
    }

    /** After rejecting a caller not in the contacts, accept there adds the caller. */
    @Test
    public void strangerCallOffersAddUser() throws Exception {
        StandInPeer stranger = StandInPeer.register("Stranger").connect();
        StandInPeer me = StandInPeer.register("Me");
        CoreActivity activity = StandInPeer.startAndLogin(me);

        offer(stranger, me);
        awaitCallScreen(activity, PhoneCallFragment.class);
        callView(activity, R.id.call_reject_btn).performClick();
        stranger.awaitMsg("bye");
        PhoneCallFragment screen = (PhoneCallFragment) callScreen(activity);
        assertTrue(screen.isAdduser());
        assertEquals(activity.getString(R.string.call_end), callTitle(activity));
        assertEquals(View.VISIBLE, callView(activity, R.id.call_end).getVisibility());

        callView(activity, R.id.call_accept_btn).performClick();
        stranger.await("contacts list", me.username);
        awaitCallScreen(activity, null);
        stranger.disconnect();
    }
}
