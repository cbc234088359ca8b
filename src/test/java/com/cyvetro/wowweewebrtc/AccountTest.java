package com.cyvetro.wowweewebrtc;

import static com.cyvetro.wowweewebrtc.StandInPeer.back;
import static com.cyvetro.wowweewebrtc.StandInPeer.click;
import static com.cyvetro.wowweewebrtc.StandInPeer.menu;
import static com.cyvetro.wowweewebrtc.StandInPeer.type;
import static com.cyvetro.wowweewebrtc.StandInPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.cyvetro.wowweewebrtc.fragment.ForgotPasswordFragment;
import com.cyvetro.wowweewebrtc.fragment.LoginFragment;
import com.cyvetro.wowweewebrtc.fragment.RegisterFragment;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;
import com.cyvetro.wowweewebrtc.rovioserver.RovioServerConfig;
import com.cyvetro.wowweewebrtc.util.PreferenceUtils;
import com.cyvetro.wowweewebrtc.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;

/** Register, login, forgot password, edit profile. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * resetApp runs before and after each test, so state one test leaves does not reach the next.
     */
    @Before
    @After
    public void reset() throws Exception {
        StandInPeer.resetApp();
    }

    /** Waits for the latest alert dialog to show the given message and title. */
    private static AlertDialog awaitDialog(CoreActivity activity, int title, int message) {
        // Waits until the latest alert dialog shows the given message; the title is compared only
        // afterwards, and a title of 0 skips that check.
        waitFor("dialog " + activity.getString(message), () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && activity.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (title != 0) {
            assertEquals(activity.getString(title), String.valueOf(shadowOf(dialog).getTitle()));
        }
        return dialog;
    }

    private static void fillRegisterForm(CoreActivity activity, String name, String email, String password) {
        type(activity, R.id.edit_display_name, name);
        type(activity, R.id.edit_email, email);
        type(activity, R.id.edit_password, password);
        // The same password fills both fields, so the confirmation always matches.
        type(activity, R.id.edit_confirm_password, password);
    }

    /** POST register → socket → contact list; the account then logs in. */
    @Test
    public void registerShowsContactList() throws Exception {
        CoreActivity activity = StandInPeer.startApp();
        click(activity, R.id.btn_register);
        // nanoTime makes the email new on each run, so the server does not reject it as taken.
        String email = "reg" + System.nanoTime() + "@test.io";
        fillRegisterForm(activity, "Reg", email, "password1");
        click(activity, R.id.btn_register);
        StandInPeer.awaitContactList(activity);
        assertEquals(email, Utils.user.getUsername());
        // The progress dialog is looked up among all dialogs shown so far, as it need not still be
        // showing; its title must be the registering text.
        Dialog spinner = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals(activity.getString(R.string.reg_registering), String.valueOf(shadowOf((ProgressDialog) spinner).getTitle()));
        // A direct login with the new credentials must return status 200, the first element of
        // post's result.
        assertEquals("200", StandInPeer.post("login", "username", email, "password", "password1")[0]);
    }

    /** A taken email gives the registration error dialog and the form stays. */
    @Test
    public void registerTakenEmailShowsError() throws Exception {
        // Registered through the server first, so its email is already taken when the form is
        // sent.
        StandInPeer taken = StandInPeer.register("Taken");
        CoreActivity activity = StandInPeer.startApp();
        click(activity, R.id.btn_register);
        fillRegisterForm(activity, "Other", taken.username, "password9");
        click(activity, R.id.btn_register);
        awaitDialog(activity, R.string.reg_fail_title, R.string.error_accountalreadyexists);
        assertTrue(menu(activity) instanceof RegisterFragment);
    }

    /** HTTP 502 from register falls back to logging in with the same email and password. */
    @Test
    public void registerBadGatewayFallsBackToLogin() throws Exception {
        StandInPeer account = StandInPeer.register("Gateway");
        String standIn = AppTestRunner.useStandInServer();
        // Port 0 picks a free port; every request gets 502 and, through length -1, no body.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            RovioServerConfig.ROVIO_SERVER_URL = standIn; // the login that follows goes to the stand-in
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        gateway.start();
        try {
            CoreActivity activity = StandInPeer.startApp();
            RovioServerConfig.ROVIO_SERVER_URL = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/";
            click(activity, R.id.btn_register);
            fillRegisterForm(activity, "Other", account.username, account.password);
            click(activity, R.id.btn_register);
            StandInPeer.awaitContactList(activity);
            // The nickname is the earlier account's, not the typed "Other", which shows the login
            // fallback ran.
            assertEquals(account.nickname, Utils.user.getNickname());
        } finally {
            // Stops with no delay even when an assertion fails, freeing the port.
            gateway.stop(0);
        }
    }

    /**
     * A wrong password gives the login error dialog, on a new screen too while the last
     * one's is up; the right one logs in, keeps email and password, sets up Bluetooth and the
     * channel manager and shows the contact list.
     */
    @Test
    public void loginWrongThenRightPassword() throws Exception {
        StandInPeer account = StandInPeer.register("Login");
        CoreActivity gone = StandInPeer.startApp();
        StandInPeer.login(gone, account.username, "wrongpass");
        AlertDialog stale = awaitDialog(gone, R.string.authen_fail, R.string.error_authenticationfailed);
        CoreActivity activity = StandInPeer.startApp();
        StandInPeer.login(activity, account.username, "wrongpass");
        // Both dialogs show the same message, so without this wait awaitDialog could match the
        // stale one; assertSame then ties the new dialog to the new screen.
        waitFor("a dialog of the new screen", () -> ShadowAlertDialog.getLatestAlertDialog() != stale);
        AlertDialog dialog = awaitDialog(activity, R.string.authen_fail, R.string.error_authenticationfailed);
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Lets the dismissal run before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(menu(activity) instanceof LoginFragment);

        type(activity, R.id.edit_password, account.password);
        click(activity, R.id.btn_login);
        StandInPeer.awaitContactList(activity);
        assertEquals(account.username, PreferenceUtils.getLoginPreference(activity, "login_email"));
        assertEquals(account.password, PreferenceUtils.getLoginPreference(activity, "login_pwd"));
        assertTrue(BlueToothDeviceHelper.getInstance().isBluetoothInit());
        assertEquals(account.nickname, Utils.user.getNickname());
    }

    /** With auto login on, the stored email and password log in at launch. */
    @Test
    public void autoLoginAtLaunch() throws Exception {
        StandInPeer account = StandInPeer.register("Auto");
        Context context = RuntimeEnvironment.getApplication();
        // Written before startApp, so the app finds the stored login at launch without any tap.
        PreferenceUtils.setLoginPreference(context, "auto_login", true);
        PreferenceUtils.setLoginPreference(context, "login_email", account.username);
        PreferenceUtils.setLoginPreference(context, "login_pwd", account.password);
        CoreActivity activity = StandInPeer.startApp();
        StandInPeer.awaitContactList(activity);
        assertEquals(account.username, Utils.user.getUsername());
    }

    /** POST reset → confirmation dialog; an unknown email → error dialog. */
    @Test
    public void forgotPassword() throws Exception {
        StandInPeer account = StandInPeer.register("Forgot");
        CoreActivity activity = StandInPeer.startApp();
        click(activity, R.id.btn_login);
        click(activity, R.id.btn_forgot_password);
        assertTrue(menu(activity) instanceof ForgotPasswordFragment);
        type(activity, R.id.edit_email, account.username);
        click(activity, R.id.btn_submit);
        AlertDialog dialog = awaitDialog(activity, R.string.forgot_pwd_popup_title, R.string.forgot_pwd_popup_content);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // A fresh nanoTime address is one the server does not know, so the error dialog must show.
        type(activity, R.id.edit_email, "nobody" + System.nanoTime() + "@test.io");
        click(activity, R.id.btn_submit);
        awaitDialog(activity, R.string.forgot_pwd_popup_title, R.string.error_accountdoesnotexists);
    }

    /** Settings → profile → display name sends update nickname; password → success dialog, no spinner left. */
    @Test
    public void editDisplayNameAndPassword() throws Exception {
        StandInPeer account = StandInPeer.register("Profile");
        StandInPeer friend = StandInPeer.register("Friend").connect();
        // The friend adds this account as a contact, so the friend receives contact-list updates
        // carrying its nickname.
        friend.emit("contacts add", account.username);
        friend.await("contacts add", account.username);
        CoreActivity activity = StandInPeer.startAndLogin(account);

        click(activity, R.id.btn_settings);
        click(activity, R.id.btn_next_for_user_profile);
        click(activity, R.id.row_display_name);
        type(activity, R.id.edit_display_name, "Renamed" + account.nickname);
        // No submit is clicked for the name: after typing and idling, the friend's contact list
        // must show the new nickname.
        ShadowLooper.idleMainLooper();
        friend.await("contacts list", "Renamed" + account.nickname);

        back(activity);
        click(activity, R.id.row_password);
        type(activity, R.id.edit_password, "newpassword");
        type(activity, R.id.edit_new_password, "newpassword");
        click(activity, R.id.btn_submit);
        // This success dialog has no title check, hence 0.
        awaitDialog(activity, 0, R.string.setting_pwd_update_success);
        // Every dialog shown so far is checked, so a progress spinner still up after the success
        // dialog fails the test.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("spinner left showing", shown instanceof ProgressDialog && shown.isShowing());
        }
        assertEquals("200", StandInPeer.post("login", "username", account.username, "password", "newpassword")[0]);
        friend.disconnect();
    }
}
