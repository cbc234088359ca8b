package com.cyvetro.wowweewebrtc.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.cyvetro.wowweewebrtc.fragment.LoginFragment;
import com.cyvetro.wowweewebrtc.fragment.RegisterFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches screens and keeps its own record of the back stack, one screen per entry, so the
 * current and previous screens are known at once, even while the manager's transactions are still
 * pending. Transactions and pops are queued on the manager, so every method may be called from any
 * thread; they run in call order on the UI thread. The record belongs to the last manager passed
 * in and starts again when another manager is used.
 */
public class FragmentHelper {

    private static FragmentManager trackedManager;

    /**
     * screen added without a back stack entry, under all the others
     */
    private static Fragment rootFragment;

    /**
     * screens added with a back stack entry, oldest first
     */
    private static final List<Fragment> backStackFragments = new ArrayList<Fragment>();

    /**
     * Replaces whatever containerId shows with fragment. With addToBackStack the switch can be
     * undone by popBackStack. Without it the switch is permanent; that is meant for the first
     * screen, which becomes the root.
     */
    public static synchronized void switchFragment(FragmentManager fm, Fragment fragment, int containerId, boolean addToBackStack) {
        track(fm);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
            backStackFragments.add(fragment);
        } else if (backStackFragments.isEmpty()) {
            rootFragment = fragment;
        } else {
            // the top screen is gone for good, and this one shows in its place
            backStackFragments.set(backStackFragments.size() - 1, fragment);
        }
        // state loss is allowed because socket events may switch screens while the app is paused
        transaction.commitAllowingStateLoss();
    }

    /**
     * The screen on top, or null before the first switch.
     */
    public static synchronized Fragment getCurrentFragment() {
        if (!backStackFragments.isEmpty())
            return backStackFragments.get(backStackFragments.size() - 1);
        return rootFragment;
    }

    /**
     * The screen that popBackStack would show, or null at the root.
     */
    public static synchronized Fragment getPreviousFragment(FragmentManager fm) {
        track(fm);
        int size = backStackFragments.size();
        if (size >= 2)
            return backStackFragments.get(size - 2);
        if (size == 1)
            return rootFragment;
        return null;
    }

    /**
     * Pops the top screen. Returns false, popping nothing, when only the root is left.
     */
    public static synchronized boolean popBackStack(FragmentManager fm) {
        track(fm);
        if (backStackFragments.isEmpty())
            return false;
        fm.popBackStack();
        backStackFragments.remove(backStackFragments.size() - 1);
        return true;
    }

    /**
     * Pops every screen above the root.
     */
    public static synchronized void popToRoot(FragmentManager fm) {
        track(fm);
        if (backStackFragments.isEmpty())
            return;
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        backStackFragments.clear();
    }

    /**
     * Pops the screens stacked on the signed-in session: everything above the latest login or
     * register screen, so a screen switched in next sits right above it and going back from there
     * still logs out. With neither in the stack, everything above the root is popped.
     */
    public static synchronized void clearAllBackStackFragments(FragmentManager fm) {
        track(fm);
        int keep = 0;
        for (int i = backStackFragments.size() - 1; i >= 0; i--) {
            Fragment fragment = backStackFragments.get(i);
            if (fragment instanceof LoginFragment || fragment instanceof RegisterFragment) {
                keep = i + 1;
                break;
            }
        }
        while (backStackFragments.size() > keep) {
            fm.popBackStack();
            backStackFragments.remove(backStackFragments.size() - 1);
        }
    }

    /**
     * Starts a new record when fm is not the manager recorded so far, e.g. for a new activity.
     */
    private static void track(FragmentManager fm) {
        if (fm != trackedManager) {
            trackedManager = fm;
            rootFragment = null;
            backStackFragments.clear();
        }
    }
}
