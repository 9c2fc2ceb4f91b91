/*
 * Tests AudioSwiperReader running on its own thread against Robolectric's recorded-audio source.
 * swipe feeds the reader a silent line that carries a modulated card frame starting 882 × 40
 * samples in, and it waits for the thread to end. It then idles the main looper so that the
 * handler collects, in order, every status the reader posted. The tests check the decoded fields,
 * the status sequence when interrupt lands during a swipe, and that a TrackPlayer stopped before
 * its thread runs returns at once.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.swiper.host.CardReader;
import com.bbpos.swiper.ui.SwiperMenuTest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** A swipe run by the reader on its own thread, on a line that is quiet for 40 frames and then carries a card. */
@RunWith(RobolectricTestRunner.class)
public class AudioSwiperReaderTest {

	/**
	 * Filled on the main looper by handler; each message's arg1 is the ordinal of a ReadStatus.
	 */
	private final List<AudioSwiperReader.ReadStatus> statuses = new ArrayList<AudioSwiperReader.ReadStatus>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			statuses.add(AudioSwiperReader.ReadStatus.values()[msg.arg1]);
		}
	};

	private AudioSwiperReader newSwipe() {
		return new AudioSwiperReader(RuntimeEnvironment.getApplication(), handler, AudioSignalEncoder.Command.ENABLE_SWIPE, true, 0.0, 120.0, "");
	}

	/** Runs the swipe to its end; action runs inside the line's read number actionAt. */
	private AudioSwiperReader swipe(int actionAt, Consumer<AudioSwiperReader> action) throws InterruptedException {
		AudioSwiperReader reader = newSwipe();
		short[] card = CardReader.modulate(CardReader.hex(SwiperMenuTest.FORMAT_7_CARD));
		int[] reads = { 0 };
		ShadowAudioRecord.AudioRecordSource line = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++) {
					// reads[0] * size + i is the sample's index on the line, and subtracting the
					// 882 × 40 quiet samples gives its index in the card signal, which is zero
					// outside the card. With 882-sample reads, the read where reads[0] is 40 and i
					// is 0 gives an at of 0, the card's first sample.
					int at = reads[0] * size + i - 882 * 40;
					data[offset + i] = at >= 0 && at < card.length ? card[at] : 0;
				}
				// The count is incremented before the check, so reads are numbered from 1 and an
				// actionAt of 0 never fires. The action runs on the reader's thread after that
				// read's data are filled.
				if (++reads[0] == actionAt) {
					action.accept(reader);
				}
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> line);
		Thread thread = new Thread(reader);
		thread.start();
		// The wait is capped at 10 s; idle then delivers the status messages the reader posted to
		// the main looper.
		thread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return reader;
	}

	@Test
	public void aDecodedCardsFieldsStandUnderTheirNames() throws Exception {
		AudioSwiperReader reader = swipe(0, r -> { });
		assertEquals(AudioSwiperReader.ReadStatus.DECODE_CARD_SUCCESS, statuses.get(statuses.size() - 1));
		assertEquals("DOE/JOHN", reader.getCardHolderName());
		assertEquals("4111XXXXXXXX1111", reader.getPanData());
		assertEquals("DOE/JOHN^28121010000000000", reader.getTrack1Data());
		assertEquals("0b30557a9fc4e90e33587da2c7ec11365b80a5caef14395e83a8cdf2173c6186abd0f51a3f6489ae", reader.getTrack2Data());
		assertEquals("2812", reader.getExpirationDate());
	}

	@Test
	public void aStopThatCrossesTheSwipeDetectedNoticeStillEndsTheSwipe() throws Exception {
		// Read 46 is the sixth loud frame, after which the reader tells that a card is being swiped.
		swipe(46, AudioSwiperReader::interrupt);
		assertEquals(Arrays.asList(AudioSwiperReader.ReadStatus.RECORDING_CARD, AudioSwiperReader.ReadStatus.CARD_SWIPE_DETECTED,
				AudioSwiperReader.ReadStatus.INTERRUPTED), statuses);
	}

	@Test
	public void aTonePlayerStoppedBeforeItsThreadRunsPlaysNothing() throws Exception {
		AudioSwiperReader reader = newSwipe();
		Field track = AudioSwiperReader.class.getDeclaredField("audioTrack");
		track.setAccessible(true);
		track.set(reader, new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, 1024, AudioTrack.MODE_STREAM));
		Field tone = AudioSwiperReader.class.getDeclaredField("swipeToneBytes");
		tone.setAccessible(true);
		tone.set(reader, AudioSignalEncoder.buildTrailer());
		AudioSwiperReader.TrackPlayer player = reader.new TrackPlayer(AudioSignalEncoder.Mode.SWIPE, -1);
		// stop is called before the thread starts. The 5 s join and the isAlive check then show
		// that run returned instead of playing the tone.
		player.stop();
		Thread thread = new Thread(player);
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
