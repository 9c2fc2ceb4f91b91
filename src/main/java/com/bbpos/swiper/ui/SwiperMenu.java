/*
 * An Android screen that drives a card-reader controller through three buttons: a presence check,
 * a swipe that toggles into a stop, and a KSN read. It shows the controller's callback results in
 * two text views. Button handlers call into SwiperController, and results come back through
 * StateChangedListener, which restores the buttons, writes the status with elapsed milliseconds
 * and keeps a "; "-joined copy of the results for the clipboard menu item. An incoming-call
 * broadcast stops any running operation. Most finished operations register an upload receiver, and
 * the Send Log item treats that receiver's presence as the sign that there is something to upload.
 * Controller settings are read from shared preferences at creation and again whenever the settings
 * screen returns.
 */
package com.bbpos.swiper.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.swiper.SwiperController;

public class SwiperMenu extends Activity {
	/**
	 * Request code passed to startActivityForResult for the settings screen; onActivityResult
	 * matches on it to re-apply preferences.
	 */
	private static final int REQ_SYSTEM_SETTINGS = 0;
	/**
	 * Action used both to start and to stop the call-state service; setPackage restricts the
	 * intent to this app's own package.
	 */
	private static final String INTENT_ACTION_CALL_STATE = "com.bbpos.swiper.CALL_STATE";
	/**
	 * Created lazily and reused by both setToastMessage overloads, so a new message replaces the
	 * text of the shared toast instead of building another one.
	 */
	private Toast toast = null;
	private TextView outMsg;
    private TextView outMsg2;
    private Button isSwiperHereButton;
	private Button swipeButton; 
	private Button getKsnButton;
	private Thread soapThread;
	private IncomingCallServiceReceiver incomingCallServiceReceiver;
	/**
	 * Non-null from the end of an operation until an upload finishes; onOptionsItemSelected reads
	 * null as "no data to upload!".
	 */
	private UploadServiceReceiver uploadServiceReceiver;
	private SwiperWaveUploader swiperUploader;
    private SwiperController swiperController;
    private SwiperController.SwiperStateChangedListener stateChangedListener;
	/**
	 * Last results joined with "; " for the clipboard; resetUIControls empties it, and empty means
	 * "nothing to copy!".
	 */
	private String currentResults = "";
	private final int MENU_COPY = 1;
	private final int MENU_SEND = 2;
	private final int MENU_SETTINGS = 3;
	
    /**
     * Millisecond timestamps taken before each operation; the matching callback subtracts them to
     * show a duration. enableSwipeStart is set in onCardSwipeDetected, so decode time counts from
     * swipe detection, not from the button press.
     */
    private long isSwiperHereStart, getKsnStart, enableSwipeStart;

    /**
     * Defaults apply when a key was never saved: device-change detection and FSK on, timeout "-1",
     * both charge-up times "0.4". The strings go through Double.parseDouble, so a non-numeric
     * stored value throws NumberFormatException. Nothing happens once the controller has been
     * deleted and nulled.
     */
    private void setSwiperControllerValues() {
    	if (swiperController != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean detectDeviceChangePref = preferences.getBoolean("setDetectDeviceChangePref", true);
            boolean fskRequiredPref = preferences.getBoolean("setFskRequiredPref", true);
            String timeoutlistPref = preferences.getString("setTimeoutlistPref", "-1");
            String ksnChargeUplistPref = preferences.getString("setKsnChargeUplistPref", "0.4");
            String swipeChargeUplistPref = preferences.getString("setSwipeChargeUplistPref", "0.4");
            swiperController.setDetectDeviceChange(detectDeviceChangePref);
            swiperController.setFskRequired(fskRequiredPref);
            swiperController.setSwipeTimeout(Double.parseDouble(timeoutlistPref));
            swiperController.setChargeUpTime(Double.parseDouble(swipeChargeUplistPref));
            swiperController.setKsnChargeUpTime(Double.parseDouble(ksnChargeUplistPref));
    	}
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swiper_menu);
        initViews();
        startCallStateService();

