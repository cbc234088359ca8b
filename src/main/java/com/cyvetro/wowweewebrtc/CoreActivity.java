/*
 * Runs the app's single screen host: a splash image that slides away, a login background that pans
 * endlessly, a title bar with back, add and settings buttons plus a Pivot device indicator, and
 * two fragment containers, R.id.layout_login_content for menus and R.id.layout_incall_video for
 * calls. Results reach it through four channels: login, registration and forgot-password results
 * arrive as Observer updates, socket-server events through the socket handler, call events from
 * the channel manager, and Pivot events from BlueToothDeviceHelper. A successful login in update()
 * stores the user and token, socketServerConnect() opens the socket, and socketDidConnected() then
 * sets up Bluetooth and the channel manager once per login. After that the contact list arrives
 * and is shown. Shared state is isLogin, isInitBtLibrary, Utils.user and the LoginTransaction
 * token. logout() resets all of it, and leaving the app while isLogin is set schedules a full
 * shutdown unless the activity resumes.
 */
package com.cyvetro.wowweewebrtc;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rampo.updatechecker.UpdateChecker;
import com.sbstrm.appirater.Appirater;
import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioPilotRobotFinder;
import com.cyvetro.util.SimpleAudioPlayer;
import com.cyvetro.util.ViewUtility;
import com.cyvetro.wowweewebrtc.channel.BaseChannelManager;
import com.cyvetro.wowweewebrtc.fragment.BaseFragment;
import com.cyvetro.wowweewebrtc.fragment.ForgotPasswordFragment;
import com.cyvetro.wowweewebrtc.fragment.InCallVideoFragment;
import com.cyvetro.wowweewebrtc.fragment.LoginFragment;
import com.cyvetro.wowweewebrtc.fragment.MainMenuFragment;
import com.cyvetro.wowweewebrtc.fragment.PhoneCallFragment;
import com.cyvetro.wowweewebrtc.fragment.PivotConnectionFragment;
import com.cyvetro.wowweewebrtc.fragment.RegisterFragment;
import com.cyvetro.wowweewebrtc.fragment.SearchFragment;
import com.cyvetro.wowweewebrtc.fragment.SettingsFragment;
import com.cyvetro.wowweewebrtc.fragment.UserContactListFragment;
import com.cyvetro.wowweewebrtc.fragment.UserProfileFragment;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;
import com.cyvetro.wowweewebrtc.rovioserver.ResponseStatus;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionResultHander;
import com.cyvetro.wowweewebrtc.rovioserver.async.RovioUserLoginThread;
import com.cyvetro.wowweewebrtc.rovioserver.async.RovioUserUploadAvatarThread;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.ui.LoginBgImageView;
import com.cyvetro.wowweewebrtc.ui.OnMeasureAdapter;
import com.cyvetro.wowweewebrtc.ui.PivotDeviceIndicatorImageView;
import com.cyvetro.wowweewebrtc.ui.SplashBgImageView;
import com.cyvetro.wowweewebrtc.util.AvatarImageUtil;
import com.cyvetro.wowweewebrtc.util.FragmentHelper;
import com.cyvetro.wowweewebrtc.util.LoginTransaction;
import com.cyvetro.wowweewebrtc.util.PivotDialogUtil;
import com.cyvetro.wowweewebrtc.util.PopupHandler;
import com.cyvetro.wowweewebrtc.util.PreferenceUtils;
import com.cyvetro.wowweewebrtc.util.RTCWorker;
import com.cyvetro.wowweewebrtc.util.Utils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several callbacks below wrap their work in runOnUiThread, because fragment and view changes must
 * run on the main thread. runOnUiThread runs the work at once when the caller is already on that
 * thread.
 */
