/*
 * Drives the SwiperMenu activity through Phone, which takes actions as short text commands such as
 * "plug reader", "press ksn" or "card <hex>". Phone reads back the displayed messages, buttons,
 * toasts and clipboard. run waits until the Is Swiper Here button is enabled again, so each step
 * sees the final message. The tests cover detection, KSN reads, swipes and their failures, stops
 * by unplug, call or back, the settings, the FSK stop tone and uploading the WAV dumps.
 */
package com.bbpos.swiper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bbpos.swiper.host.CardReader;
import com.bbpos.swiper.host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs as a person does them on SwiperMenu, with the card reader stand-in in the jack. */
@RunWith(RobolectricTestRunner.class)
public class SwiperMenuTest {

	/**
	 * AudioSwiperReaderTest and SwipeResponseParserTest use this same frame, so all three check
	 * the same decoded fields.
	 */
	public static final String FORMAT_7_CARD = "0710411111112812444f452f4a4f484e5e3238313231303130303030303030303030"
			+ "ffff9876543210e000050b30557a9fc4e90e33587da2c7ec11365b80a5caef14395e83a8cdf2173c6186abd0f51a3f6489aece";

	private final Phone phone = new Phone();

	/** Does the action and waits until the operation it started has ended; returns displayMsg. */
	private String run(String action) {
		phone.act(action);
		// On a timeout after 10 s, the failure text includes the message shown at that moment.
		assertTrue("still busy: " + phone.message(), phone.waitUntil(() -> phone.button(R.id.isSwiperHereButton).isEnabled(), 10000));
		return phone.message();
	}

	private void startSwipe() {
		phone.act("press swipe");
		// This waits only for the waiting message, not for the end, because a swipe keeps running
		// until a card, a stop or a timeout.
		assertTrue(phone.waitUntil(() -> phone.message().startsWith("Waiting for card swipe"), 5000));
	}

	@Test
	public void opensWithItsThreeButtons() {
		assertEquals("Is Swiper Here", phone.button(R.id.isSwiperHereButton).getText().toString());
		assertEquals("Start Swipe", phone.button(R.id.swipeButton).getText().toString());
		assertEquals("Get KSN", phone.button(R.id.getKsnButton).getText().toString());
		assertTrue(phone.button(R.id.getKsnButton).isEnabled());
	}

	@Test
	public void isSwiperHereTellsTheReaderFromAHeadsetAndAnEmptyJack() {
		assertEquals("Swiper unplugged", run("press here"));
		assertEquals("Swiper unplugged", ShadowToast.getTextOfLatestToast());
		run("plug reader");
		// The elapsed time appears in brackets; the pattern accepts any number of digits.
		assertTrue(run("press here").matches("Swiper is here \\[\\d+ms\\]"));
		run("plug headset");
		assertTrue(run("press here").startsWith("Swiper is not here ["));
	}

	@Test
	public void getKsnShowsTheReadersKsnOrItsError() {
		assertEquals("Swiper unplugged", run("press ksn"));
		run("plug reader");
		assertTrue(run("press ksn").startsWith("Get KSN completed ["));
		assertEquals("ksn: B53F9375F2040AD47C5B", phone.message2());
		// Replaces the KSN frame that the reader replies with by one with a wrong last byte, so
		// the next read reports a CRC error.
		phone.act("ksn f1b53f9375f2040ad47c5ba9");
		assertEquals("CRC error", run("press ksn"));
		run("plug headset");
		assertEquals("Failed to get KSN", run("press ksn"));
	}

	@Test
	public void swipeDecodesTheCardFieldByField() {
		run("plug reader");
		startSwipe();
		assertTrue(run("card " + FORMAT_7_CARD).startsWith("Decode completed ["));
		assertEquals("FormatID: 07\n"
				+ "KSN: FFFF9876543210E00005\n"
				+ "EncTracks: 0b30557a9fc4e90e33587da2c7ec11365b80a5caef14395e83a8cdf2173c6186abd0f51a3f6489ae\n"
				+ "PartialTrack: DOE/JOHN^28121010000000000\n"
				+ "CardHolderName: DOE/JOHN\n"
				+ "MaskedPAN: 4111XXXXXXXX1111\n"
				+ "ExpiryDate (YYMM): 2812\n"
				+ "packEncTrackData: $07DOE/JOHN^28121010000000000$CzBVep/E6Q4zWH2ix+wRNluApcrvFDleg6jN8hc8YYar0PUaP2SJrg==",
				phone.message2());
	}

	@Test
	public void swipeShowsReaderFailuresAndStops() {
		run("plug reader");
		startSwipe();
		assertEquals("Swipe fail", run("card ff"));
		startSwipe();
		// Pressing swipe while a swipe runs stops it, and the button text returns to Start Swipe.
		assertEquals("Interrupted", run("press swipe"));
		assertEquals("Start Swipe", phone.button(R.id.swipeButton).getText().toString());
	}

