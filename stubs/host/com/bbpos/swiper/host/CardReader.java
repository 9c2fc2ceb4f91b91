// Stand-in for the card reader in the headset jack (a device that can't be had here). Under
// Robolectric it is the microphone line (ShadowAudioRecord's source) and it hears what the phone
// plays (ShadowAudioTrack's data listener). The line is quiet unless the reader answers, and it
// is delivered at 44100 samples a second. A command tone that starts with the 9 kHz wake-up
// carrier makes it answer with its KSN frame; the looping 5 kHz swipe tone powers it, and a card
// swiped while it is powered is sent at once. Frames go out as FSK: 2000 bit/s Manchester after a
// leader of zero bits and a start bit, most significant bit first, smoothed by a low-pass.
package com.bbpos.swiper.host;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class CardReader implements ShadowAudioRecord.AudioRecordSourceProvider, ShadowAudioTrack.OnAudioDataWrittenListener {

	public enum Jack { READER, HEADSET, NOTHING }

	static final int RATE = 44100;
	private static final double SAMPLES_PER_BIT = RATE / 2000.0;
	private static final int AMPLITUDE = 16000;

	private final Context context;
	private Jack jack = Jack.NOTHING;
	private byte[] ksnFrame = hex("f1b53f9375f2040ad47c5ba8");
	private AudioRecord recording;
	private Line line;
	private long poweredUntilNanos;

	public CardReader(Context context) {
		this.context = context;
		ShadowAudioRecord.setSourceProvider(this);
		ShadowAudioTrack.addAudioDataListener(this);
	}

	/** What is in the jack: the sticky headset broadcast that the phone sends on a change. */
	public synchronized void plug(Jack jack) {
		this.jack = jack;
		if (jack != Jack.READER && line != null) {
			line.reply = null;
		}
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		intent.putExtra("state", jack == Jack.NOTHING ? 0 : 1);
		intent.putExtra("microphone", jack == Jack.NOTHING ? 0 : 1);
		context.sendStickyBroadcast(intent);
	}

	/** The frame the reader answers a wake-up tone with. */
	public synchronized void setKsnFrame(byte[] frame) {
		ksnFrame = frame;
	}

	/** A card swiped through the reader: its frame goes out at once if the reader is powered. */
	public synchronized boolean swipe(byte[] frame) {
		if (jack != Jack.READER || line == null || System.nanoTime() > poweredUntilNanos) {
			return false;
		}
		line.send(frame, line.position);
		return true;
	}

	@Override
	public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
		// Asked again at every read: one line for each recording.
		if (record != recording) {
			recording = record;
			line = new Line();
		}
		return line;
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		double kHz = frequency(data);
		boolean streaming = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
		synchronized (this) {
			if (streaming && kHz > 4 && kHz < 6) {
				poweredUntilNanos = System.nanoTime() + 500000000L;
			} else if (!streaming && kHz > 8 && kHz < 10 && jack == Jack.READER && line != null) {
				// Answer about 0.1 s into the tone's last 0.5 s, on the line's own clock.
				int toneSamples = data.length / 2;
				line.send(ksnFrame, line.position + toneSamples - RATE / 2 + RATE / 10);
			}
		}
		if (streaming) {
			// A streaming write takes as long as its samples play.
			sleepNanos(data.length / 2 * 1000000000L / RATE);
		}
	}

	/** Frequency in kHz of the start of an 8-bit stereo tone, from its level changes. */
	public static double frequency(byte[] data) {
		int samples = Math.min(data.length / 2, RATE / 100);
		int changes = 0;
		for (int i = 1; i < samples; i++) {
			if (data[2 * i] != data[2 * i - 2]) {
				changes++;
			}
		}
		return samples < 2 ? 0 : changes * RATE / 2000.0 / samples;
	}

	/** The audio of a frame: leader, start bit, bytes, eight zero bits. */
	public static short[] modulate(byte[] frame) {
		int leaderBits = 90;
		int bits = leaderBits + 1 + frame.length * 8 + 8;
		short[] out = new short[(int) Math.ceil(bits * SAMPLES_PER_BIT)];
		double y = 0;
		for (int s = 0; s < out.length; s++) {
			int bit = (int) (s / SAMPLES_PER_BIT);
			boolean firstHalf = s - bit * SAMPLES_PER_BIT < SAMPLES_PER_BIT / 2;
			int value = 0;
			if (bit == leaderBits) {
				value = 1;
			} else if (bit > leaderBits && bit <= leaderBits + frame.length * 8) {
				int index = bit - leaderBits - 1;
				value = (frame[index / 8] >> (7 - index % 8)) & 1;
			}
			double x = (value == 0) == firstHalf ? AMPLITUDE : -AMPLITUDE;
			y += 0.248 * (x - y);
			out[s] = (short) Math.round(y);
		}
		return out;
	}

	public static byte[] hex(String text) {
		String digits = text.replaceAll("\\s", "");
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static void sleepNanos(long nanos) {
		if (nanos > 0) {
			try {
				Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** One recording of the microphone line: quiet but for the reader's reply. */
	final class Line implements ShadowAudioRecord.AudioRecordSource {
		private final long startNanos = System.nanoTime();
		long position;
		short[] reply;
		long replyAt;

		void send(byte[] frame, long at) {
			reply = modulate(frame);
			replyAt = at;
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			synchronized (CardReader.this) {
				for (int i = 0; i < size; i++) {
					long at = position + i - replyAt;
					data[offset + i] = reply != null && at >= 0 && at < reply.length ? reply[(int) at] : 0;
				}
				position += size;
			}
			sleepNanos(startNanos + position * 1000000000L / RATE - System.nanoTime());
			return size;
		}
	}
}
