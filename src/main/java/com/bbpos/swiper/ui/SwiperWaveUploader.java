/*
 * Uploads recorded audio, running on whatever thread executes run(). run() checks that external
 * storage is mounted and builds the app's external files folder path. Every file there whose name
 * contains "Track.wav" is base64-encoded into a sibling .txt file, then read back, tagged with app
 * and device details, URL-encoded and sent in a SOAP call. Outcomes go out as broadcasts with
 * INTENT_ACTION_UPLOAD_END and a "result" string: the server's reply, an exception message, or a
 * fixed message when storage or files are missing. saveDir is set only in run(), and every helper
 * reads it.
 */
package com.bbpos.swiper.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.bbpos.swiper.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.net.URLEncoder;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The SwiperWaveUploader sends Audio recording data to server.
 */
public class SwiperWaveUploader implements Runnable {

	/**
	 * Action of every broadcast sent here; receivers read the "result" string extra.
	 */
	public static final String INTENT_ACTION_UPLOAD_END = "com.bbpos.swiper.UPLOAD_END";
	
	private Context context;
	private String saveDir;
	
	public SwiperWaveUploader(Context context) {
		this.context = context;
	}
    
    public void run() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// For package com.example.app this gives <external
			// root>/Android/data/com.example.app/files.
			saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files";
			
			startUploadSoundFiles();
		}
		else {
			// Listeners still receive an end event when nothing can be read.
			Intent intent = new Intent(INTENT_ACTION_UPLOAD_END);
			intent.putExtra("result", "Can't write data");
			context.sendBroadcast(intent);
		}
	}
    
	/**
	 * Upload the audio recording data to server.
	 */
	private void startUploadSoundFiles() {
		File file = new File(saveDir);
		FilenameFilter ff = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Substring match, so a name only needs to contain "Track.wav" somewhere.
				return filename.contains("Track.wav");
			}
		};
		File[] files = file.listFiles(ff);
		// listFiles returns null when the folder is missing or unreadable; null and empty both
		// report the same message.
		if (files != null && files.length != 0) {
			for (File f : files) {
				String filename = f.getName();
				// Drops the last four characters, e.g. "Track.wav" becomes "Track", so helpers can
				// rebuild both the .wav and the .txt paths.
				filename = filename.substring(0, filename.length() - 4);
				encodeSoundFile(filename);
				// Must follow encoding, because the upload reads the .txt file that
				// encodeSoundFile writes.
				uploadSoundFile(filename);
			}
		}
		else {
			Intent intent = new Intent(INTENT_ACTION_UPLOAD_END);
			intent.putExtra("result", "Can't write data");
			context.sendBroadcast(intent);
		}
	}
	
	private void encodeSoundFile(String filename) {
		try {
			File wavFile = new File(saveDir + "/" + filename + ".wav");	// file to be uploaded
			File txtFile = new File(saveDir + "/" + filename + ".txt");	// temporary file for base 64 encoding
			// Removes text left from an earlier run so the output holds only this recording.
			if (txtFile.exists()) {
				txtFile.delete();
			}

			FileInputStream fis = new FileInputStream(wavFile);
			FileWriter fw = new FileWriter(txtFile);
			BufferedInputStream in = new BufferedInputStream(fis);
			BufferedWriter out = new BufferedWriter(fw);
			encodeStream(in, out);
			out.flush();
			fis.close();
			fw.close();
			in.close();
			out.close();
		}
		catch (Exception e) {
			Intent intent = new Intent(INTENT_ACTION_UPLOAD_END);
			intent.putExtra("result", e.getMessage());
			context.sendBroadcast(intent);
		}
	}

	private void encodeStream(BufferedInputStream in, BufferedWriter out) {
		// Audio is encoded in chunks of at most 54 bytes, and each chunk's encoding is written in
		// turn.
		byte buf[] = new byte[54];
		try {
			while (true) {
				int len = in.read(buf);
				// read returns -1 at end of stream, which ends the loop.
				if (len <= 0) {
					break;
				}
				out.write(Base64Coder.encode(buf, 0, len));
			}
		}
		catch (Exception e) {
			Intent intent = new Intent(INTENT_ACTION_UPLOAD_END);
			intent.putExtra("result", e.getMessage());
			context.sendBroadcast(intent);
		}
	}
	
	private void uploadSoundFile(String filename) {
		String METHOD_NAME = "EmailNSData"; 
	     String URL = "https://www.upload-service.example/RemoteControlWebService.asmx";
	     String NAMESPACE = "http://tempuri.org/";
	     String SOAP_ACTION = "http://tempuri.org/EmailNSData";
	     String resultSOAP;
	     try {
	    	 	File txtFile = new File(saveDir + "/" + filename + ".txt");	// temporary file for base 64 encoded audio data
	    	 	FileReader in = new FileReader(txtFile);
	    	 	BufferedReader reader = new BufferedReader(in);
	    	 	StringBuilder sb = new StringBuilder();
	    	 	String line;
	    	 	while (true) {
	    	 		// readLine drops line terminators, so the lines are joined with no separator.
	    	 		line = reader.readLine();
	    	 		if (line == null) {
	    	 			break;
	    	 		}
	    	 		sb.append(line);
	    	 	}
	    	 	in.close();
	    	 	reader.close();
	    	 	// The temporary text is deleted before the network call, so a failed upload leaves
	    	 	// only the .wav file.
	    	 	txtFile.delete();
	    	 	
	    	 	// append debug info (app version, device info) for debugging
	    	 	sb.append("API: Swiper-Android-" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "; ");
        	    sb.append("BRAND: " + Build.BRAND + "; ");
        	    sb.append("DEVICE: " + Build.DEVICE + "; ");
        	    sb.append("MANUFACTURER: " + Build.MANUFACTURER + "; ");
        	    sb.append("MODEL: " + Build.MODEL + "; ");
        	    sb.append("PRODUCT: " + Build.PRODUCT + "; ");
        	    sb.append("ANDROIDSDK: " + Build.VERSION.RELEASE);
	    	 	
        	    // The whole payload is URL-encoded, so base64 characters such as '+', '/' and '='
        	    // travel as percent escapes.
        	    String urlEncoded = URLEncoder.encode(sb.toString(), "UTF8");
             SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
             request.addProperty("Base64EncodedString", urlEncoded);
             SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110); 
             envelope.dotNet = true; 
             envelope.setOutputSoapObject(request); 
             HttpTransportSE transport = new HttpTransportSE(URL); 
             transport.call(SOAP_ACTION, envelope); 
             SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn; 
             // The first property of the response body becomes the reported result.
             resultSOAP = resultsRequestSOAP.getProperty(0).toString();
	     }
	     catch (Exception e) {
	    	 	// Any failure, such as missing package info or a network error, reports the
	    	 	// exception message, which may be null.
	    	 	resultSOAP = e.getMessage();
	     }
	     
	     // Reached once for each file, whether the upload succeeded or failed.
	     Intent intent = new Intent(INTENT_ACTION_UPLOAD_END);
	     intent.putExtra("result", resultSOAP);
	     context.sendBroadcast(intent);
	}
}
