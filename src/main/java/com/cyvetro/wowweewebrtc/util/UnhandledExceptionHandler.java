package com.cyvetro.wowweewebrtc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default handler for exceptions no code caught. It logs the exception, shows it to the user in a
 * dialog over the activity, and ends the process when the dialog's button is pressed.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "webrtc";

    private final Activity activity;

    public UnhandledExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable e) {
        Log.e(TAG, "Uncaught exception in " + thread.getName(), e);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));

                TextView traceView = new TextView(activity);
                traceView.setText(trace.toString());
                traceView.setTextIsSelectable(true);
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(traceView);

                new AlertDialog.Builder(activity)
                        .setTitle("Fatal error: " + cause)
                        .setView(scrollView)
                        .setCancelable(false)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                System.exit(1);
                            }
                        })
                        .show();
            }
        });

        // An exception on the UI thread has ended that thread's message loop, so nothing would
        // draw the dialog. The loop is run again here until the user exits.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Looper.loop();
        }
    }
}
