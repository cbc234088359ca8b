/*
 * Shows the signed-in user's profile and lets them replace the avatar through a gallery-or-camera
 * chooser followed by a crop step. _onCreateView fills the name, email and password rows from
 * Utils.user and shows the avatar from a local file when a path is recorded, else from
 * avatarReadUrl through ImageLoader. Tapping the avatar points capturedImageUri at the avatar file
 * and starts the chooser. onActivityResult then handles two results in order: the picked or
 * captured image starts a crop whose output is capturedImageUri, and the crop result is shown,
 * saved and uploaded. capturedImageUri and photoExifRotateAngle carry state across these calls.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.async.RovioUserUploadAvatarThread;
import com.cyvetro.wowweewebrtc.util.AvatarImageUtil;
import com.cyvetro.wowweewebrtc.util.FragmentHelper;
import com.cyvetro.wowweewebrtc.util.LoginTransaction;
import com.cyvetro.wowweewebrtc.util.Utils;

import java.io.File;
import java.io.IOException;

public class UserProfileFragment extends BaseFragment {

    /**
     * The two request codes tell the image-pick result from the crop result in onActivityResult,
     * so they must differ.
     */
    private static int REQUEST_CODE_FOR_IMAGE = 1000;
    private static int REQUEST_CODE_FOR_CROP = 1001;

    private ImageView avatarImageView;

    /**
     * Set from the capture file's EXIF in onActivityResult and passed to every decodeFile call; a
     * fresh fragment decodes with 0 until a result arrives.
     */
    private int photoExifRotateAngle;
    private byte[] croppedImageRawData = null;

    /**
     * File URI of the avatar file, used as the camera's EXTRA_OUTPUT and later as the crop output,
     * so both steps write to the same path.
     */
    private Uri capturedImageUri;

    public UserProfileFragment() {
        super(R.layout.fragment_user_profile);
    }

    @Override
    public void _onCreateView(View view) {
        ((CoreActivity) context).setupTitleAndBackground(CoreActivity.TITLE_MODE.EDIT_PROFILE);

        TextView displayName = (TextView) view.findViewById(R.id.txt_display_name);
        displayName.setText(LoginTransaction.getCropText(Utils.user.getNickname()));

        TextView email = (TextView) view.findViewById(R.id.txt_email);
        email.setText(LoginTransaction.getCropText(Utils.user.getEmail()));

        TextView password = (TextView) view.findViewById(R.id.txt_password);
        password.setText(LoginTransaction.getCropText(Utils.user.getPassword()));

        avatarImageView = (ImageView) view.findViewById(R.id.img_avatar);

        // No local path means no avatar was picked on this device, so the server copy is loaded;
        // otherwise the local file is decoded, and an IOException or null bitmap leaves the view
        // as the layout set it.
        if (Utils.user.getAvatarImgLocalPath() == null) {
            ImageLoader.getInstance().displayImage(Utils.user.avatarReadUrl, avatarImageView, ((CoreActivity) context).getDisplayOptions());
        } else {
            Bitmap bitmap = null;
            try {
                bitmap = AvatarImageUtil.decodeFile(context, Utils.user.getAvatarImgLocalPath(), false, photoExifRotateAngle);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                avatarImageView.setImageBitmap(bitmap);
            }
        }

        avatarImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");

                // AvatarImageUtil.removeAvatarImageFile runs before the new capture URI is taken
                // from the same file.
                AvatarImageUtil.removeAvatarImageFile(context);

                File file = AvatarImageUtil.getAvatarImageFile(context);
                capturedImageUri = Uri.fromFile(file);
                final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

                // The chooser lists the gallery pickers, with the camera intent added through
                // EXTRA_INITIAL_INTENTS; its title is an empty string.
                Intent chooserIntent = Intent.createChooser(galleryIntent, "");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });

                startActivityForResult(chooserIntent, REQUEST_CODE_FOR_IMAGE);
            }
        });

        View displayNameBtn = view.findViewById(R.id.row_display_name);
        displayNameBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentHelper.switchFragment(getFragmentManager(), new EditDisplayNameFragment(), R.id.layout_login_content, true);
            }
        });

        View passwordBtn = view.findViewById(R.id.row_password);
        passwordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentHelper.switchFragment(getFragmentManager(), new EditPasswordFragment(), R.id.layout_login_content, true);
            }
        });

        View logoutBtn = view.findViewById(R.id.btn_logout);
        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((CoreActivity) context).logout(true);
            }
        });

        View backBtn = view.findViewById(R.id.btn_close);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Activity) context).onBackPressed();
                ((Activity) context).onBackPressed();
            }
        });
    }

    /**
     * Queries external images sorted by _ID descending and turns the DATA path of the first row
     * into a file URI. A null cursor or an empty result throws inside the try, is printed and
     * leaves the method returning null.
     */
    public Uri getLatestTakenPhoto() {
        Uri photoUri = null;
        try {

            // Find the last picture
            String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
            String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC"; // Get the most recent
            Cursor myCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    largeFileProjection, null, null, largeFileSort);

            String largeImagePath = "";

            try {
                myCursor.moveToFirst();

                // This will actually give you the file path location of the
                // image.
                largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));

            } finally {
                // Close the cursor.
                myCursor.close();
            }
            File file = new File(largeImagePath);
            photoUri = Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoUri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // a fragment built again while the picker was open has lost the field; it is the avatar file
        if (capturedImageUri == null) capturedImageUri = AvatarImageUtil.getAvatarImageUri(context);
        if (requestCode == REQUEST_CODE_FOR_IMAGE && resultCode == Activity.RESULT_OK) {

            Uri sourceImageUri = null;

            // A picker result carries a content URI in getData(). If data is present but has no
            // URI, the newest MediaStore image is the source. If data is null, the camera wrote to
            // EXTRA_OUTPUT, so the capture file is the source.
            if (data != null) {
                if (data.getData() != null) {
                    sourceImageUri = data.getData();
                } else {
                    Uri lastUri = getLatestTakenPhoto();
                    if (lastUri != null)
                        sourceImageUri = lastUri;
                }
            } else {
                sourceImageUri = capturedImageUri;
            }

            if (capturedImageUri != null) {
                // The angle is read from the capture file's path even when the source was a
                // gallery pick.
                photoExifRotateAngle = AvatarImageUtil.getExifRotateAngle(capturedImageUri.getPath());
            }

            try {
                // Decodes the capture file, not sourceImageUri, and saves it as the avatar image;
                // an IOException is only printed and the crop still starts.
                Bitmap bm = AvatarImageUtil.decodeFile(context, capturedImageUri.toString(), true, photoExifRotateAngle);
                AvatarImageUtil.saveAvatarImage(bm, context);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // initial crop
            final CropImageIntentBuilder cropImage = new CropImageIntentBuilder(AvatarImageUtil.IMAGE_WIDTH, AvatarImageUtil.IMAGE_HEIGHT, capturedImageUri);
            cropImage.setOutputQuality(20);
            cropImage.setSourceImage(sourceImageUri);
            startActivityForResult(cropImage.getIntent(context), REQUEST_CODE_FOR_CROP);

        } else if (requestCode == REQUEST_CODE_FOR_CROP && resultCode == Activity.RESULT_OK && data != null) {

            final Bundle extras = data.getExtras();

            if (extras != null) {

                // The crop may return the bitmap inline under "data"; when it does not, the file
                // the crop wrote to capturedImageUri is decoded instead.
                Bitmap bitmap = extras.getParcelable("data");

                if (bitmap == null) {
                    try {
                        bitmap = AvatarImageUtil.decodeFile(context, capturedImageUri.toString(), false, photoExifRotateAngle);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // no picture at all: the avatar stays as it was
                if (bitmap == null) return;

                // Taken before the avatar file is rewritten; the upload task later reads this
                // URI's path.
                final Uri uri = AvatarImageUtil.getAvatarImageUri(context);

                avatarImageView.setImageBitmap(bitmap);

                // Records the path so the next _onCreateView decodes this local file instead of
                // loading avatarReadUrl.
                Utils.user.setAvatarImgLocalPath(capturedImageUri.toString());

                try {
                    AvatarImageUtil.removeAvatarImageFile(context);
                    AvatarImageUtil.saveAvatarImage(bitmap, context);

                    // upload the new avatar
                    ((CoreActivity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The task is built and started on the UI thread, with the activity
                            // passed as both of its first two arguments and the avatar file's path
                            // as the third.
                            RovioUserUploadAvatarThread rovioUserUploadAvatarThread = new RovioUserUploadAvatarThread((CoreActivity) context,
                                    (CoreActivity) context, uri.getPath());
                            rovioUserUploadAvatarThread.execute();
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } else {
            // Cancelled results, other request codes and a crop result with null data all go to
            // the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
