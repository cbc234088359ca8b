/*
 * Opens the register form on a freshly started app and checks two things: how its password hints
 * and register button follow the typed fields, and how the avatar goes from a gallery pick or
 * camera capture, through a crop request, into the shown image and the saved avatar file. Each
 * result is handed back with answer, which delivers RESULT_OK to a started request, runs the main
 * looper and returns the next request the app started. So a chooser answer yields the crop
 * request, and a crop answer yields the finished avatar. MediaProviderStandIn is registered under
 * the media authority before the app starts, and its newestPhoto is cleared first.
 */
package com.cyvetro.wowweewebrtc;

import static com.cyvetro.wowweewebrtc.StandInPeer.click;
import static com.cyvetro.wowweewebrtc.StandInPeer.startApp;
import static com.cyvetro.wowweewebrtc.StandInPeer.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.cyvetro.wowweewebrtc.util.AvatarImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The register form's checks and its optional avatar (pick or camera, then crop). */
@RunWith(AppTestRunner.class)
public class RegisterFormTest {

    /**
     * The device's media provider, which Android asks (for an app targeting SDK 22) to turn the
     * camera's file output into a media uri; this one keeps the file uri. Its image list holds
     * newestPhoto alone, if set.
     */
    public static class MediaProviderStandIn extends ContentProvider {
        /**
         * Static, so it outlives a single test; openRegisterScreen sets it back to null, and null
         * leaves the image list empty.
         */
        static String newestPhoto;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor images = new MatrixCursor(projection);
            if (newestPhoto != null) {
                // The row's two values fill the projection's columns in order, an id and then the
                // path, so a query asking for another number of columns makes addRow throw.
                images.addRow(new Object[]{1, newestPhoto});
            }
            return images;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private CoreActivity activity;

    @Before
    public void openRegisterScreen() throws Exception {
        StandInPeer.resetApp();
        Robolectric.buildContentProvider(MediaProviderStandIn.class).create("media");
        MediaProviderStandIn.newestPhoto = null;
        activity = startApp();
        // The start screen's btn_register opens the form; the form's own submit button has the
        // same id, which the first test looks up afterwards.
        click(activity, R.id.btn_register);
    }

