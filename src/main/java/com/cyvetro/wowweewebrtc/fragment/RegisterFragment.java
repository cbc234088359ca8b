/*
 * Collects a display name, email, password and confirmation, and enables the register button only
 * when they pass isValid. On click it starts an asynchronous registration with the activity as
 * result handler. One TextWatcher is attached to all four fields; each change re-reads every
 * field, updates the two password hints and recomputes the button state. Tapping the avatar offers
 * a gallery pick or a camera capture. onActivityResult then rotates and saves the image, launches
 * a crop whose output is the avatar file, and on the crop result shows the bitmap and writes it
 * back to that file.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovioserver.RovioSocketConnectionManager;
import com.cyvetro.wowweewebrtc.rovioserver.async.RovioUserRegThread;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.util.AvatarImageUtil;
import com.cyvetro.wowweewebrtc.util.PivotDialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class RegisterFragment extends BaseFragment implements Observer {
    private String displayName = "";
    private String email = "";
    private String password = "";
    private String confirmPassword = "";
    private ImageView avatarImageView;
    private byte[] croppedImageRawData = null;
    
    /**
     * These request codes tell the image-picker result apart from the crop result in
     * onActivityResult.
     */
    private static int REQUEST_CODE_FOR_IMAGE = 1000;
    private static int REQUEST_CODE_FOR_CROP = 1001;
    /**
     * Points at the avatar file, which is the camera's output, the decode source after a pick and
     * the crop's output. It is set on each avatar tap and restored in onActivityResult when it is
     * null.
     */
    private Uri capturedImageUri;
	/**
	 * Read when the picked image arrives, and reused if the crop returns no bitmap.
	 */
	private int photoExifRotateAngle;

    public RegisterFragment() {
        super(R.layout.fragment_register);
    }

    @Override
    public void _onCreateView(View view) {
        ((CoreActivity)context).setupTitleAndBackground(CoreActivity.TITLE_MODE.REGISTER);
        
        // On this page socket results go to the activity, not to this fragment, whose update
        // method is empty.
        RovioSocketConnectionManager.getInstance((CoreActivity)context).setResultHandler((CoreActivity)context);

        final EditText displayNameEditText = (EditText)view.findViewById(R.id.edit_display_name);
        final EditText emailEditText = (EditText)view.findViewById(R.id.edit_email);
        final EditText passwordEditText = (EditText)view.findViewById(R.id.edit_password);
        final EditText confirmPasswordEditText = (EditText)view.findViewById(R.id.edit_confirm_password);
        final View registerButton = view.findViewById(R.id.btn_register);
        final TextView shortPwdText = (TextView) view.findViewById(R.id.reg_pwd_short);
        final TextView confirmPwdShort = (TextView) view.findViewById(R.id.reg_confirm_pwd_short);
        final CharSequence notMatchText = view.getResources().getText(R.string.reg_pwd_not_match);
        final CharSequence pwdShortText = view.getResources().getText(R.string.reg_pwd_short);
        
        TextWatcher registerButtonOnKeyListener = new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // All four fields are re-read on every change, whichever one was edited, so the
                // strings used by isValid and the click handler match the latest text.
                displayName = displayNameEditText.getText().toString();
                email = emailEditText.getText().toString();
                password = passwordEditText.getText().toString();
                confirmPassword = confirmPasswordEditText.getText().toString();
                // The hint shows for 1 to 7 characters; an empty field hides it, so a blank form
                // starts without warnings.
                if (password.length() < 8 && password.length() > 0){
                    shortPwdText.setVisibility(View.VISIBLE);
                }
                else{
                    shortPwdText.setVisibility(View.INVISIBLE);
                }
                // Length is checked before the match. A confirmation of "abc" shows the short
                // text, while "abcdefgx" against "abcdefgh" shows the mismatch text.
                if (confirmPassword.length() < 8 && confirmPassword.length() > 0){
                	confirmPwdShort.setVisibility(View.VISIBLE);
                	confirmPwdShort.setText(pwdShortText);
                }
                else if (confirmPassword.length() > 0 && !confirmPassword.equals(password)){
                	confirmPwdShort.setVisibility(View.VISIBLE);
                	confirmPwdShort.setText(notMatchText);
                }
                else{
                	confirmPwdShort.setVisibility(View.INVISIBLE);
                }
                registerButton.setEnabled(isValid());
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}

        };
                
        displayNameEditText.addTextChangedListener(registerButtonOnKeyListener);
        emailEditText.addTextChangedListener(registerButtonOnKeyListener);
        passwordEditText.addTextChangedListener(registerButtonOnKeyListener);
        confirmPasswordEditText.addTextChangedListener(registerButtonOnKeyListener);
        
        registerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Uses the strings the watcher stored rather than reading the fields. The button
                // is enabled only when isValid passed on the last edit.
                RovioUser user = new RovioUser(displayName, password, email);
                RovioUserRegThread userReg = new RovioUserRegThread((CoreActivity)context, user, (CoreActivity)context);
	    		userReg.execute();	    		
	    		// The loading dialog opens right after the task starts; the activity, passed as
	    		// handler, receives the outcome.
	    		PivotDialogUtil.showLoadingDialog(PivotDialogUtil.TYPE.REGISTRATION, context);
	    		((CoreActivity)context).isLogin = true;
            }
        });
        
        avatarImageView = (ImageView) view.findViewById(R.id.img_avatar);
        
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");

                //still need the image uri, for use with camera
                AvatarImageUtil.removeAvatarImageFile(context);
                // The previous avatar file is removed before the chooser opens, so a camera
                // capture writes a fresh file at this path.
                File file = AvatarImageUtil.getAvatarImageFile(context);

                capturedImageUri = Uri.fromFile(file);

                Intent cameraIntent = new Intent();
                cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

                Intent chooserIntent = Intent.createChooser(galleryIntent, "");
                // The gallery pick is the chooser's main intent and the camera capture is added as
                // an extra initial choice. Both results come back under REQUEST_CODE_FOR_IMAGE.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                startActivityForResult(chooserIntent, REQUEST_CODE_FOR_IMAGE);
            }
        });
    }
    
    private boolean isValid() {
    	return displayName != null && displayName.length() > 0 &&
    			email != null && email.length() > 0 &&
    			password != null && password.length() > 7 &&
    			confirmPassword != null && confirmPassword.length() > 0 &&
    			password.contentEquals(confirmPassword);
    }
    
    @Override
    public void update(Observable observable, Object data) {
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three image sources: data with a URI means a gallery pick. Data without a URI falls back
        // to the newest stored photo as the source. Null data means the camera wrote to
        // capturedImageUri, the avatar file, which is also the crop's output; a fragment built
        // again while the picker was open has lost the field.
        if (capturedImageUri == null) capturedImageUri = AvatarImageUtil.getAvatarImageUri(context);
        // A cancelled pick or crop, or a crop result without data, falls through to the super call
        // at the end.
        if (requestCode == REQUEST_CODE_FOR_IMAGE && resultCode == Activity.RESULT_OK) {

            Uri sourceImageUri = null;
            if (data != null) { // obtain image result from Gallery
                if (data.getData() != null) {
                    sourceImageUri = data.getData();
                }
                else {
                    Uri uri = getLatestTakenPhoto();
                    if (uri != null) {
                        sourceImageUri = uri;
                    }
                }
            }
            else { // obtain image result from Camera capture
                sourceImageUri = capturedImageUri;
            }

            // determine exif rotate angle
            if (capturedImageUri != null) {
                // The angle is read from capturedImageUri's path, the camera file.
                photoExifRotateAngle = AvatarImageUtil.getExifRotateAngle(capturedImageUri.getPath());
            }

            // need to apply exif rotate angle if exists
            try {
                // The image at capturedImageUri is decoded with the rotation applied and saved as
                // the avatar image before cropping. A failure is only printed, and the crop still
                // starts from sourceImageUri.
                Bitmap bitmap = AvatarImageUtil.decodeFile(context, capturedImageUri.toString(), true, photoExifRotateAngle);
                AvatarImageUtil.saveAvatarImage(bitmap, context);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Specify where you get raw image content
            CropImageIntentBuilder cropImage = new CropImageIntentBuilder(AvatarImageUtil.IMAGE_WIDTH, AvatarImageUtil.IMAGE_HEIGHT, capturedImageUri);
            cropImage.setOutputQuality(20);
            cropImage.setSourceImage(sourceImageUri);

            startActivityForResult(cropImage.getIntent(context), REQUEST_CODE_FOR_CROP);
        }
        else if (requestCode == REQUEST_CODE_FOR_CROP && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extra = data.getExtras();
            if (extra != null) {
                // The crop's bitmap, if there is one, arrives in the "data" extra.
                Bitmap bitmap = extra.getParcelable("data");
             // cropped image not found, resize + rotate source image to obtain a thumbnail
                if (bitmap == null) {
                    try {
                        bitmap = AvatarImageUtil.decodeFile(context, capturedImageUri.toString(), false, photoExifRotateAngle);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // no picture at all: the avatar stays as it was
                if (bitmap == null) return;

                avatarImageView.setImageBitmap(bitmap);

                try {
                    // Removing the file before saving replaces it with the bitmap just shown.
                    AvatarImageUtil.removeAvatarImageFile(context);
                    AvatarImageUtil.saveAvatarImage(bitmap, context);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the uri of the most recent image in external storage, or null on failure.
     */
    public Uri getLatestTakenPhoto() {
        // Sorting by _ID descending puts the most recently added image first. Its DATA column
        // gives the file path, which is turned into a file URI.
        try {
            Uri result = null;
            Uri uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, };
            final String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
            Cursor myCursor = context.getContentResolver().query(uriImages, largeFileProjection, null, null,
                    largeFileSort);
            String largeImagePath;
            try {
                // On an empty result moveToFirst returns false and the read below throws. That, or
                // a null cursor, ends in the outer catch, and null is returned.
                myCursor.moveToFirst();
                largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            }
            finally {
                myCursor.close();
            }
            File file = new File(largeImagePath);
            result = Uri.fromFile(file);
            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
