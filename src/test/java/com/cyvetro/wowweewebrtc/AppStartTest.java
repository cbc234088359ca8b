/*
 * Launches the app and checks the screen it settles on: the main menu fragment, no splash image
 * left and the app title in the title bar.
 */
package com.cyvetro.wowweewebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetro.wowweewebrtc.fragment.MainMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    /** The splash slides away onto the main menu. */
    @Test
    public void splashSlidesAwayOntoMainMenu() {
        CoreActivity activity = StandInPeer.startApp();

        Fragment shown = StandInPeer.menu(activity);
        assertTrue(shown instanceof MainMenuFragment);
        // A null drawable means the splash image is no longer set on its view.
        assertNull(((ImageView) activity.findViewById(R.id.img_splash)).getDrawable());
        assertEquals(activity.getString(R.string.title_name), ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
    }
}
