/*
 * Uploads a local file to Amazon S3 on a background thread using the TransferManager library. The
 * bucket, object key and access key all come from the avatar write URL held in the static
 * Utils.user, which the registration task sets. The secret key comes from DES-decrypting a
 * constant string. doInBackground returns null.
 */
package com.cyvetro.wowweewebrtc.rovioserver.async;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.cyvetro.wowweewebrtc.rovioserver.ResponseStatus;
import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;
import com.cyvetro.wowweewebrtc.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Observer;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class RovioUserUploadAvatarThread extends AsyncTask<Void, Void, RovioUser> {
	
	Activity  activity;
	String filePath;
	
	public RovioUserUploadAvatarThread(Observer obs,Activity activity,String filePath){
		super();
		this.activity = activity;
		this.filePath = filePath;
		
	}
	
	@Override
	protected RovioUser doInBackground(Void... params) {
		
		new ResponseStatus(ResponseStatus.RESPONSE_UPLOAD_AVATAR);
		try {
			URLDecoder.decode(Utils.user.avatarWriteUrl, "UTF-8");
			// Utils.user must be set before execute; a null user or write URL throws here and is
			// not caught.
			Uri uri = Uri.parse(Utils.user.avatarWriteUrl);
			List<String> segments =uri.getPathSegments();
			Set<String> paramKey =uri.getQueryParameterNames();
			String accessKey ="";
			if(paramKey != null)
			{
				// Any query parameter whose name contains AWSAccessKeyId supplies the access key;
				// if several match, the last one iterated wins.
				for(String key :paramKey)
				{
					if(key.contains("AWSAccessKeyId"))
					{
						accessKey = uri.getQueryParameter(key);
					}
				}
			}
			
			String decrypted = decrypt("YOUR_DES_KEY","W0wSQbs+qyKi2F4sJnlC7uKFHubyD64v9WYVUEqy5sN4s09qYEpTblFaqMSbe4e/");
			
			// The upload runs only with a non-empty access key and at least three path segments.
			// Segments b, dir, name.jpg, x upload to bucket b as dir/name.jpg, and the fourth
			// segment is ignored.
			if(!accessKey.isEmpty())
			{
				if(segments!= null)
				{
					if(segments.size()>2)
					{
					    AWSCredentials credentials = new BasicAWSCredentials(accessKey, decrypted);
					    // TransferManager.upload starts the transfer and returns without waiting
					    // for it to finish.
					    TransferManager tx = new TransferManager(credentials);
					    File file = new File(filePath);
					    // bucket is the first path segment, the key is built from the next two
					    tx.upload(segments.get(0),segments.get(1)+"/"+segments.get(2), file);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Returns the plaintext, or null when either argument is null or any step throws. The seed's
	 * UTF-8 bytes form the DES key; DESKeySpec reads their first eight bytes and throws if fewer
	 * exist. The cipher name "DES" alone takes the provider's default mode and padding, so the
	 * ciphertext must match that default.
	 */
	public String decrypt(String seed, String encrypted) {
	    
		if(seed == null || encrypted == null)
			return null;
		
		String ret = null;
		
		try {
	        byte[] keyb = seed.getBytes("UTF8");  
	        byte[] encB = Base64.decode(encrypted, Base64.DEFAULT);
	 
	        // DES decryption
	        DESKeySpec dks = new DESKeySpec(keyb);
	        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
	        SecretKey          key = skf.generateSecret(dks);
	 
	        Cipher cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.DECRYPT_MODE, key); 
 
	        byte[] decB = cipher.doFinal(encB);
	        // This constructor decodes the bytes with the platform default charset, which is UTF-8
	        // on Android.
	        ret =new String(decB); 
 
        }
        catch (Exception e) {
    		}
		return ret;
	}
}
