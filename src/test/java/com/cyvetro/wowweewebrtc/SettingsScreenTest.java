/*
 * Checks the settings screen and the user profile opened from it, with no robot or server. Setup
 * stands in for a login: it sets Utils.user, feeds an empty contact list straight to the activity,
 * then opens settings. The tests cover the stored auto-login flag, the profile's shortened fields,
 * both close buttons and the profile avatar, whose steps are shared with RegisterFormTest.
 */
package com.cyvetro.wowweewebrtc;

import static com.cyvetro.wowweewebrtc.StandInPeer.click;
import static com.cyvetro.wowweewebrtc.StandInPeer.menu;
import static com.cyvetro.wowweewebrtc.StandInPeer.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.cyvetro.wowweewebrtc.fragment.SettingsFragment;
import com.cyvetro.wowweewebrtc.fragment.UserContactListFragment;
import com.cyvetro.wowweewebrtc.fragment.UserProfileFragment;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.util.PreferenceUtils;
import com.cyvetro.wowweewebrtc.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Settings and the user profile (the parts without a robot or server). */
@RunWith(AppTestRunner.class)
public class SettingsScreenTest {

    private CoreActivity activity;

    /** Reaches the contact list as a login does, then opens settings with the title button. */
    @Before
    public void openSettings() throws Exception {
        StandInPeer.resetApp();
        // The arguments are name, password and email, as the profile test's expected texts show;
        // each is longer than 20 characters, so the profile has to shorten all three.
        Utils.user = new RovioUser("Annabel Longname-Smithson", "correct horse battery staple", "annabel.longname@test.example");
        activity = startApp();
        click(activity, R.id.btn_login);
        // Handing the contact list straight to the activity brings up the list screen without any
        // server login.
        activity.socketContactList(new ArrayList<RovioUser>());
        ShadowLooper.idleMainLooper();
        click(activity, R.id.btn_settings);
        assertTrue(menu(activity) instanceof SettingsFragment);
    }

    @After
    public void forgetSession() throws Exception {
        StandInPeer.resetApp();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Auto login is kept in the preferences and shown again; the version shows; close returns. */
    @Test
    public void autoLoginIsStoredVersionShownAndCloseReturns() {
        assertEquals("1.0", text(R.id.txt_app_version));
        CheckBox autoLogin = (CheckBox) activity.findViewById(R.id.checkbox_auto_login);
        assertFalse(autoLogin.isChecked());
        // No looper idle is needed here: the preference is already written when performClick
        // returns, as the next line checks.
        autoLogin.performClick();
        assertTrue(PreferenceUtils.getLoginPreferenceBool(activity, "auto_login"));

        click(activity, R.id.btn_close);
        assertTrue(menu(activity) instanceof UserContactListFragment);
        click(activity, R.id.btn_settings);
        autoLogin = (CheckBox) activity.findViewById(R.id.checkbox_auto_login);
        assertTrue(autoLogin.isChecked());
        autoLogin.performClick();
        assertFalse(PreferenceUtils.getLoginPreferenceBool(activity, "auto_login"));
    }

    /** The profile shows name, email and password cut to 20 characters; close leaves settings too. */
    @Test
    public void profileShowsCroppedFieldsAndCloseReturnsToTheList() {
        click(activity, R.id.btn_next_for_user_profile);
        assertTrue(menu(activity) instanceof UserProfileFragment);
        // The first 20 characters plus an ellipsis: "Annabel Longname-Smi" is the first 20 of the
        // 25-character name.
        assertEquals("Annabel Longname-Smi...", text(R.id.txt_display_name));
        assertEquals("annabel.longname@tes...", text(R.id.txt_email));
        assertEquals("correct horse batter...", text(R.id.txt_password));

        click(activity, R.id.btn_close);
        assertTrue(menu(activity) instanceof UserContactListFragment);
    }

    /** The profile's avatar, as the register form's (RegisterFormTest). */
    @Test
    public void profileAvatarFromTheNewestPhotoOrARebuiltScreen() throws Exception {
        Robolectric.buildContentProvider(RegisterFormTest.MediaProviderStandIn.class).create("media");
        click(activity, R.id.btn_next_for_user_profile);
        RegisterFormTest.newestPhotoAndRebuiltScreenCropIntoTheAvatarFile(activity);
    }
}
