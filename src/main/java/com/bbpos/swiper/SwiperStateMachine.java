/*
 * Drives an audio-jack card swiper. Each request checks for a headset with a microphone, moves a
 * shared state field and, except for waitForDevice, starts an AudioSwiperReader, on a background
 * thread or, for the firmware version, on the caller's thread. The reader reports back through
 * MessageHandler, whose status messages set the state and pass results to the listener. A
 * BroadcastReceiver watches headset plug events; it stops the reader on unplug and, when
 * detectDeviceChange is on, reports plug changes. startRecorder acts only after
 * notifyWaitingForDevice has set the waiting state, and release unregisters the receiver and stops
 * the reader.
 */
package com.bbpos.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

final class SwiperStateMachine {
	// members
	private Context context;
	/**
	 * Shared by the request methods, startRecorder, stopRecorder and MessageHandler; requests only
	 * start from idle, or from idle or waiting for getKsn and enableSwipe.
	 */
	private SwiperController.SwiperControllerState state;
	/**
	 * When false, plug and unplug events still stop the reader and track headsetPresent, but the
	 * listener is not told.
	 */
	private boolean detectDeviceChange;

	// recorder
	private AudioSwiperReader recorder;
	/**
	 * Set only for commands run in the background; stopRecorder joins it so the reader has
	 * finished before the state is reset.
	 */
	private Thread recorderThread;
	private double ksnChargeUpTime;
	private double swipeChargeUpTime;
	private double timeoutSeconds;
	private boolean noStopTone;

	// device detection
	private HeadsetReceiver headsetReceiver;
	/**
	 * Last seen headset-with-microphone state, which HeadsetReceiver compares against to spot a
	 * change to plugged in.
	 */
	private boolean headsetPresent;

	// message handler
	private MessageHandler messageHandler = new MessageHandler(this);
	
	private SwiperController.SwiperStateChangedListener listener;
	
	/**
	 * Defaults are 0.4 s of charge-up for both command groups, a 120 s timeout and noStopTone on.
	 * The headset receiver is registered here, so release must be called to unregister it.
	 */
	public SwiperStateMachine(Context context, SwiperController.SwiperStateChangedListener listener) {
		state = SwiperController.SwiperControllerState.STATE_IDLE;

		this.context = context;
		this.listener = listener;
		
		detectDeviceChange = false;
		this.ksnChargeUpTime = 0.4;
		this.swipeChargeUpTime = 0.4;
		this.timeoutSeconds = 120.0;
		this.noStopTone = true;
		
		registerHeadsetReceiver();
	}
	
	final double getKsnChargeUpTime() { return this.ksnChargeUpTime; }
	final void setKsnChargeUpTime(double ksnChargeUpTime) { this.ksnChargeUpTime = ksnChargeUpTime; }
	final double getSwipeChargeUpTime() { return this.swipeChargeUpTime; }
	final void setSwipeChargeUpTime(double swipeChargeUpTime) { this.swipeChargeUpTime = swipeChargeUpTime; }
	final double getTimeoutSeconds() { return this.timeoutSeconds; }
	final void setTimeoutSeconds(double seconds) { this.timeoutSeconds = seconds; }
	final boolean isNoStopTone() { return this.noStopTone; }
	final void setNoStopTone(boolean noStopTone) { this.noStopTone = noStopTone; }
	