        stateChangedListener = new StateChangedListener();
        // The views and listener must exist first, because controller callbacks write to the
        // views. setSwiperControllerValues needs the controller to be non-null, so it runs after
        // this line.
        swiperController = new SwiperController(this.getApplicationContext(), stateChangedListener);
        setSwiperControllerValues();
    }
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_COPY, 0, R.string.CopyToClipboard).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_SEND, 0, R.string.SendLog).setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0, MENU_SETTINGS, 0, R.string.Settings).setIcon(android.R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		String msg;
		
		if (item.getItemId() == MENU_COPY) {                 //Copy to clipboard
			msg = "nothing to copy!";
			CharSequence thingsToCopy = currentResults;
			if (thingsToCopy.length() > 0) {
				msg = "copied!";
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(thingsToCopy);
			} 
			setToastMessage(msg);
		} 
		else if (item.getItemId() == MENU_SEND) {            // Send log
			// A null receiver means no operation has ended since the last upload, so the upload
			// does not start.
			if(uploadServiceReceiver == null) {
				msg = "no data to upload!";
			} else {
				// Buttons stay disabled until UploadServiceReceiver gets the upload-end broadcast
				// and enables them again.
				enableButtons(false);
				msg = getString(R.string.Uploading);
				sendEncodedSoundFile();	
			}
			setToastMessage(msg);
		} 
		else if (item.getItemId() == MENU_SETTINGS) {        // Settings
	        startActivityForResult(new Intent(this, SwiperPreferences.class), REQ_SYSTEM_SETTINGS);
		} 
		else {
			handled = super.onOptionsItemSelected(item);    
		}

		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so preferences are re-applied however the settings screen was
        // closed.
        if (requestCode == REQ_SYSTEM_SETTINGS) {
            setSwiperControllerValues();
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A running operation is stopped before the swiper is deleted. Nulling the field makes
		// later handlers and a second teardown skip the controller.
		if(swiperController != null) {
			if(swiperController.getSwiperState() != SwiperController.SwiperControllerState.STATE_IDLE) {
				swiperController.stopSwiper();
			} 
			swiperController.deleteSwiper();
			swiperController = null;
		}
		endCallStateService();
		unregisterUploadServiceReceiver();
	}

	/**
	 * Back runs the same teardown as onDestroy before the default handling. Because the controller
	 * and receivers are nulled here, the later onDestroy skips them, and only stopService is
	 * repeated.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if(swiperController != null) {
	    		if(swiperController.getSwiperState() != SwiperController.SwiperControllerState.STATE_IDLE) {
	    			swiperController.stopSwiper();
	    		} 
	    		swiperController.deleteSwiper();
	    		swiperController = null;
	    	}
	    	endCallStateService();
			unregisterUploadServiceReceiver();
	    }
		return super.onKeyDown(keyCode, event);
	}	
	
    /**
     * Builds labelled lines with the separator after each field except the last, which is
     * SwiperController.packEncTrackData of formatID, encTrack and partialTrack. With "; " the
     * result reads "FormatID: a; KSN: b; ...; packEncTrackData: ...", and with "\n" each field
     * sits on its own line.
     */
    private String displayDecodeResults(String seperator, String encTrack, String ksn, String formatID, String maskedPAN, String cardHolderName, String expDate, String partialTrack) {
		String formatID1 = "FormatID: " + formatID + seperator;
		String KSN1 = "KSN: " + ksn + seperator; 
		String encTracks1 = "EncTracks: " + encTrack + seperator;
		String partialTrack1 = "PartialTrack: " + partialTrack + seperator;
		String cardHolderName1 = "CardHolderName: " + cardHolderName + seperator;;
		String maskedPAN1="MaskedPAN: " + maskedPAN + seperator;
		String expDate1 = "ExpiryDate (YYMM): " + expDate + seperator;		
		
		String packEncTrack1 = "packEncTrackData: " + SwiperController.packEncTrackData(formatID, encTrack, partialTrack);
		return formatID1+KSN1+ encTracks1 +partialTrack1 + cardHolderName1+maskedPAN1+expDate1+packEncTrack1;
    }

	private void startCallStateService() {
		startService(new Intent(INTENT_ACTION_CALL_STATE).setPackage(getPackageName()));
		// The null guard keeps a second start from registering a duplicate receiver; the service
		// itself is still started every time.
		if(incomingCallServiceReceiver == null) {
			incomingCallServiceReceiver = new IncomingCallServiceReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(CallStateService.INTENT_ACTION_INCOMING_CALL);
			registerReceiver(incomingCallServiceReceiver, filter);
		}
	}
	
	private void endCallStateService() {
		stopService(new Intent(INTENT_ACTION_CALL_STATE).setPackage(getPackageName()));
		if(incomingCallServiceReceiver != null) {
			unregisterReceiver(incomingCallServiceReceiver);
			incomingCallServiceReceiver = null;
		}
	}
	
	/**
	 * Safe to call after every operation; it registers at most one receiver until
	 * unregisterUploadServiceReceiver clears the field.
	 */
	private void registerUploadServiceReceiver() {
		if(uploadServiceReceiver == null) {
			uploadServiceReceiver = new UploadServiceReceiver();
			IntentFilter uploadFilter = new IntentFilter();
			uploadFilter.addAction(SwiperWaveUploader.INTENT_ACTION_UPLOAD_END);
			registerReceiver(uploadServiceReceiver, uploadFilter);
		}	
	}
	
	private void unregisterUploadServiceReceiver() {
		if(uploadServiceReceiver != null) {
			unregisterReceiver(uploadServiceReceiver);
			uploadServiceReceiver = null;
		}	
	}
	
	/**
	 * Returns the screen to its idle look. Restoring swipeButtonText matters because the swipe
	 * handler picks start or stop by comparing the button's label.
	 */
	private void resetUIControls() {
		currentResults = "";
		outMsg.setText("");
		outMsg2.setText("");
		enableButtons(true);
		isSwiperHereButton.setText(R.string.isSwiperHereButtonText);
		swipeButton.setText(R.string.swipeButtonText);
		getKsnButton.setText(R.string.getKsnButtonText);
	}
	
	private void enableButtons(boolean enable) {
		isSwiperHereButton.setEnabled(enable);
		swipeButton.setEnabled(enable);
		getKsnButton.setEnabled(enable);
	}
	
	/**
	 * The toast appears at the bottom centre with a short duration. The int overload below does
	 * the same with a string resource id.
	 */
	private void setToastMessage(String cs) {
		if(toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);	
		}
		toast.setText(cs);
		toast.show();
	}

	private void setToastMessage(int id) {
		if(toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);	
		}
		toast.setText(id);
		toast.show();
	}
		
	private void initViews() {
        outMsg = (TextView) findViewById(R.id.displayMsg);
	    outMsg2 = (TextView) findViewById(R.id.displayMsg2);
	    
	    isSwiperHereButton = (Button) findViewById(R.id.isSwiperHereButton);
	    isSwiperHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
            		// The click only starts a check when the controller is idle and is otherwise
            		// ignored. An IllegalStateException from the controller shows "Invalid state"
            		// instead of crashing.
            		if (swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
            			resetUIControls();
            			enableButtons(false);
    	                isSwiperHereStart = System.currentTimeMillis();
            			swiperController.isSwiperHere();
    	            }
            	} catch (IllegalStateException e) {
            		outMsg.setText("Invalid state");
            	}
            } 
	    });
            
        swipeButton = (Button) findViewById(R.id.swipeButton);
        swipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
            		// The button label is the state: swipeButtonText means start and
            		// stopButtonText means stop. Both are compared against the strings for the
            		// current locale.
            		if (swipeButton.getText().equals(getString(R.string.swipeButtonText))) {
            			resetUIControls();
            			enableButtons(false);
                        swipeButton.setText(R.string.stopButtonText);
                        // The swipe button is enabled again after enableButtons(false), so the
                        // running swipe can still be stopped.
                        swipeButton.setEnabled(true);
            			swiperController.startSwiper();
            		} else if (swipeButton.getText().equals(getString(R.string.stopButtonText))) {
            			resetUIControls();
            			swiperController.stopSwiper();
    	    			// Registering here makes the log from the stopped swipe available to Send
    	    			// Log.
    	    			registerUploadServiceReceiver();
            		}
            	} catch (IllegalStateException e) {
	        		outMsg.setText("Invalid state");
            	}
            } 
	    });

        getKsnButton = (Button) findViewById(R.id.getKsnButton);
        getKsnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
    	            // Unlike the other buttons there is no idle check; a busy controller is left
    	            // to throw IllegalStateException, which is caught below.
    	            resetUIControls();
    	            enableButtons(false);
	                outMsg.setText(R.string.ReadingKsnData);
	                getKsnStart = System.currentTimeMillis();
    	            swiperController.getSwiperKsn();
            	} catch (IllegalStateException e) {
            		outMsg.setText("Invalid state");
            	}
            } 
	    });
	}
    
    /**
     * The uploader runs on its own thread, and its outcome comes back as the
     * INTENT_ACTION_UPLOAD_END broadcast, not as a return value.
     */
    private void sendEncodedSoundFile() {
		swiperUploader = new SwiperWaveUploader(getApplicationContext());
    	if(swiperUploader != null) {
			soapThread = new Thread(swiperUploader);
			soapThread.start();
		}
    }
    
    private class IncomingCallServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// An incoming call stops only an operation that is in progress. The message is written
        	// even when the swiper is idle.
        	if(intent.getAction().equals(CallStateService.INTENT_ACTION_INCOMING_CALL)) {
        		outMsg.setText("Incoming call detected!");
            	try {
            		if(swiperController.getSwiperState() != SwiperController.SwiperControllerState.STATE_IDLE) {
    	            	swiperController.stopSwiper();
    	            	resetUIControls();
    	    			registerUploadServiceReceiver();
            		}
            	} catch (IllegalStateException e) {
            		outMsg.setText("Invalid state");
            	}
        	}
        }
    }

    private class UploadServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The receiver unregisters first, so Send Log reports no data until another operation
        	// ends. A "result" extra ending in "Succ" counts as success; anything else is shown as
        	// a failure.
        	if(intent.getAction().equals(SwiperWaveUploader.INTENT_ACTION_UPLOAD_END)) {
        		unregisterUploadServiceReceiver();
        		String msg;
    	    	if(intent.getStringExtra("result").endsWith("Succ")) {
    	    		msg = getString(R.string.UploadCompleted);
    			} else {
    				msg = getString(R.string.UploadFailed);
    			}
    	    	// The result is shown both in a separate toast and through the shared toast.
    	    	Toast resultToast = Toast.makeText(SwiperMenu.this, msg, Toast.LENGTH_SHORT);
    	    	resultToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    	    	resultToast.show();
	    		setToastMessage(msg);
	    		enableButtons(true);
        	}
        }
    }    

	/**
	 * Receives controller callbacks. Each terminal callback calls resetUIControls. Those that end
	 * a swipe, KSN read, error, timeout or interrupt also register the upload receiver, while
	 * onNoDeviceDetected and onSwiperHere do not.
	 */
	private class StateChangedListener implements SwiperController.SwiperStateChangedListener  {
		
		public void onCardSwipeDetected() {
        	outMsg.setText(R.string.ReadingCardData);
            enableSwipeStart = System.currentTimeMillis();
		}
		
		public void onDecodeCompleted(String encTrack, String ksn, String formatID, String maskedPAN, String cardHolderName, String expDate, String partialTrack) {
	    	// Example: if enableSwipeStart was 1000 and the clock now reads 1350, the status reads
	    	// the DecodeCompleted text followed by " [350ms]".
	    	long endEnableSwipe = System.currentTimeMillis() - enableSwipeStart;
	    	resetUIControls();
			registerUploadServiceReceiver();
	    	outMsg.setText(R.string.DecodeCompleted);
			outMsg.setText(outMsg.getText()+" ["+endEnableSwipe+"ms]");
			String seperator = "\n";
	        // The same fields are formatted twice, with newlines for display and with "; " for the
	        // clipboard copy.
	        outMsg2.setText(displayDecodeResults(seperator, encTrack, ksn, formatID, maskedPAN, cardHolderName, expDate, partialTrack));
			seperator = "; ";
	        currentResults = displayDecodeResults(seperator, encTrack, ksn, formatID, maskedPAN, cardHolderName, expDate, partialTrack);
		}

		public void onDecodeError(SwiperController.DecodeResult decodeResult) {
	    	resetUIControls();
			registerUploadServiceReceiver();
			// Each known DecodeResult is mapped to fixed English text, and any other value falls
			// to "Unknown decode error".
			if (decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
				outMsg.setText("Swipe fail");
			} else if (decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL) {
				outMsg.setText("Tap fail");
			} else if (decodeResult == SwiperController.DecodeResult.DECODE_CRC_ERROR) {
				outMsg.setText("CRC error");
			} else if (decodeResult == SwiperController.DecodeResult.DECODE_COMM_ERROR) {
				outMsg.setText("Communication error");
			} else if (decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
				outMsg.setText("Card not supported");
			} else {
				outMsg.setText("Unknown decode error");
			}
		}
		
		public void onError(String errorState) {
	    	resetUIControls();
	    	outMsg.setText(errorState);
	    	registerUploadServiceReceiver();
		}
		
		public void onGetKsnCompleted(String ksn) {
	    	long endGetKsn = System.currentTimeMillis() - getKsnStart;
	    	resetUIControls();
			registerUploadServiceReceiver();
	    	outMsg.setText(R.string.GetKsnCompleted);
			// The resource text is set first so the elapsed time can be appended to it; the same
			// pattern is used for decode and presence results.
			outMsg.setText(outMsg.getText()+" ["+endGetKsn+"ms]");
			outMsg2.setText("ksn: "+ksn);
			currentResults = "ksn: "+ksn;
		}
		
		public void onInterrupted() {
	    	resetUIControls();
			outMsg.setText(R.string.Interrupted);
			registerUploadServiceReceiver();
		}
		
		public void onNoDeviceDetected() {
			resetUIControls();
			outMsg.setText(R.string.SwiperUnplugged);
    		setToastMessage(R.string.SwiperUnplugged);
		}
		
		public void onTimeout() {
	    	resetUIControls();
			outMsg.setText(R.string.Timeout);
			registerUploadServiceReceiver();
		}
		
        public void onWaitingForCardSwipe() {
        	outMsg.setText(R.string.WaitingCardSwipe);
        }
        
        public void onWaitingForDevice() {
	        outMsg.setText(R.string.WaitingForDevice);
        }

        public void onDecodingStart() {
            outMsg.setText(R.string.DecodingCardData);
        }

        /**
         * Plugging a device starts the same idle-only presence check as the button, including its
         * timestamp, so onSwiperHere can time it.
         */
        public void onDevicePlugged() {
			setToastMessage("Device plugged! Checking if it is Swiper...");
        	try {
    			if (swiperController.getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
    				resetUIControls();
    				enableButtons(false);
	                isSwiperHereStart = System.currentTimeMillis();
    				swiperController.isSwiperHere();
	            }
        	} catch (IllegalStateException e) {
        		outMsg.setText("Invalid state");
        	}
        }
        
        public void onDeviceUnplugged() {
    		setToastMessage(R.string.SwiperUnplugged);
        }

		/**
		 * The elapsed time is measured from isSwiperHereStart, which either the button or
		 * onDevicePlugged sets.
		 */
		public void onSwiperHere(boolean result) {
    		long isSwiperHereEnd = System.currentTimeMillis() - isSwiperHereStart;
			resetUIControls();
			if(result) {
				outMsg.setText(R.string.SwiperIsHere);
			} else {
				outMsg.setText(R.string.SwiperIsNotHere);
			}
			outMsg.setText(outMsg.getText()+" ["+isSwiperHereEnd+"ms]");
		}
    }
}