public class CoreActivity extends FragmentActivity implements Observer, RovioSocketConnectionResultHander, BaseChannelManager.BaseChannelHandler,
        BlueToothDeviceHelper.BlueToothDeviceListener, BlueToothDeviceHelper.PivotConnectionInterface {

    /**
     * splash display time
     */
    private final int SPLASH_WAIT_TIME = 2000;

    /**
     * splash animation time
     */
    private final int SPLASH_ANIMATION_TIME = 1000;

    /**
     * login background animation time
     */
    private final int LOGIN_BG_ANIMATION_TIME = 10000;

    /**
     * login background animation time for landscape
     */
    private final int LOGIN_BG_ANIMATION_TIME_FOR_LAND = 17777;

    /**
     * use logout and set value to false.
     */
    public boolean isLogin;

    /**
     * animation of login background
     */
    private ObjectAnimator loginBgImageViewAnime;

    /**
     * background image
     */
    private LoginBgImageView loginBgImageView;

    /**
     * indicator
     */
    private PivotDeviceIndicatorImageView pivotDeviceIndicatorImageView;

    /**
     * Holds the delayed shutdown that onPause schedules and onResume cancels. It is created on the
     * main thread, so the shutdown also runs there.
     */
    private Handler quitAppHandler;

    /**
     * The shutdown task itself. It is kept so that removeCallbacks can cancel exactly this task.
     */
    private Runnable quitAppRunnable;

    /**
     * back button
     */
    private View backButton;

    /**
     * Shown only in the CONTACT_LIST, SETTINGS and PIVOT_CONNECT modes.
     */
    private View addButton;

    /**
     * Shown in the same modes as addButton. A press toggles the settings screen.
     */
    private View settingsButton;

    /**
     * title type
     */
    public static enum TITLE_MODE {
        /**
         * Each mode selects a set of visible title-bar controls in setupTitleAndBackground. The
         * title click listener also uses the mode to decide whether a tap acts at all.
         */
        NONE, MAIN_MENU, LOGIN, REGISTER, FORGOT_PASSWORD, CONTACT_LIST, ADD_FRIEND, SETTINGS, EDIT_PROFILE, PIVOT_CONNECT, EDIT_DEVICE
    }

    /**
     * title
     */
    private TextView titleTextView;

    /**
     * Last mode passed to setupTitleAndBackground. The title click listener reads it.
     */
    private TITLE_MODE titleMode = TITLE_MODE.NONE;

    /** toast when back key is pushed */
    private Toast backToast = null;

    /** uptime until which backToast shows (Toast.LENGTH_SHORT is 2 s); 0 when it is not showing */
    private long backToastHideTime = 0;

    /** sound id of hangup */
    public static final int SOUND_HANGUP = R.raw.button1;

    /** sound id of ring */
    public static final int SOUND_RING = R.raw.ringing_phone_mike_koenig_1503628110;

    /**
     * Set when the socket first connects after login, and handed to RovioPilotRobotFinder.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Makes the Bluetooth and channel-manager setup in socketDidConnected run once. logout clears
     * it, so the next successful connection repeats the setup.
     */
    private boolean isInitBtLibrary;

    /**
     * image loader option
     */
    DisplayImageOptions displayOptions;

    /**
     * Built in onCreate, so this returns null if called before onCreate.
     */
    public DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }

    /**
     * The splash slide, the background pan and the main-menu fragment all start from here on
     * independent timers and callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_core);

        // lock phones to portrait
        boolean isTabletSize = getResources().getBoolean(R.bool.isTablet);
        // Only phones are locked to portrait. Tablets keep whatever orientation the system gives.
        if (!isTabletSize) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // keep screen wake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The splash animation waits for this view's measured size, which arrives through the
        // listener below.
        final SplashBgImageView splashImageView = (SplashBgImageView) findViewById(R.id.img_splash);
        splashImageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        splashImageView.setOnMeasureListener(new OnMeasureAdapter.Listener() {

            @Override
            public void ready(int width, int height) {
                // The view slides up by its height minus its minimum height, leaving the minimum
                // height showing. For example, a measured height of 1920 with a minimum of 400
                // ends at translationY -1520.
                ObjectAnimator anime = ObjectAnimator.ofFloat(splashImageView, "translationY", 0, splashImageView.getMinimumHeight() - height);
                anime.addListener(new Animator.AnimatorListener() {

                    public void onAnimationStart(Animator animator) {
                    }

                    public void onAnimationRepeat(Animator animator) {
                    }

                    // The screen chosen here only sets the title and background. The fragment
                    // itself comes from the post() call further down.
                    public void onAnimationEnd(Animator animator) {
                        // release splash image
                        splashImageView.setImageDrawable(null);
                        // Reads the stored "auto_login" flag to pick between the two modes below.
                        boolean isAutoLogin = PreferenceUtils.getLoginPreferenceBool(CoreActivity.this, "auto_login");

                        // display login page on auto login, otherwise the main menu
                        if (isAutoLogin) {
                            setupTitleAndBackground(TITLE_MODE.LOGIN);
                        } else {
                            setupTitleAndBackground(TITLE_MODE.MAIN_MENU);
                        }
                    }

                    public void onAnimationCancel(Animator animator) {
                    }
                });

                // With a delay of 1000 ms and a duration of 2000 ms, the slide runs from 1 s to 3
                // s after start. The overshoot interpolator makes it dip briefly past both ends.
                anime.setDuration(SPLASH_ANIMATION_TIME * 2);
                anime.setStartDelay(SPLASH_ANIMATION_TIME);
                anime.setInterpolator(new AnticipateOvershootInterpolator(1f, 1f));
                anime.start();
            }
        });

        // init background
        loginBgImageView = (LoginBgImageView) findViewById(R.id.img_bg);
        // ObjectAnimator drives the "imageOffsetX" property through its setter by reflection. The
        // offset runs from 0 to 1, one pass every LOGIN_BG_ANIMATION_TIME ms.
        ObjectAnimator anime = ObjectAnimator.ofFloat(loginBgImageView, "imageOffsetX", 0, 1);
        anime.setDuration(LOGIN_BG_ANIMATION_TIME);
        // A delay of 3000 ms starts the pan just as the splash slide ends (1000 ms delay plus 2000
        // ms duration).
        anime.setStartDelay(SPLASH_ANIMATION_TIME * 3);
        anime.setInterpolator(new LinearInterpolator());
        // REVERSE with INFINITE repeats pans the image back and forth for as long as the animator
        // runs.
        anime.setRepeatMode(ObjectAnimator.REVERSE);
        anime.setRepeatCount(ObjectAnimator.INFINITE);
        anime.start();
        // Kept so that onConfigurationChanged can change the pan speed in place.
        loginBgImageViewAnime = anime;

        // init button
        backButton = findViewById(R.id.btn_back);
        // Goes through onBackPressed, so the double-press exit prompt and the logout rules apply
        // to this button too.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // If the Pivot connection or settings screen is on top, it is popped first. The search
        // screen then stacks on the screen beneath, not on top of the overlay. The class checks
        // are exact, so subclasses do not match.
        addButton = findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_login_content);
                if (fragment != null && (fragment.getClass() == PivotConnectionFragment.class || fragment.getClass() == SettingsFragment.class)) {
                    onBackPressed();
                }
                FragmentHelper.switchFragment(getFragmentManager(), new SearchFragment(), R.id.layout_login_content, true);

            }
        });

        // Toggles settings. A press while settings is showing pops it. Otherwise any Pivot
        // connection screen is popped, then settings is pushed onto the back stack.
        settingsButton = findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_login_content);
                if (fragment != null && fragment.getClass() == SettingsFragment.class) {
                    onBackPressed();
                } else {
                    if (fragment != null && fragment.getClass() == PivotConnectionFragment.class) {
                        onBackPressed();
                    }
                    FragmentHelper.switchFragment(getFragmentManager(), new SettingsFragment(), R.id.layout_login_content, true);
                }
            }
        });

        // If the Bluetooth helper is already initialized, the indicator is brought up to date with
        // its lists. It shows CONNECTED when any device is connected and FOUND_ANY_PIVOT when
        // devices are only found. With no devices, the indicator keeps its default mode.
        pivotDeviceIndicatorImageView = (PivotDeviceIndicatorImageView) findViewById(R.id.img_status);
        if (BlueToothDeviceHelper.getInstance().isBluetoothInit()) {
            // if bluetooth has been init
            if (BlueToothDeviceHelper.getInstance().getDeviceList().size() > 0) {
                // display
                if (BlueToothDeviceHelper.getInstance().getConnectedList().size() > 0) {
                    setPivotIndicator(PivotDeviceIndicatorImageView.MODE.CONNECTED);
                } else {
                    setPivotIndicator(PivotDeviceIndicatorImageView.MODE.FOUND_ANY_PIVOT);
                }
            }
        }

        titleTextView = (TextView) findViewById(R.id.txt_title);
        // NONE hides every title-bar control and empties the title while the splash plays.
        setupTitleAndBackground(TITLE_MODE.NONE);

        // Tapping the title only acts in the logged-in modes listed below. With exactly one device
        // found and the indicator showing FOUND_ANY_PIVOT, it connects straight to that device at
        // index 0. Otherwise it toggles the Pivot connection screen, the same way the settings
        // button toggles settings.
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (titleMode) {
                    case CONTACT_LIST:
                    case ADD_FRIEND:
                    case SETTINGS:
                    case EDIT_PROFILE:
                    case PIVOT_CONNECT: {
                        if (BlueToothDeviceHelper.getInstance() != null && BlueToothDeviceHelper.getInstance().getDeviceList().size() == 1
                                && pivotDeviceIndicatorImageView.getMode() == PivotDeviceIndicatorImageView.MODE.FOUND_ANY_PIVOT) {

                            CoreActivity.this.setPivotIndicator(PivotDeviceIndicatorImageView.MODE.CONNECTING);
                            BlueToothDeviceHelper.getInstance().selectRovio(0);

                        } else {

                            Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_login_content);
                            if (fragment != null && fragment.getClass() == PivotConnectionFragment.class) {
                                onBackPressed();

                            } else {
                                if (fragment != null && fragment.getClass() == SettingsFragment.class) {
                                    onBackPressed();
                                }
                                FragmentHelper.switchFragment(getFragmentManager(), new PivotConnectionFragment(), R.id.layout_login_content, true);
                            }

                        }
                        break;
                    }
                    default: {

                        break;
                    }
                }

            }
        });

        // call after root layout inflated
        final View coreView = findViewById(R.id.layout_core);
        // post() delays this until the root layout is laid out, so the views have sizes to scale
        // from. The main menu is added without a back-stack entry, which makes it the root that
        // onBackPressed cannot pop.
        coreView.post(new Runnable() {
            @Override
            public void run() {
                // init auto scale
                ViewUtility.autoScaleViewsByTag(CoreActivity.this, new PivotScreenReference(), coreView, "auto_scale");
                // inflate main menu fragment
                FragmentHelper.switchFragment(getFragmentManager(), new MainMenuFragment(), R.id.layout_login_content, false);
            }
        });

        // init image loader
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this)
                .build();
        // The image loader must be initialized before any fragment loads images through it.
        // displayOptions caches images in memory and on disk.
        ImageLoader.getInstance().init(imageLoaderConfig);
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        // check update
        UpdateChecker checker = new UpdateChecker(this);
        checker.start();

        //Appirater
        Appirater.appLaunched(this);

    }

    /**
     * Inside the login or registration flow, except on the forgot-password screen, the first press
     * only shows a prompt. A second press within 2 s takes the else branch and goes back. For
     * example, a press at uptime 10000 sets the hide time to 12000, so a press at 11000 goes back
     * while a press at 13000 prompts again.
     */
    @Override
    public void onBackPressed() {

        // get current fragment
        Fragment current = FragmentHelper.getCurrentFragment();

        // The toast is created once and reused. Whether it still shows is judged by the time of
        // the first press, because a toast need not have a view whose window could be asked.
        if (backToast == null) {
            backToast = Toast.makeText(this, this.getText(R.string.press_once_more_exit), Toast.LENGTH_SHORT);
        }

        // get previous fragment
        Fragment previous = FragmentHelper.getPreviousFragment(getFragmentManager());

        // if between login fragment and register fragment, but not in forgot password, ask once more
        if (previous != null && (previous instanceof LoginFragment || previous instanceof RegisterFragment)
                && current != null && !(current instanceof ForgotPasswordFragment)
                && SystemClock.uptimeMillis() >= backToastHideTime) {

            backToast.show();
            backToastHideTime = SystemClock.uptimeMillis() + 2000;
        } else {

            // kill toast
            backToast.cancel();
            // Resetting to 0 makes the next qualifying press show the prompt again rather than go
            // straight back.
            backToastHideTime = 0;

            // if from login to main menu
            if (previous != null && previous instanceof LoginFragment) {
                if (current != null && !(current instanceof ForgotPasswordFragment)) {
                    logout(true);
                }
            }

            // With nothing left to pop, System.exit ends the whole process, not just this
            // activity.
            boolean backStackExist = FragmentHelper.popBackStack(getFragmentManager());

            if (!backStackExist) {
                System.exit(0);
            }
        }

        // The keyboard is hidden after every press, whether the press popped a screen or only
        // showed the prompt.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The call channel is torn down before the socket manager. logout(false) then clears the
     * session but keeps the stored password.
     */
    @Override
    protected void onDestroy() {
        if (RovioSocketConnectionManager.channelManagerHandler != null) {
            RovioSocketConnectionManager.channelManagerHandler.onDestroy();
        }
        RovioSocketConnectionManager.getInstance(this).destroy();
        logout(false);

        super.onDestroy();
    }

    /**
     * While logged in, leaving the app schedules a full shutdown in 6000 ms. The profile and
     * registration screens are exempt; no shutdown is scheduled while either is on top.
     */
    @Override
    protected void onPause() {

        Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_login_content);
        if ((fragment == null || (!(fragment instanceof UserProfileFragment) && !(fragment instanceof RegisterFragment))) && isLogin) {

            // Any shutdown already pending is cancelled first, so at most one is ever queued.
            if (quitAppHandler != null) {
                if (quitAppRunnable != null)
                    quitAppHandler.removeCallbacks(quitAppRunnable);

                quitAppHandler = null;
            }

            if (quitAppRunnable != null) {
                quitAppRunnable = null;
            }
            // The shutdown tears down the call channel, the socket and Bluetooth, finishes the
            // activity, then ends the process.
            quitAppRunnable = new Runnable() {
                @Override
                public void run() {
                    if (RovioSocketConnectionManager.channelManagerHandler != null) {
                        RovioSocketConnectionManager.channelManagerHandler.onDestroy();
                    }
                    RovioSocketConnectionManager.getInstance(CoreActivity.this).destroy();
                    isLogin = false;
                    BlueToothDeviceHelper.getInstance().destroy();
                    finish();
                    System.exit(0);
                }
            };
            quitAppHandler = new Handler();
            quitAppHandler.postDelayed(quitAppRunnable, 6000);
        }

        super.onPause();
    }

    /**
     * Re-adds the keep-screen-on flag and cancels a shutdown scheduled by onPause. The handler
     * field is left set, and the next onPause clears it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (quitAppHandler != null && quitAppRunnable != null)
            quitAppHandler.removeCallbacks(quitAppRunnable);

    }

    /**
     * set up title bar buttons and background for the given screen
     * @param mode screen to set up for
     */
    public void setupTitleAndBackground(TITLE_MODE mode) {

        // Stored for the title click listener.
        titleMode = mode;

        // Every control is reset to its default first, so each case below only turns on what that
        // screen needs.
        loginBgImageView.setVisibility(View.VISIBLE);
        loginBgImageView.setEnabled(true);
        backButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        pivotDeviceIndicatorImageView.setVisibility(View.GONE);

        // Only NONE and MAIN_MENU set the title text. The other modes leave whatever text was
        // there before.
        switch (mode) {
            case NONE: {
                titleTextView.setText("");
                break;
            }
            case MAIN_MENU: {
                titleTextView.setText(R.string.title_name);
                break;
            }
            case LOGIN:
            case REGISTER:
            case FORGOT_PASSWORD: {
                // Login-type screens keep the background visible but disabled, and offer only the
                // back button.
                loginBgImageView.setEnabled(false);
                backButton.setVisibility(View.VISIBLE);
                break;
            }
            // The logged-in home screens hide the background and show add, settings and the
            // indicator, but no back button.
            case CONTACT_LIST:
            case SETTINGS:
            case PIVOT_CONNECT: {
                loginBgImageView.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                pivotDeviceIndicatorImageView.setVisibility(View.VISIBLE);
                break;
            }
            // ADD_FRIEND, EDIT_PROFILE and EDIT_DEVICE end up identical: no background, plus the
            // back button and the indicator.
            case ADD_FRIEND: {
                loginBgImageView.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                pivotDeviceIndicatorImageView.setVisibility(View.VISIBLE);
                break;
            }
            case EDIT_PROFILE:
            case EDIT_DEVICE: {
                loginBgImageView.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                pivotDeviceIndicatorImageView.setVisibility(View.VISIBLE);
                break;
            }
            default: {

                break;
            }
        }
    }

    /**
     * back to main menu, disconnect from server and release bluetooth
     * @param isDismissPwd should dismiss password?
     */
    public void logout(boolean isDismissPwd) {

        // Cleared first, so an onPause during logout schedules no shutdown.
        isLogin = false;

        // Pops every screen down to the root, then pushes a fresh main menu with a back-stack
        // entry.
        FragmentHelper.popToRoot(getFragmentManager());
        FragmentHelper.switchFragment(getFragmentManager(), new MainMenuFragment(), R.id.layout_login_content, true);

        RovioSocketConnectionManager.getInstance(this).disconnect();

        // Cleared so that the next successful socket connection runs the one-time setup in
        // socketDidConnected again.
        isInitBtLibrary = false;

        if (isDismissPwd) {
            // Back presses pass true and clear the stored password. onDestroy passes false and
            // keeps it.
            PreferenceUtils.setLoginPreference(this, "login_pwd", "");
        }

        if (Utils.user != null) {
            Utils.user.setAvatarImgLocalPath(null);
        }
        // Bluetooth is destroyed last, after the socket is disconnected and the user's local
        // avatar path is cleared.
        BlueToothDeviceHelper.getInstance().destroy();

    }

    /**
     * Pushes the contact list onto the back stack. socketContactList calls this on the UI thread.
     */
    private void initContactList(List<RovioUser> friendList) {
        if (getFragmentManager() != null) {
            FragmentHelper.switchFragment(getFragmentManager(), new UserContactListFragment(friendList), R.id.layout_login_content, true);
        }
    }

    /**
     * Maps finder states to indicator modes: no Pivot nearby shows NO_PIVOT, available shows
     * FOUND_ANY_PIVOT, connecting shows CONNECTING. A state that matches no branch leaves the
     * indicator as it is.
     */
    public void setPivotIndicator(BlueToothDeviceHelper.PivotFinderState state) {
        if (state == BlueToothDeviceHelper.PivotFinderState.PivotFinderNoPivotAround) {
            pivotDeviceIndicatorImageView.setMode(PivotDeviceIndicatorImageView.MODE.NO_PIVOT);
        } else if (state == BlueToothDeviceHelper.PivotFinderState.PivotFinderPivotAvailable) {
            pivotDeviceIndicatorImageView.setMode(PivotDeviceIndicatorImageView.MODE.FOUND_ANY_PIVOT);
        } else if (state == BlueToothDeviceHelper.PivotFinderState.PivotFinderConnecting) {
            pivotDeviceIndicatorImageView.setMode(PivotDeviceIndicatorImageView.MODE.CONNECTING);
        } else if (state == BlueToothDeviceHelper.PivotFinderState.PivotFinderConnected && pivotDeviceIndicatorImageView.getMode() != PivotDeviceIndicatorImageView.MODE.CONNECTING) {
            pivotDeviceIndicatorImageView.setMode(PivotDeviceIndicatorImageView.MODE.CONNECTING);
        }
    }

    /**
     * Sets a mode directly. onCreate and the title click listener use this overload.
     */
    public void setPivotIndicator(PivotDeviceIndicatorImageView.MODE mode) {
        pivotDeviceIndicatorImageView.setMode(mode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isTabletSize = getResources().getBoolean(R.bool.isTablet);

        // During a call, the real display size is passed to the channel manager so it can resize
        // the video. Outside a call, only the background pan is adjusted.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_incall_video);
        // for call
        if (fragment != null && fragment instanceof InCallVideoFragment) {
            Point screenSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(screenSize);
            RovioSocketConnectionManager.channelManagerHandler.updateVideoView(screenSize);
        } else {
            // for only phone, set back to portrait default
            if (!isTabletSize) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // The play time is the current offset fraction times the new duration. For example, an
            // offset of 0.5 in landscape gives 8888 ms of 17777. end() moves the offset, so it is
            // read first.
            float imageOffsetX = loginBgImageView.getImageOffsetX();
            // The comparisons read the requested orientation, not the actual one. When it is
            // neither landscape nor portrait, the pan keeps its current timing.
            if (getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                loginBgImageViewAnime.end();
                loginBgImageViewAnime.setDuration(LOGIN_BG_ANIMATION_TIME_FOR_LAND);
                loginBgImageViewAnime.setCurrentPlayTime((long) (imageOffsetX * loginBgImageViewAnime.getDuration()));
                loginBgImageViewAnime.start();
            } else if (getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                loginBgImageViewAnime.end();
                loginBgImageViewAnime.setDuration(LOGIN_BG_ANIMATION_TIME);
                loginBgImageViewAnime.setCurrentPlayTime((long) (imageOffsetX * loginBgImageViewAnime.getDuration()));
                loginBgImageViewAnime.start();
            }
        }

        // for friend list
        if (isTabletSize) {
            Fragment friendFragment = getFragmentManager().findFragmentById(R.id.layout_login_content);
            if (friendFragment != null && friendFragment instanceof UserContactListFragment) {
                ((UserContactListFragment) friendFragment).updateGridViewLayout();
            }
        }
    }

    /**
     * May be called from any thread. The refresh is posted to the UI thread and runs only if the
     * Pivot connection screen, matched by exact class, is on top.
     */
    public void reloadDeviceList() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_login_content);

                if (fragment != null && fragment.getClass() == PivotConnectionFragment.class) {
                    ((PivotConnectionFragment) fragment).refreshDeviceList();
                }
            }
        });

    }

    /**
     * connect to socket server
     */
    public void socketServerConnect() {

        // Does nothing until update() has stored a token from a successful login or registration.
        if (LoginTransaction.getInstance().connectionToken != null) {
            RovioSocketConnectionManager.getInstance(this).connectWithToken(this, LoginTransaction.getInstance().connectionToken);
        }
    }

    /**
     * This handler and the other log-only socket handlers below leave the UI unchanged. Each calls
     * toString on its argument, so a null array throws.
     */
    @Override
    public void socketBlocklistAdd(JSONArray jsonArray) {
        Log.d("webrtc", "CoreActivity::socketBlocklistAdd: " + jsonArray.toString());
    }

    @Override
    public void socketBlocklistDelete(JSONArray jsonArray) {
        Log.d("webrtc", "CoreActivity::socketBlocklistDelete: " + jsonArray.toString());
    }

    @Override
    public void socketContactAdd(JSONArray jsonArray) {
        Log.d("webrtc", "CoreActivity::socketContactAdd: " + jsonArray.toString());
    }

    @Override
    public void socketContactList(final List<RovioUser> friendList) {
        Log.d("webrtc", "CoreActivity::socketContactList");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initContactList(friendList);
            }
        });

    }

    @Override
    public void socketLogout(JSONArray jsonArray) {
        Log.d("webrtc", "CoreActivity::socketLogout: " + jsonArray.toString());
    }

    @Override
    public void socketSearchUser(JSONArray jsonArray) {
        Log.d("webrtc", "CoreActivity::socketSearchUser: " + jsonArray.toString());
    }

    @Override
    public void socketContactDelete(JSONArray jsonArray) {
        Log.d("webrtc", "CoreActivity::socketContactDelete: " + jsonArray.toString());
    }

    @Override
    public void socketPresenceEvent(JSONArray jsonArray) {
        Log.d("webrtc", "CoreActivity::socketPresenceEvent: " + jsonArray.toString());
    }

    /**
     * A connection error shows a popup and nothing else. On success, the setup below runs on the
     * UI thread once per login, guarded by isInitBtLibrary.
     */
    @Override
    public void socketDidConnected(boolean isConnectError, String errorMessage) {

        Log.d("webrtc", "CoreActivity::socketDidConnected");
        if (isConnectError) {
            PopupHandler.getInstance().showPopup(PopupHandler.POPUP_TYPE.CONNECTION_ERROR);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!isInitBtLibrary) {
                        SimpleAudioPlayer.getInstance().setActivityContext(CoreActivity.this);
                        // Registers this activity both as the Bluetooth helper's listener and, two
                        // lines down, as its connect interface.
                        BlueToothDeviceHelper.getInstance().init(CoreActivity.this, CoreActivity.this);

                        RelativeLayout videoView = (RelativeLayout) findViewById(R.id.video_view);
                        // The channel manager renders into the video_view layout. endCall sets it
                        // again on the same view after each call.
                        RovioSocketConnectionManager.getInstance().setChannelManager(CoreActivity.this, videoView);

                        isInitBtLibrary = true;
                        BlueToothDeviceHelper.getInstance().setConnectInterface(CoreActivity.this);
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = bluetoothManager.getAdapter();
                        RovioPilotRobotFinder.getInstance().setBluetoothAdapter(mBluetoothAdapter);

                        // fetch upload url for avatar
                        RovioSocketConnectionManager.getInstance().sendEvent(RovioSocketConnectionManager.SOCKET_EVENT.EVENT_FETCH_AVATAR_UPLOAD_URL, null);
                    }
                }
            });
        }
    }

    @Override
    public void socketDidReceivedError(String errorMsg) {
        // Passes 0 as the title resource and maps the server message to an error resource.
        PivotDialogUtil.showErrorDialog(PivotDialogUtil.TYPE.ERROR, this, 0, PivotDialogUtil.getErrorRes(errorMsg));
    }

    @Override
    public void socketUpdatePwd(boolean isOK) {
        // Dismisses the loading dialog whatever isOK says. No result dialog is shown here.
        PivotDialogUtil.dismissLoadingDialog(PivotDialogUtil.TYPE.UPDATE_PWD, this);
    }

    /**
     * Dispatches on the type of data. RovioUser carries login or registration results, and a bare
     * ResponseStatus carries connection or forgot-password results. A null or any other type is
     * ignored.
     */
    @Override
    public void update(Observable observable, final Object data) {

        Log.d("webrtc", "CoreActivity::update > data:" + data);

        if (data != null) {

            if (data instanceof RovioUser) {

                final RovioUser userResponse = (RovioUser) data;
                ResponseStatus responseStatus = userResponse.getResponseStatus();

                // On success the user and token become the session, and the socket connection
                // starts at once.
                if (responseStatus.isSuccess()) {
                    Utils.user = userResponse;
                    LoginTransaction.getInstance().connectionToken = userResponse.getToken();

                    // connect to socket server
                    socketServerConnect();

                    // upload avatar after registration
                    if (responseStatus.getResponseType() == ResponseStatus.RESPONSE_REG) {

                        // After registration, a saved avatar image is uploaded. Its local path is
                        // recorded right after the upload starts, not when it finishes.
                        Uri uri = AvatarImageUtil.getAvatarImageUri(this);
                        if (uri != null) {
                            RovioUserUploadAvatarThread uploadAvatarThread = new RovioUserUploadAvatarThread(this, this, uri.getPath());
                            uploadAvatarThread.execute();
                            Utils.user.setAvatarImgLocalPath(uri.toString());

                        }

                    }

                } else {

                    if (responseStatus.getResponseType() == ResponseStatus.RESPONSE_LOGIN) {
                        PivotDialogUtil.dismissLoadingDialog(PivotDialogUtil.TYPE.LOGIN, this);
                        PivotDialogUtil.showErrorDialog(PivotDialogUtil.TYPE.LOGIN, this, R.string.authen_fail, PivotDialogUtil.getErrorRes(responseStatus.getErrorCode()));
                    } else if (responseStatus.getResponseType() == ResponseStatus.RESPONSE_REG) {

                        // The error code is compared as the string "502". In that case the same
                        // user object is sent through login instead of reporting a registration
                        // failure.
                        if (responseStatus.getErrorCode().equals(Integer.toString(502))) {

                            RovioUserLoginThread loginThread = new RovioUserLoginThread(this, userResponse, this);
                            loginThread.execute();

                        } else {
                            PivotDialogUtil.dismissLoadingDialog(PivotDialogUtil.TYPE.REGISTRATION, this);
                            PivotDialogUtil.showErrorDialog(PivotDialogUtil.TYPE.LOGIN, this, R.string.reg_fail_title, PivotDialogUtil.getErrorRes(responseStatus.getErrorCode()));
                        }
                    } else if (responseStatus.getResponseType() == ResponseStatus.RESPONSE_FORGET_PWD) {
                        PivotDialogUtil.dismissLoadingDialog(PivotDialogUtil.TYPE.FORGOT_PW, this);
                        if (!responseStatus.isSuccess()) {
                            PivotDialogUtil.showErrorDialog(PivotDialogUtil.TYPE.FORGOT_PW, this, R.string.forgot_pwd_popup_title, PivotDialogUtil.getErrorRes(responseStatus.getErrorCode()));
                        }
                    }
                }
            } else if (data instanceof ResponseStatus) {

                ResponseStatus responseStatus = (ResponseStatus) data;
                // Only a failed connection shows a popup. A successful one needs no handling here.
                if (responseStatus.getResponseType() == ResponseStatus.RESPONSE_CONNECTION && !responseStatus.isSuccess()) {
                    PopupHandler.getInstance().showPopup(PopupHandler.POPUP_TYPE.CONNECTION_ERROR);
                } else if (responseStatus.getResponseType() == ResponseStatus.RESPONSE_FORGET_PWD) {
                    PivotDialogUtil.dismissLoadingDialog(PivotDialogUtil.TYPE.FORGOT_PW, this);
                    if (responseStatus.isSuccess()) {
                        PivotDialogUtil.showErrorDialog(PivotDialogUtil.TYPE.FORGOT_PW, this, R.string.forgot_pwd_popup_title, R.string.forgot_pwd_popup_content);
                    } else {
                        PivotDialogUtil.showErrorDialog(PivotDialogUtil.TYPE.FORGOT_PW, this, R.string.forgot_pwd_popup_title, PivotDialogUtil.getErrorRes(responseStatus.getErrorCode()));
                    }
                }
            }
        }
    }

    /**
     * Rings only when no call screen is open, or when the open phone-call screen is adding a user.
     * An incoming call during a running video call, or on an ordinary phone-call screen, is
     * ignored.
     */
    @Override
    public void handleIncomingCall(final String fromUserEmail) {

        Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_incall_video);
        if (fragment == null || (fragment.getClass() != InCallVideoFragment.class) && (fragment.getClass() != PhoneCallFragment.class || ((PhoneCallFragment) fragment).isAdduser())) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimpleAudioPlayer.getInstance().playMusic(SOUND_RING, true);
                }
            });

            // The caller is looked up by email in the friend list. An unknown caller gets a
            // placeholder user whose username and email are both the email received.
            RovioUser caller = null;
            if (Utils.friendList != null) {
                for (RovioUser user : Utils.friendList) {
                    if (user.getEmail().equals(fromUserEmail)) {
                        caller = user;
                        break;
                    }
                }
            }

            if (caller == null) {
                caller = new RovioUser();
                caller.setUsername(fromUserEmail);
                caller.setEmail(fromUserEmail);
            }

            // The ringing screen is pushed into the call container with false as the second
            // argument and a back-stack entry.
            FragmentHelper.switchFragment(getFragmentManager(), new PhoneCallFragment(caller, false), R.id.layout_incall_video, true);

        }

    }

    @Override
    public void startVideoCall() {

        // Stops the ringing, goes back through onBackPressed with its usual rules, then pushes the
        // video call screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SimpleAudioPlayer.getInstance().stopMusic(false);
                onBackPressed();
                FragmentHelper.switchFragment(getFragmentManager(), new InCallVideoFragment(), R.id.layout_incall_video, true);
            }
        });

    }

    @Override
    public void handleDataFromDataChannel(byte[] data) {
        // Data-channel bytes reach only an InCallVideoFragment or a subclass of it. Otherwise they
        // are dropped.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_incall_video);
        if (fragment != null && fragment instanceof InCallVideoFragment) {
            ((InCallVideoFragment) fragment).handlePivotData(data);
        }
    }

    @Override
    public void deviceConnected() {
    }

    @Override
    public void handleUnknownMessageType(String type, JSONObject message) {
        // only the in call fragment handles it
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_incall_video);
        // Unlike the data-channel handler, this check needs the exact class, so subclasses do not
        // receive the message.
        if (fragment != null && fragment.getClass() == InCallVideoFragment.class) {
            ((InCallVideoFragment) fragment).handleUnkownMessage(type, message);
        }
    }

    public void buttonHandler(View view) {
        // Forwards the click to whatever BaseFragment sits in the call container. With no such
        // fragment, the click is ignored.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_incall_video);
        if (fragment != null && (fragment instanceof BaseFragment)) {
            ((BaseFragment) fragment).buttonHandler(view);
        }
    }

    /**
     * Runs only when a call screen is on top. A phone-call screen is asked to checkAddUser instead
     * of being popped, while the video screen is removed through onBackPressed.
     */
    @Override
    public void endCall() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SimpleAudioPlayer.getInstance().stopMusic(false);

                Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_incall_video);
                if (fragment != null && (fragment.getClass() == InCallVideoFragment.class || fragment.getClass() == PhoneCallFragment.class)) {

                    if (fragment.getClass() == PhoneCallFragment.class) {
                        ((PhoneCallFragment) fragment).checkAddUser();
                    } else {
                        onBackPressed();
                    }

                    boolean isTabletSize = getResources().getBoolean(R.bool.isTablet);
                    // for only phone, set back to portrait default
                    if (!isTabletSize) {
                        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    // set channel manager
                    RTCWorker.instance = null;
                    RelativeLayout videoView = (RelativeLayout) findViewById(R.id.video_view);
                    RovioSocketConnectionManager.getInstance().setChannelManager(CoreActivity.this, videoView);
                }
            }
        });
    }

    @Override
    public void rovioReadyToConnect() {
        if (BlueToothDeviceHelper.getInstance().getSelectedRovio() != null) {
            BlueToothDeviceHelper.getInstance().getSelectedRovio().isConnected();
        }
    }

    @Override
    public void rovioDisconnect() {

    }

    @Override
    public void rovioConnect() {
    }

    @Override
    public void rovioPivotClosed() {

    }

    /**
     * The robot's call button answers a ringing call, but only on the callee side and only while a
     * phone-call screen is on top.
     */
    @Override
    public void rovioReceiveCallButtonPressed() {

        Fragment fragment = getFragmentManager().findFragmentById(R.id.layout_incall_video);
        if (fragment != null && fragment.getClass() == PhoneCallFragment.class && !((PhoneCallFragment) fragment).isCaller()) {
            ((PhoneCallFragment) fragment).acceptCall();
        }

    }
}