	@Test
	public void pluggingTheReaderChecksItAndUnpluggingStopsTheSwipe() {
		assertTrue(run("plug reader").startsWith("Swiper is here ["));
		startSwipe();
		assertEquals("Interrupted", run("unplug"));
		assertEquals("Swiper unplugged", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void incomingCallStopsARunningSwipe() {
		// With nothing plugged in, a call still shows its message; later, a call during a swipe
		// ends it and re-enables the KSN button.
		assertEquals("Incoming call detected!", run("call"));
		run("plug reader");
		startSwipe();
		run("call");
		assertEquals("Start Swipe", phone.button(R.id.swipeButton).getText().toString());
		assertTrue(phone.button(R.id.getKsnButton).isEnabled());
	}

	@Test
	public void copyPutsTheLastResultOnTheClipboard() {
		phone.act("menu copy");
		assertEquals("nothing to copy!", ShadowToast.getTextOfLatestToast());
		run("plug reader");
		run("press ksn");
		phone.act("menu copy");
		assertEquals("copied!", ShadowToast.getTextOfLatestToast());
		assertEquals("ksn: B53F9375F2040AD47C5B", phone.clipboard());
	}

	@Test
	public void settingsReachTheControllerOnReturn() {
		phone.act("menu settings");
		assertEquals(5, phone.settings().getPreferenceScreen().getPreferenceCount());
		phone.act("set setDetectDeviceChangePref off");
		// With device-change detection off, plugging in the reader shows no message. A timeout
		// choice of 2 must end the swipe with Timeout within the 4 s wait.
		phone.act("set setTimeoutlistPref 2");
		phone.act("back");
		phone.act("plug reader");
		assertEquals("", phone.message());
		startSwipe();
		assertTrue(phone.waitUntil(() -> phone.message().equals("Timeout"), 4000));
	}

	@Test
	public void fskRequiredPlaysTheStopToneAfterACard() {
		AtomicInteger stopTones = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// Counts each buffer written to any AudioTrack whose CardReader.frequency rounds to 3
			// as a stop tone.
			if (Math.round(CardReader.frequency(data)) == 3) {
				stopTones.incrementAndGet();
			}
		});
		run("plug reader");
		startSwipe();
		run("card " + FORMAT_7_CARD);
		assertTrue(stopTones.get() > 0);
		phone.act("menu settings");
		phone.act("set setFskRequiredPref off");
		phone.act("back");
		stopTones.set(0);
		startSwipe();
		run("card " + FORMAT_7_CARD);
		assertEquals(0, stopTones.get());
	}

	@Test
	public void backStopsTheSwipeAndReleasesEverything() {
		run("plug reader");
		startSwipe();
		assertTrue(phone.isServiceRunning(CallStateService.class));
		phone.act("back");
		assertTrue(phone.isClosed());
		assertFalse(phone.isServiceRunning(CallStateService.class));
		// After back, no broadcast receiver is left registered with the application.
		assertEquals(0, Shadows.shadowOf(phone.app).getRegisteredReceivers().size());
	}

	private static Set<String> wavFiles(File folder) throws Exception {
		Set<String> contents = new TreeSet<String>();
		// Collects file contents, not names, into a set, so the comparison ignores file names and
		// order.
		for (File file : folder.listFiles((dir, name) -> name.endsWith(".wav"))) {
			contents.add(Arrays.toString(Files.readAllBytes(file.toPath())));
		}
		return contents;
	}

	@Test
	public void sendLogUploadsTheAudioDumps() throws Exception {
		run("plug reader");
		run("press ksn");
		phone.act("menu send log");
		assertEquals("Uploading", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.waitUntil(() -> "Upload completed".equals(ShadowToast.getTextOfLatestToast()), 10000));
		File dumps = new File(Environment.getExternalStorageDirectory(), "Android/data/com.bbpos.swiper.ui/files");
		// Waits until all four WAV tracks have arrived, then requires the uploaded bytes to equal
		// the dumps in the app's external files folder.
		assertTrue(phone.waitUntil(() -> phone.uploads.folder.list((dir, name) -> name.endsWith(".wav")).length == 4, 10000));
		assertEquals(wavFiles(dumps), wavFiles(phone.uploads.folder));
	}

	@Test
	public void sendLogFailsWithoutDataOrService() {
		phone.act("menu send log");
		assertEquals("no data to upload!", ShadowToast.getTextOfLatestToast());
		// Stops the upload service so that the second send fails; the enabled KSN button
		// afterwards shows the app is not left busy.
		phone.uploads.stop();
		run("plug reader");
		run("press ksn");
		phone.act("menu send log");
		assertTrue(phone.waitUntil(() -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(phone.button(R.id.getKsnButton).isEnabled());
	}
}
