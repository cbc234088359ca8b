package com.cyvetro.wowweewebrtc;

import static com.cyvetro.wowweewebrtc.StandInPeer.click;
import static com.cyvetro.wowweewebrtc.StandInPeer.type;
import static com.cyvetro.wowweewebrtc.StandInPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetro.util.JsonHelper;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.util.RTCWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

/** The legacy screens UserRegisterActivity, UserContactListActivity and MainActivity. */
@RunWith(AppTestRunner.class)
public class LegacyScreensTest {

    /**
     * Holds the process-wide handler in force before each test, so a handler installed during the
     * test does not outlive it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void forgetSession() throws Exception {
        StandInPeer.resetApp();
        // Read after the reset, so the saved handler is the one in force when the test body
        // begins.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restore() throws Exception {
        // MainActivity installs its own handler for the whole process
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        StandInPeer.resetApp();
    }

    private static Intent next(Activity activity) {
        // Robolectric returns null when nothing was started, so callers' getComponent would then
        // throw.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String offerFrom(String caller) {
        // Builds an offer signaling message from the given caller, with a minimal session
        // description as its payload.
        return "{\"type\":\"offer\",\"from\":\"" + caller + "\",\"payload\":{\"type\":\"offer\",\"sdp\":\"v=0\"}}";
    }

    /** Types into the legacy form and presses one of its buttons; the next screen starts on success. */
    private static Intent submit(int button, String nickname, String email) throws Exception {
        // Each call builds a new form activity, so repeated submits start from an empty form.
        final UserRegisterActivity form = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(form, R.id.nickname, nickname);
        type(form, R.id.email, email);
        // Every submit uses the same password, and the direct login check below relies on it.
        type(form, R.id.password, "password1");
        click(form, button);
        // Polls until the form finishes, so the intent read next is the one it started.
        waitFor("form finishing", form::isFinishing);
        return next(form);
    }

    /** Register and login lead to the contact list; "test google" opens the Google-channel screen. */
    @Test
    public void registerAndLoginOpenTheContactList() throws Exception {
        AppTestRunner.useStandInServer();
        // The nanoTime suffix makes the email unique per run, so registration does not collide
        // with an earlier account.
        String email = "legacy" + System.nanoTime() + "@test.example";
        assertEquals(UserContactListActivity.class.getName(), submit(R.id.register_user, "Legacy", email).getComponent().getClassName());
        // Posts a login straight to the server to show the registered password was stored; the
        // first element of the answer is compared with status 200.
        assertEquals("200", StandInPeer.post("login", "username", email, "password", "password1")[0]);
        // The reset between register and login makes the login go through the form without a
        // remembered session; the empty nickname shows login does not need one.
        StandInPeer.resetApp();
        assertEquals(UserContactListActivity.class.getName(), submit(R.id.login_user, "", email).getComponent().getClassName());

        // A fresh form for the channel-screen button, whose next screen is read without waiting on
        // any server answer.
        UserRegisterActivity form = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        click(form, R.id.test_google);
        assertEquals(MainActivity.class.getName(), next(form).getComponent().getClassName());
    }

    /**
     * Socket events reach the contact list (it is the socket's result handler): the list
     * fills, presence updates a row; offline call is refused; an answered call shows the in-call
     * view with the friend's robot buttons until the friend hangs up; delete and logout go to the
     * server.
     */
    @Test
    public void contactListFollowsSocketEventsAndButtons() throws Exception {
        String bob = "bob" + System.nanoTime() + "@test.example";
        // The friend gets a known email so the app can add it by that address.
        StandInPeer friend = StandInPeer.register("Bob", bob);
        // Ann registers through the form, and the intent it starts is used to open the list
        // activity as her.
        Intent open = submit(R.id.register_user, "Ann", "ann" + System.nanoTime() + "@test.example");
        UserContactListActivity list = Robolectric.buildActivity(UserContactListActivity.class, open).setup().get();
        final ListView rows = (ListView) list.findViewById(R.id.user_contact_list);

        // Sends the add event on the app's own socket, so the row appears only through the
        // server's reply.
        RovioSocketConnectionManager.getInstance().sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_CONTACT_ADD, JsonHelper.toJsonArr(bob));
        waitFor("bob's row", () -> rows.getChildCount() == 1);
        TextView rowTitle = (TextView) rows.getChildAt(0).findViewById(R.id.fd_list_title);
        // A row title is the nickname followed by the presence in parentheses.
        assertEquals("Bob(offline)", rowTitle.getText().toString());
        rows.getChildAt(0).findViewById(R.id.fd_list_call_btn).performClick();
        // Calling an offline friend shows this toast.
        assertEquals("Bob is offline and cannot be called", ShadowToast.getTextOfLatestToast());

