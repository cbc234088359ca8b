// Stand-in for the rate-this-app prompt library; the prompt is never shown here.
package com.sbstrm.appirater;

import android.content.Context;

/** Counts launches to decide when to ask for a store rating; here it never asks. */
public class Appirater {

    /** Does nothing: no prompt is shown. */
    public static void appLaunched(Context context) {
    }
}
