package com.bbpos.swiper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tones the phone plays to the reader: their lengths and the framing of a command. */
@RunWith(RobolectricTestRunner.class)
public class AudioSignalEncoderTest {

	/** Reads byte number index of the 1000 bit/s data after the 0.1 s header tone. */
	private static int readByte(byte[] tone, int index) {
		int value = 0;
		for (int bit = 0; bit < 8; bit++) {
			int sample = 4410 + (int) ((index * 8 + bit) * 44.1) + 10;
			value = value << 1 | (tone[2 * sample] < 0 ? 1 : 0);
		}
		return value;
	}

	@Test
	public void commandIsFramedWithLeaderStartByteDataAndCrc() {
		byte[] command = AudioSignalEncoder.buildCommand(0x5A);
		assertEquals(2 * (4410 + (int) (44.1 * (3 * 8 + 1296 + 8))), command.length);
		for (int i = 0; i < 80; i++) {
			assertEquals(0, readByte(command, i));
		}
		assertEquals(0x8A, readByte(command, 80));
		assertEquals(0x01, readByte(command, 81));
		assertEquals(0x5A, readByte(command, 82));
		assertEquals(FskDecoder.CrcTable.checksum(new char[] { 0x01, 0x5A }, 2), readByte(command, 83));
		assertEquals(0x00, readByte(command, 84));
		assertEquals(FskDecoder.CrcTable.checksum(new char[] { 0x02 }, 1), readByte(AudioSignalEncoder.buildHeader(), 82));
	}

	@Test
	public void tonesLastTheirSetTimes() {
		// The KSN lead-in: the charge-up at 9 kHz, then 0.5 s at 5 kHz; 2 bytes a sample.
		assertEquals(2 * ((int) (1.1 * 44100) + 22050), AudioSignalEncoder.buildLeadIn(1.1).length);
		assertEquals(2 * 22050, AudioSignalEncoder.buildLeadIn(0).length);
		assertEquals(2 * (8820 + 13 * 2733 + 8820), AudioSignalEncoder.buildSyncTone().length);
		assertEquals(2 * 4410, AudioSignalEncoder.buildTrailer().length);
	}
}