	final void detectSwiper() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			if (!isHeadsetPluggedIn()) {
				notifyNoDeviceDetected();
			}
			else {
				// Goes through startRecorder because notifyWaitingForDevice has just set the
				// waiting state; the answer comes later as onSwiperHere.
				startRecorder(AudioSignalEncoder.Command.IS_SWIPER_HERE, "");
			}
		}
	}
	
	/**
	 * Leaves the machine in the waiting state without starting the reader, so a later getKsn or
	 * enableSwipe is still accepted.
	 */
	final void waitForDevice() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			if (!isHeadsetPluggedIn()) {
				notifyNoDeviceDetected();
			}
			else {
				state = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
			}
		}
	}
	
	/**
	 * Also accepted while waiting, so it can follow waitForDevice; the KSN arrives later through
	 * onGetKsnCompleted.
	 */
	final void getKsn() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE
				|| state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			notifyWaitingForDevice();
			if (!isHeadsetPluggedIn()) {
				notifyNoDeviceDetected();
			}
			else {
				startRecorder(AudioSignalEncoder.Command.GET_KSN, "");
			}
		}
	}
	
	final void enableSwipe() {
		if (state == SwiperController.SwiperControllerState.STATE_IDLE
				|| state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			notifyWaitingForDevice();
			if (!isHeadsetPluggedIn()) {
				notifyNoDeviceDetected();
			}
			else {
				startRecorder(AudioSignalEncoder.Command.ENABLE_SWIPE, "");
			}
		}
	}
	
	final void cancel() {
		stopRecorder();
	}
	
	// accessors
	final SwiperController.SwiperControllerState getState() {
		return state;
	}

	/**
	 * registerReceiver with a null receiver returns the last sticky headset broadcast without
	 * registering anything. If there has been no such broadcast it returns null and the result is
	 * false. A headset without a microphone also counts as not plugged in.
	 */
	final boolean isHeadsetPluggedIn() {
		boolean pluggedIn = false;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		Intent intent = context.registerReceiver(null, filter);
		if (intent != null) {
			int state = intent.getExtras().getInt("state");
			int hasMicrophone = intent.getExtras().getInt("microphone");
			if (state == 1 && hasMicrophone == 1) {
				pluggedIn = true;
			}
		}

		return pluggedIn;
	}

	final boolean isDetectDeviceChange() {
		return detectDeviceChange;
	}

	final void setDetectDeviceChange(boolean detectDeviceChange) {
		// On a change from off to on, headsetPresent is taken from the current plug state, so
		// HeadsetReceiver compares later events against that.
		if (this.detectDeviceChange != detectDeviceChange && detectDeviceChange == true) {
			headsetPresent = isHeadsetPluggedIn();
		}
		this.detectDeviceChange = detectDeviceChange;
	}

	// methods
	final void release() {
		if (headsetReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException if the receiver is not
				// registered; that is ignored. Clearing the field lets startRecorder register a
				// new receiver later.
				context.unregisterReceiver(headsetReceiver);
			}
			catch (IllegalArgumentException ignore) {
			}
			headsetReceiver = null;
		}
		
		stopRecorder();
		System.gc();
	}

	private void registerHeadsetReceiver() {
		if (headsetReceiver == null) {
			headsetReceiver = new HeadsetReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(headsetReceiver, filter);
		}
	}
	
	/**
	 * Blocks the caller while the reader runs the command. If the machine was not idle, or the
	 * reader gave an empty string, a fixed default is returned; with no headset, an empty string
	 * is returned.
	 */
	final String getFirmwareVersion() {
		String version = "";
		if (state == SwiperController.SwiperControllerState.STATE_IDLE) {
			notifyWaitingForDevice();
			if (!isHeadsetPluggedIn()) {
				notifyNoDeviceDetected();
				return version;
			}
			else {
				version = startRecorder(AudioSignalEncoder.Command.GET_FIRMWARE_VERSION, "");
			}
		}
		if (version.length() == 0) {
			version = "3.7";
		}
		return version;
	}

	/**
	 * Version 1 keeps the hex data as it is. For example, "1" with "0AFF" gives "$01$0AFF". Any
	 * other version is zero-padded to two digits, and the hex is turned to bytes and
	 * Base64-encoded. For example, "2", "T" and "0AFF" give "$02T$" plus the encoding of bytes
	 * 0x0A and 0xFF. A non-numeric version throws NumberFormatException.
	 */
	final static String formatEncryptedField(String containerVersion, String data,
			String label) {

		String formatted = "";
		int version = Integer.parseInt(containerVersion);
		if (version == 1) {
			formatted = "$01$" + data;
		} else {
			containerVersion = String.format("%02d", version);
			byte[] encrypted = hexToBytes(data);

			char[] base64 = Base64Coder.encode(encrypted);
			String base64Str = new String(base64);

			formatted = "$" + containerVersion + label + "$" + base64Str;
		}

		return formatted;
	}

	/**
	 * Each pair of hex digits becomes one byte, high digit first. For example, "0AFF" gives {0x0A,
	 * 0xFF}. The input must have an even length, because the last pair reads index i + 1.
	 */
	private static byte[] hexToBytes(String hex) {
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
					.digit(hex.charAt(i + 1), 16));
		}
		return data;
	}

	private String startRecorder(AudioSignalEncoder.Command command,
			String formatId) {
		// Registers the receiver again in case release removed it, so unplugs during the command
		// are still seen.
		registerHeadsetReceiver();

		String firmwareVersion = "";
		// Does nothing and returns "" unless a request method has just set the waiting state.
		if (state == SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			double chargeUpTime = 0;
			// GET_KSN, IS_SWIPER_HERE and GET_FIRMWARE_VERSION take ksnChargeUpTime; every other
			// command, such as ENABLE_SWIPE, takes swipeChargeUpTime.
			if (command == AudioSignalEncoder.Command.GET_KSN
					|| command == AudioSignalEncoder.Command.IS_SWIPER_HERE
					|| command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) {
				chargeUpTime = ksnChargeUpTime;
			}
			else {
				chargeUpTime = swipeChargeUpTime;
			}
			recorder = new AudioSwiperReader(context, messageHandler, command,
					noStopTone, chargeUpTime, timeoutSeconds, formatId);

			if (recorder == null) {
				notifyError("Failed to start recorder.");
				return "";
			}

			// The state matches the command: info for the firmware version, detecting for the
			// presence check, and recording for the KSN and swipe commands.
			if (command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) {
				state = SwiperController.SwiperControllerState.STATE_WAITING_INFO_FROM_DEVICE;
			}
			else if (command == AudioSignalEncoder.Command.IS_SWIPER_HERE) {
				state = SwiperController.SwiperControllerState.STATE_DETECTING_FOR_DEVICE;
			}
			else {
				state = SwiperController.SwiperControllerState.STATE_RECORDING;
			}

			// The firmware version is read synchronously; all other commands
			// run on a background thread.
			if (command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) {
				recorder.runCommand();
				firmwareVersion = recorder.getFirmwareVersion();
			}
			else {
				recorderThread = new Thread(recorder);
				recorderThread.start();
			}
		}

		return firmwareVersion;
	}

	/**
	 * Interrupts the reader and then waits for its thread to end. The state is reset to idle even
	 * when no reader ran, and the recorder field is left set.
	 */
	private void stopRecorder() {
		if (recorder != null) {
			recorder.interrupt();
		}
		try {
			if (recorderThread != null && recorderThread.isAlive()) {
				recorderThread.join();
			}
		}
		catch (InterruptedException ignore) {
		}

		state = SwiperController.SwiperControllerState.STATE_IDLE;
	}
	
	private void notifyWaitingForDevice() {
		state = SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
		listener.onWaitingForDevice();
	}
	
	private void notifyNoDeviceDetected() {
		state = SwiperController.SwiperControllerState.STATE_IDLE;
		listener.onNoDeviceDetected();
	}
	
	private void notifyError(String errorMessage) {
		state = SwiperController.SwiperControllerState.STATE_IDLE;
		listener.onError(errorMessage);
	}

	/**
	 * On unplug it always stops the reader, and also tells the listener when detectDeviceChange is
	 * on. onDeviceUnplugged fires on every broadcast whose state is 0, whatever headsetPresent
	 * holds.
	 */
	final class HeadsetReceiver extends BroadcastReceiver {
		private SwiperStateMachine stateMachine;
		HeadsetReceiver() {
			stateMachine = SwiperStateMachine.this;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getExtras().getInt("state");
				int hasMicrophone = intent.getExtras().getInt("microphone");

				// headset unplugged
				if (state == 0) {
					if (stateMachine.detectDeviceChange == true) {
						stateMachine.listener.onDeviceUnplugged();
					}
					stopRecorder();
				}

				boolean headsetPluggedIn = false;
				if (state == 1 && hasMicrophone == 1) {
					headsetPluggedIn = true;
				}

				// onDevicePlugged fires only when the microphone-headset state changes to present
				// and detectDeviceChange is set.
				if (headsetPluggedIn != stateMachine.headsetPresent) {
					if (headsetPluggedIn == true) {
						if (stateMachine.detectDeviceChange == true) {
							stateMachine.listener.onDevicePlugged();
						}
					}

					// Updated whether or not the listener was told, so switching
					// detectDeviceChange on later starts from the true state.
					stateMachine.headsetPresent = headsetPluggedIn;
				}
			}
		}
	}
	
	/**
	 * Static, with only a weak reference, so queued messages do not keep the state machine alive.
	 * what 2 carries a ReadStatus ordinal in arg1 and, for errors, the message text in obj.
	 */
	static final class MessageHandler extends Handler {

		private WeakReference<SwiperStateMachine> stateMachineRef;
	
		MessageHandler(SwiperStateMachine stateMachine) {
			stateMachineRef = new WeakReference<SwiperStateMachine>(stateMachine);
		}
	
		@Override
		public final void handleMessage(Message msg) {
	
			SwiperStateMachine stateMachine = stateMachineRef.get();
	
			switch (msg.what) {
			case 1:
				// log message, ignored
				break;
	
			case 2:
				// status message
				if (stateMachine == null || stateMachine.recorder == null) {
					// Status messages are dropped once the state machine has been collected or
					// before any reader has been created.
					return;
				}
	
				AudioSwiperReader.ReadStatus status = AudioSwiperReader.ReadStatus
						.values()[msg.arg1];
				switch (status) {
					case FAIL_TO_START:
					case ERROR:
						stateMachine.notifyError((String)msg.obj);
						break;
					case SWIPER_OUTPUT_DETECTED:
						stateMachine.state = SwiperController.SwiperControllerState.STATE_IDLE;
						stateMachine.listener.onSwiperHere(true);
						break;
					case NO_SWIPER_DETECTED:
						stateMachine.state = SwiperController.SwiperControllerState.STATE_IDLE;
						stateMachine.listener.onSwiperHere(false);
						break;
					case NO_DEVICES_DETECTED:
						stateMachine.notifyNoDeviceDetected();
						break;
					case RECORDING_CARD:
						stateMachine.listener.onWaitingForCardSwipe();
						break;
					case CARD_SWIPE_DETECTED:
						stateMachine.listener.onCardSwipeDetected();
						break;
					case DECODING_CARD:
						stateMachine.state = SwiperController.SwiperControllerState.STATE_DECODING;
						stateMachine.listener.onDecodingStart();
						break;
					case DECODE_FIRMWARE_VERSION_SUCCESS:
						// Only the state changes, because getFirmwareVersion reads the version
						// straight from the reader.
						stateMachine.state = SwiperController.SwiperControllerState.STATE_IDLE;
						break;
					case DECODE_KSN_SUCCESS:
						stateMachine.state = SwiperController.SwiperControllerState.STATE_IDLE;
						stateMachine.listener.onGetKsnCompleted(stateMachine.recorder.getKsn());
						break;
					case DECODE_CARD_SUCCESS:
						// All fields are read from the reader before the state is reset and the
						// listener is called.
						String maskedCardHolderName = stateMachine.recorder
								.getCardHolderName();
						String ksn = stateMachine.recorder.getKsn();
						String maskedTrack1Data = stateMachine.recorder
								.getTrack1Data();
						String maskedTrack2Data = stateMachine.recorder
								.getTrack2Data();
						String maskedPan = stateMachine.recorder.getPanData();
						String maskedExpirationDate = stateMachine.recorder
								.getExpirationDate();
						String maskedServiceCode = stateMachine.recorder
								.getServiceCode();

						stateMachine.state = SwiperController.SwiperControllerState.STATE_IDLE;
						stateMachine.listener.onDecodeCompleted(maskedTrack2Data, ksn,
								maskedServiceCode, maskedPan, maskedCardHolderName,
								maskedExpirationDate, maskedTrack1Data);
						break;
					case DECODE_FIRMWARE_VERSION_FAIL:
					case DECODE_KSN_FAIL:
					case DECODE_CARD_FAIL:
						SwiperController.DecodeResult decodeResult = stateMachine.recorder.getDecodeResult();
						String decodeMessage = stateMachine.recorder.getDecodeMessage();

						// append the decode message to a log file in the app's external files directory
						String baseDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+stateMachine.context.getPackageName()+"/files";
						String fileName = baseDirectory+"/log.txt";
						File logFile = new File(fileName);
						// Any failure while writing the log is swallowed, so onDecodeError is
						// still delivered. The file is opened in append mode, one decode message
						// per line.
						try {
							if (!logFile.exists()) {
								logFile.delete();
								logFile.createNewFile();
							}

							// BufferedWriter for performance, true to set
							// append to file flag
							BufferedWriter buf = new BufferedWriter(
									new FileWriter(logFile, true));
							buf.append(decodeMessage);
							buf.newLine();
							buf.close();

						} catch (Exception e) {
						}

						stateMachine.state = SwiperController.SwiperControllerState.STATE_IDLE;
						stateMachine.listener.onDecodeError(decodeResult);
						break;
					case TIMEOUT:
						stateMachine.state = SwiperController.SwiperControllerState.STATE_IDLE;
						stateMachine.listener.onTimeout();
						break;
					case INTERRUPTED:
						stateMachine.state = SwiperController.SwiperControllerState.STATE_IDLE;
						stateMachine.listener.onInterrupted();
						break;
					case NO_KSN_DETECTED:
						stateMachine.notifyError("Failed to get KSN");
						break;
					default:
						break;
				}
				break;
			}
	
			// Runs for every message, including unknown what values and the ignored log messages.
			super.handleMessage(msg);
	
		}
	}
}
