package com.uzmap.pkg.uzmodules.uzPolyVideo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the Polyv client starts from initPolyvCilent.
 */
public class PolyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
