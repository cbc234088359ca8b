/*
 * Reports whether the calling thread is the main looper's thread by comparing thread identity,
 * logs the given message tagged with the answer, and returns true only on that thread.
 */
package com.cyvetro.bluetoothrobotcontrollib.util;

import android.os.Looper;
import android.util.Log;

public class UIThreadChecker {
    public static boolean checkIsUIThread(String debugMessage) {
        boolean isUIThread = false;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            isUIThread = true;
            Log.d("UIThreadChecker", debugMessage + " is on UI Thread");
        } else {
            Log.d("UIThreadChecker", debugMessage + " is NOT on UI Thread");
        }
        return isUIThread;
    }
}
