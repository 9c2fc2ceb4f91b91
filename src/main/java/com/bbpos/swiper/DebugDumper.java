package com.bbpos.swiper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Audio dumps of one recording session, as WAV files at 44.1 kHz: the tones played (8-bit
 * stereo) and the recorded samples (16-bit mono). Each session replaces the last one's files.
 * Also holds the band filter and frame energy that the reader's level detection uses.
 */
final class DebugDumper {

	RandomAccessFile commandFile;
	RandomAccessFile sampleFile;
	RandomAccessFile infoFile;
	RandomAccessFile decodeFile;

	/** b0, b2, b4, a1, a2, a3, a4 of FskDecoder's two band-pass filters (dataCst1 and dataCst2). */
	private static final double[] band2kHz = { 5.02414229943037e-05, -0.000100482845988607, 5.02414229943037e-05,
			-3.81946184925032, 5.62701536633424, -3.78117465030320, 0.980052508206337 };
	private static final double[] band4kHz = { 5.0241422994309e-05, -0.000100482845988619, 5.0241422994309e-05,
			-3.3509333067090350, 4.78711056936146, -3.317342749914319, 0.980052508206339 };

	DebugDumper(String dir) {
		new File(dir).mkdirs();
		commandFile = open(dir, "commandTrack.wav", 2, 8);
		sampleFile = open(dir, "sampleTrack.wav", 1, 16);
		infoFile = open(dir, "infoTrack.wav", 1, 16);
		decodeFile = open(dir, "decodeTrack.wav", 1, 16);
	}

	private static RandomAccessFile open(String dir, String name, int channels, int bits) {
		try {
			RandomAccessFile file = new RandomAccessFile(new File(dir, name), "rw");
			file.setLength(0);
			int blockAlign = channels * bits / 8;
			file.writeBytes("RIFF");
			file.writeInt(0);
			file.writeBytes("WAVEfmt ");
			file.writeInt(Integer.reverseBytes(16));
			file.writeShort(Short.reverseBytes((short) 1));
			file.writeShort(Short.reverseBytes((short) channels));
			file.writeInt(Integer.reverseBytes(44100));
			file.writeInt(Integer.reverseBytes(44100 * blockAlign));
			file.writeShort(Short.reverseBytes((short) blockAlign));
			file.writeShort(Short.reverseBytes((short) bits));
			file.writeBytes("data");
			file.writeInt(0);
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	static void dump(RandomAccessFile file, short[] samples) {
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			bytes[2 * i] = (byte) samples[i];
			bytes[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		dump(file, bytes);
	}

	static void dump(RandomAccessFile file, byte[] bytes) {
		if (file != null) {
			try {
				file.write(bytes);
			} catch (IOException ignore) {
			}
		}
	}

	/** Completes the sizes in each header and closes the files. */
	void close() {
		for (RandomAccessFile file : new RandomAccessFile[] { commandFile, sampleFile, infoFile, decodeFile }) {
			if (file != null) {
				try {
					int length = (int) file.length();
					file.seek(4);
					file.writeInt(Integer.reverseBytes(length - 8));
					file.seek(40);
					file.writeInt(Integer.reverseBytes(length - 44));
					file.close();
				} catch (IOException ignore) {
				}
			}
		}
		commandFile = sampleFile = infoFile = decodeFile = null;
	}

	/**
	 * Filters the first n samples of x into y: type 2 through the ~2 kHz band, type 4 through the
	 * ~4 kHz band, type 1 unchanged. xPrev4 and yPrev4 hold the last four x and y of the previous
	 * frame and stand for the values before index 0.
	 */
	static void filter(int type, short[] x, short[] xPrev4, double[] y, double[] yPrev4, int n) {
		double[] c = type == 2 ? band2kHz : type == 4 ? band4kHz : null;
		for (int i = 0; i < n; i++) {
			if (c == null) {
				y[i] = x[i];
				continue;
			}
			y[i] = c[0] * x[i] + c[1] * (i >= 2 ? x[i - 2] : xPrev4[i + 2]) + c[2] * (i >= 4 ? x[i - 4] : xPrev4[i])
					- (c[3] * (i >= 1 ? y[i - 1] : yPrev4[i + 3]) + c[4] * (i >= 2 ? y[i - 2] : yPrev4[i + 2])
							+ c[5] * (i >= 3 ? y[i - 3] : yPrev4[i + 1]) + c[6] * (i >= 4 ? y[i - 4] : yPrev4[i]));
		}
	}

	/** Sum of the squares of the first n values. */
	static double energy(double[] y, int n) {
		double sum = 0.0;
		for (int i = 0; i < n; i++) {
			sum += y[i] * y[i];
		}
		return sum;
	}
}
