/*
 * Checks CoreActivity's navigation: which fragment the menu shows after each click on the title
 * bar or menu buttons, and what the back key does at each level. Back returns straight from login,
 * register and forgot password. Above login and register, the first press only shows a press-again
 * toast, and a second press made while that toast still shows acts. Above login that second press
 * logs out: it closes the socket and clears the stored password but keeps the stored email. Tests
 * reach the contact list either by a real login as a registered peer or by calling the activity's
 * socket callbacks directly.
 */
package com.cyvetro.wowweewebrtc;

import static com.cyvetro.wowweewebrtc.StandInPeer.back;
import static com.cyvetro.wowweewebrtc.StandInPeer.click;
import static com.cyvetro.wowweewebrtc.StandInPeer.menu;
import static com.cyvetro.wowweewebrtc.StandInPeer.startApp;
import static com.cyvetro.wowweewebrtc.StandInPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvetro.wowweewebrtc.fragment.ForgotPasswordFragment;
import com.cyvetro.wowweewebrtc.fragment.LoginFragment;
import com.cyvetro.wowweewebrtc.fragment.MainMenuFragment;
import com.cyvetro.wowweewebrtc.fragment.PivotConnectionFragment;
import com.cyvetro.wowweewebrtc.fragment.RegisterFragment;
import com.cyvetro.wowweewebrtc.fragment.SearchFragment;
import com.cyvetro.wowweewebrtc.fragment.SettingsFragment;
import com.cyvetro.wowweewebrtc.fragment.UserContactListFragment;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The main menu, and the back rules of CoreActivity.onBackPressed. */
@RunWith(AppTestRunner.class)
public class MainMenuAndBackTest {

    /**
     * Runs before and after each test, so a login, preference or socket left by one test cannot
     * affect the next.
     */
    @Before
    @After
    public void forgetSession() throws Exception {
        StandInPeer.resetApp();
    }

