/*
 * Stores, locates and prepares a single avatar JPEG. Every helper resolves the same file through
 * getAvatarImageFile, which picks the public Pictures folder when external storage is mounted and
 * the app cache otherwise. saveAvatarImage compresses a bitmap, writes it there and asks the media
 * scanner to index the path. For camera photos, getExifRotateAngle turns the EXIF orientation into
 * degrees, and decodeFile uses that angle to shrink and rotate the decoded bitmap.
 */
package com.cyvetro.wowweewebrtc.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AvatarImageUtil {
	public static final int IMAGE_WIDTH = 300;
	public static final int IMAGE_HEIGHT = 300;
	public static final String FILE_NAME = "avatar.jpg";
	private static final String FOLDER = "com.cyvetro.wowweewebrtc";
	
	private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int COMPRESS_RATIO = 80;
    
    /**
     * The location depends on storage state at call time, so a file saved while storage was
     * mounted is not found by a later call made while it is not.
     */
    public static File getAvatarImageFile(Context context){
		
    	File avatar = null;
    	
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      		avatar = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FILE_NAME);
		}else{
			avatar = new File(context.getCacheDir(), FILE_NAME);
		}
		
		return avatar;
	}
	
	public static Uri getAvatarImageUri(Context context){
		return Uri.fromFile(getAvatarImageFile(context));
	}
    
	public static void removeAvatarImageFile(Context context) {
		File oldFile = getAvatarImageFile(context);
		if (oldFile.exists()) {
			oldFile.delete();
		}
	}

    public static void saveAvatarImage(Bitmap bm, Context context) throws IOException {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(COMPRESS_FORMAT, COMPRESS_RATIO, bos);
        byte[] rawData = bos.toByteArray();
        FileOutputStream fos = null;
        File avatar = getAvatarImageFile(context);
        
        try {
			fos = new FileOutputStream(avatar);
			fos.write(rawData, 0, rawData.length);
			fos.flush();
		} catch (FileNotFoundException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} finally {
			// fos stays null if opening the file failed, so close runs only on a stream that was
			// actually opened; an error thrown by close itself still propagates.
			if (fos != null) {
				fos.close();
			}
		}
        // This is reached only after a successful write. The scan runs asynchronously and its
        // completion callback does nothing.
        reloadMediaFile(context, avatar.getPath());
    }
    
    public static void reloadMediaFile(Context context, String filePath){
    	MediaScannerConnection.scanFile(context, new String[]{ filePath }, null, 
    			new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {

			}
		});
    }
    
    /*******************************************************************************
	 * Camera
	 *******************************************************************************/
	public static Bitmap decodeFile(Context context, String photoPath, boolean needRotate, int photoExifRotateAngle) throws IOException {
		Bitmap bitmap;

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// This pass reads only the image dimensions into bmOptions without allocating pixels. It
		// consumes the stream, which is why a second stream is opened for the full decode.
		bmOptions.inJustDecodeBounds = true;
		bmOptions.inPurgeable = true;

		ContentResolver cr = context.getContentResolver();
		// photoPath is parsed as a URI and opened through the ContentResolver, whereas
		// getExifRotateAngle reads it as a filesystem path.
		InputStream input = cr.openInputStream(Uri.parse(photoPath));
		BitmapFactory.decodeStream(input, null, bmOptions);
		input.close();

		// setting options for bitmap
		BitmapFactory.Options photoOptions = new BitmapFactory.Options();

		input = cr.openInputStream(Uri.parse(photoPath));
		bitmap = BitmapFactory.decodeStream(input, null, photoOptions);
		input.close();
		// decoded bitmap is ready
		
		if (needRotate) {
			// Rotation happens only when it is requested and the angle is positive. Before
			// rotating, each side is cut to a quarter with integer division: 4000x3000 becomes
			// 1000x750, and a width of 1001 becomes 250.
			if (photoExifRotateAngle > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 4,
						bitmap.getHeight() / 4, false);
				
				bitmap = rotateBitmap(photoPath, bitmap, photoOptions, photoExifRotateAngle);
			}
		}

		return bitmap;
	}

	/**
	 * A missing orientation tag counts as normal and gives 0, and the rotate tags give 90, 180 or
	 * 270. Flip and transpose values fall to the default and also give 0. An IOException is
	 * printed and gives 0, while a non-numeric tag value throws NumberFormatException out of this
	 * method.
	 */
	public static int getExifRotateAngle(String photoPath) {
		int photoExifRotateAngle = 0;
		int photoExifRotateValue = ExifInterface.ORIENTATION_UNDEFINED;
	        
		try {
			ExifInterface exif = new ExifInterface(photoPath);
			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			photoExifRotateValue = orientString != null ? Integer
					.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
			
			switch (photoExifRotateValue) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					photoExifRotateAngle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					photoExifRotateAngle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					photoExifRotateAngle = 270;
					break;
				default :
					break;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return photoExifRotateAngle;
	}

	private static Bitmap rotateBitmap(String photoPath, Bitmap decodeBitmap,
			BitmapFactory.Options photoOptions, int photoExifRotateAngle) {
		Matrix matrix = new Matrix();
		// The bitmap turns about its centre with filtering on, and createBitmap sizes the result
		// to the rotated bounds, so 1000x750 turned 90 degrees comes out 750x1000.
		matrix.setRotate(photoExifRotateAngle, decodeBitmap.getWidth() / 2f,
				decodeBitmap.getHeight() / 2f);
		Bitmap bitmap = Bitmap.createBitmap(decodeBitmap, 0, 0,
				decodeBitmap.getWidth(), decodeBitmap.getHeight(), matrix, true);
		return bitmap;
	}
}