        friend.connect();
        waitFor("bob online", () -> {
            // Repopulates the list's items on each poll so the row title reflects the latest
            // presence before it is read.
            shadowOf(rows).populateItems();
            return "Bob(online)".equals(((TextView) rows.getChildAt(0).findViewById(R.id.fd_list_title)).getText().toString());
        });

        rows.getChildAt(0).findViewById(R.id.fd_list_call_btn).performClick();
        // The friend waits for the offer and takes the app's id from its from field, which it uses
        // as the address for every reply.
        String me = friend.awaitMsg("offer").getString("from");
        friend.sendMsg(me, "answer", new JSONObject().put("type", "answer").put("sdp", "v=0\r\n"));
        View inCall = list.findViewById(R.id.video_group_layout);
        waitFor("in-call view", () -> inCall.getVisibility() == View.VISIBLE);
        // The friend announces its robot type; with this value the left button must become
        // visible.
        friend.sendMsg(me, "rovioType", new JSONObject().put("rovioType", 2));
        waitFor("pivot buttons", () -> list.findViewById(R.id.video_left_btn).getVisibility() == View.VISIBLE);
        friend.sendMsg(me, "bye", new JSONObject().put("type", "bye"));
        // Hang-up hides the call view as INVISIBLE, not GONE.
        waitFor("in-call view hidden", () -> inCall.getVisibility() == View.INVISIBLE);

        rows.getChildAt(0).findViewById(R.id.fd_list_delete_btn).performClick();
        // Checks the adapter, whose count follows the data rather than the laid-out children.
        waitFor("bob's row deleted", () -> rows.getAdapter().getCount() == 0);

        click(list, R.id.logout_btn);
        // Logout starts the form, finishes the list and clears the static socket client.
        assertEquals(UserRegisterActivity.class.getName(), next(list).getComponent().getClassName());
        assertTrue(list.isFinishing());
        assertNull(RovioSocketConnectionManager.socketClient);
        friend.disconnect();
    }

    /** An incoming call on the contact list is prompted; answering shows the in-call view, end hides it. */
    @Test
    public void contactListAnswersACallIntoTheInCallView() throws Exception {
        // Sets an empty ICE server list before a call is answered, as this test never logs in.
        RovioServerManager.getInstance().setIceServerList(new ArrayList<Map<String, String>>());
        // Built without an intent, so the list receives only what the test injects.
        UserContactListActivity list = Robolectric.buildActivity(UserContactListActivity.class).setup().get();
        View inCall = list.findViewById(R.id.video_group_layout);
        assertEquals(View.INVISIBLE, inCall.getVisibility());

        // Feeds the offer straight into signal handling, wrapped in an array like socket event
        // arguments.
        RovioSocketConnectionManager.getInstance().processSignalMessage(new JSONArray().put(new JSONObject(offerFrom("ann"))));
        // Idles the main looper so the prompt has been shown before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("View call from", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, inCall.getVisibility());

        click(list, R.id.video_end_btn);
        assertEquals(View.INVISIBLE, inCall.getVisibility());
        // Ending the call leaves the shared worker with no targets.
        assertTrue(RTCWorker.getInstance().getTargetIdList().isEmpty());
    }

    /** The Google-channel screen prompts an incoming call, hangs up, and goes back to registration. */
    @Test
    public void googleChannelScreenPromptsHangsUpAndReturnsToRegistration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Hands the raw offer text to the channel manager; the dialog is read right after without
        // idling, so the prompt appears without a looper pass.
        main.channelManager.processMessage(offerFrom("caller2"));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("View call from", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.video_group_layout).getVisibility());
        // The answered caller becomes the first call target.
        assertEquals("caller2", RTCWorker.getInstance().getTargetIdList().get(0));

        click(main, R.id.hangup_btn);
        // Hang-up empties the target list.
        assertTrue(RTCWorker.getInstance().getTargetIdList().isEmpty());

        click(main, R.id.reg_user_btn);
        assertEquals(UserRegisterActivity.class.getName(), next(main).getComponent().getClassName());
        // Going to registration starts the form and finishes this screen.
        assertTrue(main.isFinishing());
    }
}
