/*
 * Turns a ringing phone call into an app-wide broadcast for as long as the service lives. onCreate
 * registers the listener with the telephony manager, and onDestroy removes it, so calls are seen
 * only between those two calls.
 */
package com.bbpos.swiper.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Started by SwiperMenu with the action com.bbpos.swiper.CALL_STATE. While it runs it watches the
 * phone's call state and broadcasts com.bbpos.swiper.INCOMING_CALL when a call rings.
 */
public class CallStateService extends Service {

	public static final String INTENT_ACTION_INCOMING_CALL = "com.bbpos.swiper.INCOMING_CALL";

	private TelephonyManager telephonyManager;

	/**
	 * The listener is kept in a field so that onDestroy can pass the same instance that onCreate
	 * registered.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				sendBroadcast(new Intent(INTENT_ACTION_INCOMING_CALL));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}
}
