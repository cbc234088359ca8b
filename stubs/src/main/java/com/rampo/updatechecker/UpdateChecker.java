// Stand-in for the store update-check library; there is no store to ask here.
package com.rampo.updatechecker;

import android.app.Activity;

/** Checks the store for a newer version; here there is never one. */
public class UpdateChecker {

    public UpdateChecker(Activity activity) {
    }

    /** Does nothing: no store is asked. */
    public void start() {
    }
}
