/*
 * Stand-in for the video SDK's client: it keeps the account values and the download folder,
 * and starts the service it is given.
 */
package com.easefun.polyvsdk;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public class PolyvSDKClient {

	private static PolyvSDKClient sInstance;

	private String mReadtoken;
	private String mPrivatekey;
	private String mUserId;
	private File mDownloadDir;

	public static synchronized PolyvSDKClient getInstance() {
		if (sInstance == null) {
			sInstance = new PolyvSDKClient();
		}
		return sInstance;
	}

	public String getReadtoken() {
		return mReadtoken;
	}

	public void setReadtoken(String readtoken) {
		mReadtoken = readtoken;
	}

	public String getPrivatekey() {
		return mPrivatekey;
	}

	public void setPrivatekey(String privatekey) {
		mPrivatekey = privatekey;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public File getDownloadDir() {
		return mDownloadDir;
	}

	public void setDownloadDir(File downloadDir) {
		mDownloadDir = downloadDir;
	}

	public void startService(Context context, Class<?> service) {
		context.startService(new Intent(context, service));
	}
}