    /**
     * Reads the title bar text, used to check that the screen has returned to the app name.
     */
    private static String title(CoreActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_title)).getText().toString();
    }

    /** Login and register open and go straight back to the menu; "get Pivot" opens the store. */
    @Test
    public void mainMenuOpensLoginRegisterAndTheStore() {
        CoreActivity activity = startApp();

        click(activity, R.id.btn_login);
        assertTrue(menu(activity) instanceof LoginFragment);
        // The back button shows on the login screen and leaves it without any toast.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_back).getVisibility());
        click(activity, R.id.btn_back);
        assertTrue(menu(activity) instanceof MainMenuFragment);

        click(activity, R.id.btn_register);
        assertTrue(menu(activity) instanceof RegisterFragment);
        click(activity, R.id.btn_back);
        assertTrue(menu(activity) instanceof MainMenuFragment);
        assertEquals(activity.getString(R.string.title_name), title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());
        // No toast at all means neither back press went through the press-again rule.
        assertNull(ShadowToast.getLatestToast());

        // The store button must start a view intent for a fixed address carrying tracking
        // parameters.
        click(activity, R.id.btn_get_pivot);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://store.example/?utm_source=app&utm_medium=getpivot&utm_campaign=visit", store.getDataString());
    }

    /**
     * Above login, back first only shows the toast (again once it has gone), and a second
     * press while it shows logs out: socket closed, password forgotten, main menu.
     */
    @Test
    public void backAboveLoginAsksOnceMoreThenLogsOut() throws Exception {
        String email = "back" + System.nanoTime() + "@test.example";
        // Registers the account on the server so the login through the app below succeeds.
        StandInPeer.register("Back", email);
        final CoreActivity activity = startApp();
        StandInPeer.login(activity, email, "password1");
        waitFor("contact list", () -> menu(activity) instanceof UserContactListFragment);
        // The live socket client here is what the later logout must close.
        assertNotNull(RovioSocketConnectionManager.socketClient);

        // The first back keeps the list and only shows the press-again toast.
        back(activity);
        assertTrue(menu(activity) instanceof UserContactListFragment);
        assertEquals(activity.getString(R.string.press_once_more_exit), ShadowToast.getTextOfLatestToast());
        // Three seconds of looper time let the toast expire, so the next press counts as a first
        // press again and shows a second toast instead of logging out.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        back(activity);
        assertTrue(menu(activity) instanceof UserContactListFragment);
        assertEquals(2, ShadowToast.shownToastCount());

        // This press comes while the second toast still shows, so it logs out.
        back(activity);
        assertTrue(menu(activity) instanceof MainMenuFragment);
        assertEquals(activity.getString(R.string.title_name), title(activity));
        assertFalse(activity.isLogin);
        assertNull(RovioSocketConnectionManager.socketClient);
        // The stored password is emptied while the email is kept for the next login.
        assertEquals("", PreferenceUtils.getLoginPreference(activity, "login_pwd"));
        assertEquals(email, PreferenceUtils.getLoginPreference(activity, "login_email"));
    }

    /**
     * Forgot password and login go straight back; above register back asks once more and
     * then returns to the register screen.
     */
    @Test
    public void forgotPasswordGoesStraightBackAndRegisterAsksOnceMore() {
        CoreActivity activity = startApp();
        click(activity, R.id.btn_login);
        click(activity, R.id.btn_forgot_password);
        assertTrue(menu(activity) instanceof ForgotPasswordFragment);
        // Back from forgot password lands on login, not on the menu.
        click(activity, R.id.btn_back);
        assertTrue(menu(activity) instanceof LoginFragment);
        click(activity, R.id.btn_back);
        assertTrue(menu(activity) instanceof MainMenuFragment);
        assertNull(ShadowToast.getLatestToast());

        click(activity, R.id.btn_register);
        // An empty contact list callback brings up the contact list above the register screen
        // without any server.
        activity.socketContactList(new ArrayList<RovioUser>());
        // Idles the looper so the switch to the list has run before the menu is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(menu(activity) instanceof UserContactListFragment);
        back(activity);
        assertTrue(menu(activity) instanceof UserContactListFragment);
        // Exactly one toast shows the first press was only the warning.
        assertEquals(1, ShadowToast.shownToastCount());
        back(activity);
        // Above register, the second press returns to register instead of logging out.
        assertTrue(menu(activity) instanceof RegisterFragment);
    }

    /**
     * The title bar's settings, Pivot (title) and add buttons replace each other's screens
     * instead of stacking them, so back from the contact list still reaches the login rule.
     */
    @Test
    public void titleButtonsReplaceEachOtherAboveTheContactList() {
        CoreActivity activity = startApp();
        click(activity, R.id.btn_login);
        // Calls the connection callback and then pushes an empty list, which reaches the contact
        // list above login without a server.
        activity.socketDidConnected(false, null);
        activity.socketContactList(new ArrayList<RovioUser>());
        ShadowLooper.idleMainLooper();
        assertTrue(menu(activity) instanceof UserContactListFragment);

        click(activity, R.id.btn_settings);
        assertTrue(menu(activity) instanceof SettingsFragment);
        // Pressing settings again while settings shows returns to the list, so the button toggles.
        click(activity, R.id.btn_settings);
        assertTrue(menu(activity) instanceof UserContactListFragment);

        click(activity, R.id.txt_title);
        assertTrue(menu(activity) instanceof PivotConnectionFragment);
        // Each title button swaps the current screen instead of adding one, so a single back
        // returns to the list.
        click(activity, R.id.btn_settings);
        assertTrue(menu(activity) instanceof SettingsFragment);
        click(activity, R.id.btn_add);
        assertTrue(menu(activity) instanceof SearchFragment);
        click(activity, R.id.btn_back);
        assertTrue(menu(activity) instanceof UserContactListFragment);
        assertNull(ShadowToast.getLatestToast());

        // The list is still the screen above login, so back shows the press-again toast.
        back(activity);
        assertTrue(menu(activity) instanceof UserContactListFragment);
        assertEquals(activity.getString(R.string.press_once_more_exit), ShadowToast.getTextOfLatestToast());
    }

    /** The auto-login setting: the app starts on the login screen once; back stays on the menu. */
    @Test
    public void autoLoginOpensTheLoginScreenOnlyAtLaunch() {
        // Sets the auto-login preference before launch, so the app opens on the login screen.
        PreferenceUtils.setLoginPreference(RuntimeEnvironment.getApplication(), "auto_login", true);
        CoreActivity activity = startApp();
        assertTrue(menu(activity) instanceof LoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_back).getVisibility());

        click(activity, R.id.btn_back);
        // Five seconds of looper time show that auto-login does not reopen the login screen once
        // it has been left.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(menu(activity) instanceof MainMenuFragment);
        assertEquals(activity.getString(R.string.title_name), title(activity));
    }
}
