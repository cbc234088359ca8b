/*
 * Holds app-wide state and small helpers. The signed-in user and the friend list are static
 * fields, so every caller reads and changes the same instances. The helpers put values into JSON,
 * read a stream into text and load a file's bytes.
 */
package com.cyvetro.wowweewebrtc.util;

import com.cyvetro.wowweewebrtc.rovioserver.dataobjects.RovioUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static RovioUser user;
	public static List<RovioUser> friendList = new ArrayList<RovioUser>();
	
	/**
     * JSONObject put function with checked exception handling.
     * @param obj
     * @param name
     * @param value
     */
    public static void jsonPut(JSONObject obj, String name, Object value) {
        try {
            obj.put(name, value);
        } catch (JSONException e) {
            // Wrapping the checked JSONException lets callers build JSON without try blocks.
            throw new RuntimeException(e);
        } 
    }
		
	public static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        // readLine strips line terminators, so input "a\nb" comes back as "ab".
	        while ((line = reader.readLine()) != null) {
	            sb.append(line);
	        }
	    } catch (IOException e) {
	        // On a read error the text gathered so far is returned, and the stream is closed in
	        // either case.
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}	
	
	/**
	 * Calls on this map are synchronized through Collections.synchronizedMap; each string key maps
	 * to a map from integers to byte arrays.
	 */
	private static Map<String, Map<Integer, byte[]>> avatarCache = Collections.synchronizedMap(new HashMap<String, Map<Integer, byte[]>>());

	public static byte[] getImgByte(String photoPath)
    {
    	byte[] data = null;
    	// A null path returns null without touching the file system.
    	if(photoPath!=null)
        {
        	File file = new File(photoPath);
        	try (InputStream is = new BufferedInputStream(new FileInputStream(file), 16 * 1024)) {
        		is.mark(16 * 1024);
        		byte[] buffer = new byte[16 * 1024];
        		int ret = -1;
        		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        		// Copies the file in 16 KiB chunks until read returns -1 at the end of the file.
        		while((ret = is.read(buffer))>0){
        			bos.write(buffer, 0, ret);
        		}
        		data = bos.toByteArray();
			} catch (IOException e) {
				// Any IOException leaves data null, because data is assigned only after the whole
				// file has been read.
				e.printStackTrace();
			} 
			
        }
    	return data;
    }
}
