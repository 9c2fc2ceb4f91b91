/*
 * Checks DebugDumper's static band filter and energy, and its WAV dumps. The filter test runs a 2
 * kHz tone once whole and once as two 882-sample frames, carrying the last four inputs and outputs
 * between frames, and requires both outputs to match. The dump test writes two sessions into one
 * folder and reads back the second session's headers.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The band filter and energy that the reader's level detection rests on, and the audio dumps. */
public class DebugDumperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static short[] tone(double hz, int n) {
		short[] x = new short[n];
		for (int i = 0; i < n; i++) {
			x[i] = (short) (10000 * Math.sin(2 * Math.PI * hz * i / 44100));
		}
		return x;
	}

	@Test
	public void filterCarriesItsStateAcrossFramesAndPassesItsBand() {
		short[] x = tone(2000, 1764);
		double[] whole = new double[1764];
		DebugDumper.filter(2, x, new short[4], whole, new double[4], 1764);

		short[] frame = new short[882];
		short[] xPrev4 = new short[4];
		double[] y = new double[882];
		double[] yPrev4 = new double[4];
		for (int f = 0; f < 2; f++) {
			System.arraycopy(x, f * 882, frame, 0, 882);
			DebugDumper.filter(2, frame, xPrev4, y, yPrev4, 882);
			// Copied after filtering: samples 878 to 881 of this frame, oldest first, become
			// xPrev4 and yPrev4, where filter reads x[i - 4] as xPrev4[i] for i below 4.
			System.arraycopy(frame, 878, xPrev4, 0, 4);
			System.arraycopy(y, 878, yPrev4, 0, 4);
			for (int i = 0; i < 882; i++) {
				assertEquals(whole[f * 882 + i], y[i], 1e-6);
			}
		}
		// The in-band tone's energy must exceed a hundred times what a 5 kHz tone leaves after the
		// type-4 filter, plus 300000.
		assertTrue(DebugDumper.energy(y, 882) > 100 * energyIn(4, tone(5000, 882)) + 300000);

		double[] passed = new double[882];
		// Type 1 copies x into y, so the state arrays are not read and the output equals the input
		// exactly.
		DebugDumper.filter(1, frame, xPrev4, passed, yPrev4, 882);
		assertEquals(frame[5], passed[5], 0);
		assertEquals(0.0, energyIn(2, new short[882]), 0);
	}

	private static double energyIn(int type, short[] x) {
		double[] y = new double[x.length];
		DebugDumper.filter(type, x, new short[4], y, new double[4], x.length);
		return DebugDumper.energy(y, x.length);
	}

	@Test
	public void dumpsAreCompleteWavFilesReplacedEachSession() throws Exception {
		File dir = new File(folder.getRoot(), "files");
		DebugDumper old = new DebugDumper(dir.getPath());
		DebugDumper.dump(old.sampleFile, new short[100]);
		old.close();

		DebugDumper dumper = new DebugDumper(dir.getPath());
		DebugDumper.dump(dumper.sampleFile, new short[] { 1, -2 });
		DebugDumper.dump(dumper.commandFile, new byte[] { 0, -1, 0, -1 });
		dumper.close();

		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "sampleTrack.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// 44 header bytes plus two 16-bit samples: the earlier session's 100 samples are gone.
		// This gives a RIFF size of 48 - 8 = 40 and a data size of 48 - 44 = 4.
		assertEquals(48, wav.limit());
		assertEquals(40, wav.getInt(4));
		assertEquals(1, wav.getShort(22));
		assertEquals(44100, wav.getInt(24));
		assertEquals(16, wav.getShort(34));
		assertEquals(4, wav.getInt(40));
		assertEquals(1, wav.getShort(44));
		assertEquals(-2, wav.getShort(46));

		ByteBuffer command = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "commandTrack.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(2, command.getShort(22));
		assertEquals(8, command.getShort(34));
		assertEquals(4, command.getInt(40));
		assertArrayEquals(new String[] { "commandTrack.wav", "decodeTrack.wav", "infoTrack.wav", "sampleTrack.wav" },
				java.util.Arrays.stream(dir.list()).sorted().toArray());
	}
}
