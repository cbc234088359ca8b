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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    /** Job 1: the splash slides away onto the main menu. */
    @Test
    public void splashSlidesAwayOntoMainMenu() {
        CoreActivity activity = Robolectric.buildActivity(CoreActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.layout_login_content);
        assertTrue(shown instanceof MainMenuFragment);
        assertNull(((ImageView) activity.findViewById(R.id.img_splash)).getDrawable());
        assertEquals(activity.getString(R.string.title_name), ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
    }
}