    @After
    public void forgetSession() throws Exception {
        StandInPeer.resetApp();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Writes a blank ARGB bitmap of the given size as a JPEG at quality 90, standing in for a file
     * a camera or crop screen would leave; the checks read only its size.
     */
    static void writeJpeg(String path, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Taps the avatar and returns the chooser it opens (gallery pick, camera as an extra choice). */
    private ShadowActivity.IntentForResult tapAvatar() {
        click(activity, R.id.img_avatar);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        return chooser;
    }

    private ShadowActivity.IntentForResult answer(ShadowActivity.IntentForResult request, Intent data) {
        return answer(activity, request, data);
    }

    /**
     * getNextStartedActivityForResult takes the request off the shadow's queue, so each call sees
     * only what the app started after the previous one, and null when it started nothing.
     */
    private static ShadowActivity.IntentForResult answer(Activity activity, ShadowActivity.IntentForResult request, Intent data) {
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private Bitmap shownAvatar() {
        // Throws a ClassCastException if the avatar view holds anything but a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_avatar)).getDrawable()).getBitmap();
    }

    /** Short and unmatched passwords show their hints; register is enabled only for a valid form. */
    @Test
    public void passwordHintsAndRegisterButtonFollowTheForm() {
        View register = activity.findViewById(R.id.btn_register);
        TextView confirmHint = (TextView) activity.findViewById(R.id.reg_confirm_pwd_short);
        type(activity, R.id.edit_display_name, "Ann");
        type(activity, R.id.edit_email, "ann@test.example");

        // Name and email are already valid, so only the passwords decide the hints and the button:
        // 3 characters show the short hint, 8 hide it.
        type(activity, R.id.edit_password, "abc");
        assertEquals(View.VISIBLE, visibility(R.id.reg_pwd_short));
        type(activity, R.id.edit_password, "abcdefgh");
        assertEquals(View.INVISIBLE, visibility(R.id.reg_pwd_short));

        type(activity, R.id.edit_confirm_password, "abc");
        assertEquals(View.VISIBLE, confirmHint.getVisibility());
        assertEquals(activity.getString(R.string.reg_pwd_short), confirmHint.getText().toString());
        // Same length as the password but with one character different, so the short text gives
        // way to the mismatch text.
        type(activity, R.id.edit_confirm_password, "abcdefgX");
        assertEquals(activity.getString(R.string.reg_pwd_not_match), confirmHint.getText().toString());
        assertFalse(register.isEnabled());

        type(activity, R.id.edit_confirm_password, "abcdefgh");
        assertEquals(View.INVISIBLE, confirmHint.getVisibility());
        assertTrue(register.isEnabled());
        type(activity, R.id.edit_display_name, "");
        assertFalse(register.isEnabled());
    }

    /** A camera photo goes to the crop screen; the cropped bitmap is shown and saved as the avatar. */
    @Test
    public void cameraPhotoIsCroppedShownAndSaved() throws Exception {
        ShadowActivity.IntentForResult chooser = tapAvatar();
        // The camera is the chooser's first extra choice; its EXTRA_OUTPUT is the file the app
        // later expects the photo in, so the test writes a 400 by 240 JPEG there itself.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(photo.getPath(), 400, 240);

        // A camera answers with no data intent, so the app has to use the output uri it
        // remembered; the crop request must name that file as both source and output.
        ShadowActivity.IntentForResult crop = answer(chooser, null);
        assertEquals(CropImageIntentBuilder.ACTION_CROP, crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        assertEquals(photo, crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(300, crop.intent.getIntExtra("outputX", 0));

        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The crop returns its bitmap in the data extra; the shown avatar must be that very
        // instance, and the saved file must decode to 300 by 300, read with inJustDecodeBounds so
        // only the size is parsed.
        answer(crop, new Intent().putExtra("data", cropped));
        assertSame(cropped, shownAvatar());
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(AvatarImageUtil.getAvatarImageFile(activity).getPath(), saved);
        assertEquals(300, saved.outWidth);
        assertEquals(300, saved.outHeight);
    }

    /**
     * A picked image is the crop's source; when the crop screen only writes its output file,
     * that file is shown and kept as the avatar.
     */
    @Test
    public void pickedImageIsCroppedIntoTheAvatarFile() throws Exception {
        ShadowActivity.IntentForResult chooser = tapAvatar();
        Uri picked = Uri.parse("content://media/external/images/media/7");

        // The pick answers with the content uri as data, which becomes the crop's source
        // unchanged.
        ShadowActivity.IntentForResult crop = answer(chooser, new Intent().setData(picked));
        assertEquals(picked, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(output.getPath(), 300, 300);

        // This crop result carries the output uri as its action and an empty extras bundle with no
        // data bitmap, so the avatar can only come from the 300 by 300 file written above.
        answer(crop, new Intent(output.toString()).putExtras(new Bundle()));
        assertEquals(300, shownAvatar().getWidth());
        assertTrue(AvatarImageUtil.getAvatarImageFile(activity).exists());
    }

    /**
     * A pick with no uri crops the newest photo into the avatar file; a screen built
     * again while the camera was open, its field lost, still crops the capture in the avatar file.
     */
    static void newestPhotoAndRebuiltScreenCropIntoTheAvatarFile(CoreActivity activity) throws IOException {
        // Static and given the activity so SettingsScreenTest can run the same steps on the
        // profile screen; the caller must have registered MediaProviderStandIn first.
        File newest = new File(activity.getCacheDir(), "newest.jpg");
        writeJpeg(newest.getPath(), 100, 100);
        MediaProviderStandIn.newestPhoto = newest.getPath();
        Uri avatarFile = AvatarImageUtil.getAvatarImageUri(activity);
        click(activity, R.id.img_avatar);
        // An empty intent answers the chooser with no uri, so the crop source must be the newest
        // photo's file and its output the avatar file.
        Intent crop = answer(activity, shadowOf(activity).getNextStartedActivityForResult(), new Intent()).intent;
        assertEquals(Uri.fromFile(newest), crop.getData());
        assertEquals(avatarFile, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        click(activity, R.id.img_avatar);
        // Clears the uri the current screen kept for the camera, as when the screen is built
        // again; the capture is then written to the avatar file, and with null as the camera's
        // answer the crop must take that file as its source.
        ReflectionHelpers.setField(StandInPeer.menu(activity), "capturedImageUri", null);
        writeJpeg(avatarFile.getPath(), 100, 100);
        crop = answer(activity, shadowOf(activity).getNextStartedActivityForResult(), null).intent;
        assertEquals(avatarFile, crop.getData());
    }

    @Test
    public void newestPhotoAndRebuiltFormCropIntoTheAvatarFile() throws Exception {
        newestPhotoAndRebuiltScreenCropIntoTheAvatarFile(activity);
    }
}
