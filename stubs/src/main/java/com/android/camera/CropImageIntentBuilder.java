// Stand-in for the crop screen library's intent builder; the crop screen itself isn't part of this build.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/** Builds the Intent that asks a crop screen to crop an image into a file. */
public class CropImageIntentBuilder {

    /** Action the crop Intent carries. */
    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private int outputQuality = 100;
    private Uri sourceImage;

    /** Crops to outputX by outputY pixels and saves the result at saveUri. */
    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    /** JPEG quality (0-100) of the saved image. */
    public CropImageIntentBuilder setOutputQuality(int outputQuality) {
        this.outputQuality = outputQuality;
        return this;
    }

    /** The image to crop. */
    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    /** The crop Intent: source image as data, size, quality and output file as extras. */
    public Intent getIntent(Context context) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(sourceImage, "image/*");
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("outputQuality", outputQuality);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        return intent;
    }
}
