package com.cyvetro.wowweewebrtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start (bash run.sh): the host's part only. It starts the package's launcher activity as
 * Android does, runs the looper through the splash, then does the steps in -Dsteps, comma
 * separated: "id" clicks the view with that id, "id=text" types into it (a search field submits
 * it), "back" presses back, "wait" lets 2 s pass; a disabled or hidden view is left alone, as a
 * user can't use it. After the splash and each step it saves target/screen-N.png and prints which
 * screens show, with the dialog and the latest toast, which have windows of their own.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        AppTestRunner.useStandInServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        pass(5000);
        show(activity, 0, "start");
        String[] steps = System.getProperty("steps", "").split(",");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.isEmpty()) {
                continue;
            }
            if (step.equals("back")) {
                activity.onBackPressed();
            } else if (!step.equals("wait")) {
                String[] idText = step.split("=", 2);
                View view = activity.findViewById(app.getResources().getIdentifier(idText[0], "id", app.getPackageName()));
                if (!view.isEnabled() || !view.isShown()) {
                    System.out.println("[" + step + "] " + idText[0] + " is " + (view.isEnabled() ? "hidden" : "disabled") + ": left alone");
                } else if (idText.length == 2 && view instanceof SearchView) {
                    ((SearchView) view).setQuery(idText[1], true);
                } else if (idText.length == 2) {
                    ((TextView) view).setText(idText[1]);
                } else {
                    view.performClick();
                }
            }
            pass(2000);
            show(activity, i + 1, step);
        }
    }

    /** Lets time pass on the main looper while background tasks and the server answer. */
    private static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void show(Activity activity, int n, String step) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + n + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Fragment menu = activity.getFragmentManager().findFragmentById(R.id.layout_login_content);
        Fragment call = activity.getFragmentManager().findFragmentById(R.id.layout_incall_video);
        TextView title = (TextView) activity.findViewById(R.id.txt_title);
        System.out.println("[" + step + "] screen: " + (menu == null ? "none" : menu.getClass().getSimpleName())
                + (call == null ? "" : " + " + call.getClass().getSimpleName())
                + ", title \"" + (title == null ? "" : title.getText()) + "\" -> " + png);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("    dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("    latest toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
