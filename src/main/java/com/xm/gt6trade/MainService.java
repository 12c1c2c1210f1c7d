package com.xm.gt6trade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain service that HostActivity starts and stops; it binds nothing.
 */
public class MainService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
