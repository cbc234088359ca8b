package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.util.FragmentHelper;
import com.cyvetro.wowweewebrtc.util.PreferenceUtils;

/**
 * Root screen with login, register and the "get Pivot" store link. At launch, with auto login
 * on, it goes on to the login screen, which then logs in by itself.
 */
public class MainMenuFragment extends BaseFragment {

    /** the same store page the Pivot connection screen opens */
    private static final String GET_PIVOT_URL = "http://store.example/?utm_source=app&utm_medium=getpivot&utm_campaign=visit";

    /** auto login is looked at only on the first view, so coming back here stays here */
    private boolean isAutoLoginChecked = false;

    public MainMenuFragment() {
        super(R.layout.fragment_main_menu);
    }

    @Override
    public void _onCreateView(View view) {
        final ImageView splashImageView = (ImageView) ((Activity) context).findViewById(R.id.img_splash);
        // While the splash shows, the title stays as it is; CoreActivity sets it up when the
        // splash has slid away.
        if (!isSplashShowing(splashImageView)) {
            ((CoreActivity) context).setupTitleAndBackground(CoreActivity.TITLE_MODE.MAIN_MENU);
        }

        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.switchFragment(getFragmentManager(), new LoginFragment(), R.id.layout_login_content, true);
            }
        });

        view.findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.switchFragment(getFragmentManager(), new RegisterFragment(), R.id.layout_login_content, true);
            }
        });

        view.findViewById(R.id.btn_get_pivot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(GET_PIVOT_URL));
                context.startActivity(i);
            }
        });

        // Only the root screen goes on, not the main menu that logout puts above it.
        if (!isAutoLoginChecked) {
            isAutoLoginChecked = true;
            boolean isAutoLogin = PreferenceUtils.getLoginPreferenceBool(context, "auto_login");
            if (isAutoLogin && FragmentHelper.getPreviousFragment(getFragmentManager()) == null) {
                showLoginAfterSplash(splashImageView);
            }
        }
    }

    /**
     * CoreActivity releases the splash image when the splash has slid away.
     */
    private boolean isSplashShowing(ImageView splashImageView) {
        return splashImageView.getDrawable() != null;
    }

    /**
     * Waits for the splash to go before switching, because the end of the splash sets up the
     * title for the login screen, which would overwrite the title of any screen the login had
     * reached by then.
     */
    private void showLoginAfterSplash(final ImageView splashImageView) {
        if (!isSplashShowing(splashImageView)) {
            showLogin();
            return;
        }
        splashImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!isSplashShowing(splashImageView)) {
                    splashImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    showLogin();
                }
                return true;
            }
        });
    }

    private void showLogin() {
        FragmentHelper.switchFragment(((Activity) context).getFragmentManager(), new LoginFragment(), R.id.layout_login_content, true);
    }
}
