package com.bbpos.swiper;

import android.content.Context;

/**
 * The public face of the swiper library. Each call is handed to the SwiperStateMachine, and its
 * results come back through the SwiperStateChangedListener on the main thread.
 */
public class SwiperController {

	public enum SwiperControllerState {
		STATE_IDLE,
		STATE_WAITING_FOR_DEVICE,
		STATE_RECORDING,
		STATE_DECODING,
		STATE_WAITING_INFO_FROM_DEVICE,
		STATE_DETECTING_FOR_DEVICE
	}

	public enum DecodeResult {
		DECODE_SUCCESS,
		DECODE_SWIPE_FAIL,
		DECODE_TAP_FAIL,
		DECODE_CRC_ERROR,
		DECODE_COMM_ERROR,
		DECODE_CARD_NOT_SUPPORTED,
		DECODE_UNKNOWN_ERROR
	}

	public interface SwiperStateChangedListener {
		void onCardSwipeDetected();
		void onDecodeCompleted(String encTrack, String ksn, String formatID, String maskedPAN, String cardHolderName, String expDate, String partialTrack);
		void onDecodeError(DecodeResult decodeResult);
		void onError(String errorState);
		void onGetKsnCompleted(String ksn);
		void onInterrupted();
		void onNoDeviceDetected();
		void onTimeout();
		void onWaitingForCardSwipe();
		void onWaitingForDevice();
		void onDecodingStart();
		void onDevicePlugged();
		void onDeviceUnplugged();
		void onSwiperHere(boolean result);
	}

	private SwiperStateMachine stateMachine;

	public SwiperController(Context context, SwiperStateChangedListener listener) {
		stateMachine = new SwiperStateMachine(context, listener);
	}

	public SwiperControllerState getSwiperState() {
		return stateMachine.getState();
	}

	/**
	 * @throws IllegalStateException unless the controller is idle.
	 */
	public void isSwiperHere() {
		checkState(getSwiperState() == SwiperControllerState.STATE_IDLE);
		stateMachine.detectSwiper();
	}

	/**
	 * @throws IllegalStateException unless the controller is idle or waiting for the device.
	 */
	public void startSwiper() {
		checkState(isIdleOrWaiting());
		stateMachine.enableSwipe();
	}

	/**
	 * @throws IllegalStateException unless the controller is idle or waiting for the device.
	 */
	public void getSwiperKsn() {
		checkState(isIdleOrWaiting());
		stateMachine.getKsn();
	}

	public void stopSwiper() {
		stateMachine.cancel();
	}

	public void deleteSwiper() {
		stateMachine.release();
	}

	/** Plug and unplug callbacks are sent only while this is on. */
	public void setDetectDeviceChange(boolean detectDeviceChange) {
		stateMachine.setDetectDeviceChange(detectDeviceChange);
	}

	/** Seconds to wait for a swipe; -1 waits for ever. */
	public void setSwipeTimeout(double seconds) {
		stateMachine.setTimeoutSeconds(seconds);
	}

	/** Seconds of charge-up before a swipe. */
	public void setChargeUpTime(double seconds) {
		stateMachine.setSwipeChargeUpTime(seconds);
	}

	/** Seconds of charge-up before the KSN is read. */
	public void setKsnChargeUpTime(double seconds) {
		stateMachine.setKsnChargeUpTime(seconds);
	}

	/** The reader takes the opposite flag: noStopTone, so an FSK stop tone is played exactly when this is on. */
	public void setFskRequired(boolean fskRequired) {
		stateMachine.setNoStopTone(!fskRequired);
	}

	public static String packEncTrackData(String formatID, String encTrack, String partialTrack) {
		return SwiperStateMachine.formatEncryptedField(formatID, encTrack, partialTrack);
	}

	private boolean isIdleOrWaiting() {
		SwiperControllerState state = getSwiperState();
		return state == SwiperControllerState.STATE_IDLE || state == SwiperControllerState.STATE_WAITING_FOR_DEVICE;
	}

	private static void checkState(boolean valid) {
		if (!valid) {
			throw new IllegalStateException("Invalid state");
		}
	}
}
