/*
 * Runs in the background and reads an access token and an avatar read URL from its first two
 * execute arguments.
 */
package com.cyvetro.wowweewebrtc.rovioserver.async;

import android.os.AsyncTask;

public class DownloadAvatarThread extends AsyncTask<String, Void, Void>{

	@Override
	protected Void doInBackground(String... params) {
		String accessToken = params[0];
		String avatarReadUrl = params[1];
		return null;
	}

	
	
}
