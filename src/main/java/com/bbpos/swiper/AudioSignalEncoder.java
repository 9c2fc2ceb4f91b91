package com.bbpos.swiper;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The audio signal encoading class. This class has methods to encodes data for
 * FSK output.
 */
final class AudioSignalEncoder 
{
	/**
	 * Defines the 2 available phases.
	 */
	enum Phase 
	{
		IN_PHASE,
		ANTI_PHASE
	}
	
	enum Mode 
	{
		SWIPE,
		STOP_FSK
	}
	
	enum Command
	{
		SET_FORMAT_ID,
		GET_FIRMWARE_VERSION,
		GET_KSN,
		ENABLE_SWIPE,
		CHARGE_UP,
		IS_SWIPER_HERE,
	}

	/**
	 * Set once when the class loads, by case-insensitive match on Build.MODEL and
	 * Build.MANUFACTURER. It only moves the lead-in and trailer tone from 5 to 7 kHz.
	 */
	static private boolean legacyDevice = Build.MODEL.equalsIgnoreCase("MB860")
			|| Build.MODEL.equalsIgnoreCase("DROID X")
			|| Build.MODEL.equalsIgnoreCase("MB810")
			|| Build.MODEL.equalsIgnoreCase("DROID X2")
			|| Build.MODEL.equalsIgnoreCase("MB855")
			|| (Build.MANUFACTURER.equalsIgnoreCase("FUJITSU MOBILE COMMUNICATIONS LIMITED") && Build.MODEL.equalsIgnoreCase("101F"))
			|| (Build.MANUFACTURER.equalsIgnoreCase("SHARP") && Build.MODEL.equalsIgnoreCase("SH-01D"))
			|| (Build.MANUFACTURER.equalsIgnoreCase("SHARP") && Build.MODEL.equalsIgnoreCase("SBM102SH2"))
			|| (Build.MANUFACTURER.equalsIgnoreCase("SHARP") && Build.MODEL.equalsIgnoreCase("SBM102SH"))
			|| (Build.MANUFACTURER.equalsIgnoreCase("KYOCERA") && Build.MODEL.equalsIgnoreCase("101K"))
			;
	static private boolean enabled = false;

	private final static char[] zeroSample = { 0, 0 };
	private final static char[] highFirstSample = { 0xff, 0xff };
	private final static char[] highSecondSample = { 0, 0xff };
	private final static char[] lowFirstSample = { 0xff, 0 };

	private static final byte[] negPosPattern = { -0x5, 0x5 };
	private static final byte[] posNegPattern = { 0x5, -0x5 };
	private static final byte[] posNegPattern2 = { 0x5, -0x5 };
	private static final byte[] negPosPattern2 = { -0x5, 0x5 };
	private static final byte[] negNegPattern = { -0x5, -0x5 };
	private static final byte[] posPosPattern = { 0x5, 0x5 };
	private static final byte[] posPosPattern2 = { 0x5, 0x5 };
	private static final byte[] negNegPattern2 = { -0x5, -0x5 };
	
	/**
	 * Returns value lowered by 1, 2 or 5 for the listed models and unchanged for any other. The
	 * samsung branch also requires the manufacturer to match. The result is not bounded, so small
	 * inputs can go negative.
	 */
	static int adjustForDevice(int value) {
		if (Build.MODEL.equalsIgnoreCase("milestone")
				|| Build.MODEL.equalsIgnoreCase("droid2")
				|| Build.MODEL.equalsIgnoreCase("ME722")) {
			return value - 1;
		} else if (Build.MODEL.equalsIgnoreCase("MB860")) {
			return value;
		} else if (Build.MODEL.equalsIgnoreCase("Galaxy Nexus")) {
			return value - 1;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")
				&& Build.MODEL.equalsIgnoreCase("SC-02C")) {
			return value-2;
		} else if (Build.MODEL.equalsIgnoreCase("201HW")) {
			return value-5;
		} else
			return value;
	}
	
	/**
	 * Frame is 0.1 s of 1 kHz tone, then the encoded pair 0x01, commandIndex. commandIndex must be
	 * in 0..255, because other values, negatives included, make the CRC lookup in encodeData
	 * throw.
	 */
	static byte[] buildCommand(int commandIndex) {
		char[] commandData = { 0x1, (char) (commandIndex) };
		byte[] headerPart = generateTone(1, 0.1);
		byte[] commandPart = encodeData(commandData, 1000);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(headerPart);
			baos.write(commandPart);
		} catch (IOException e) {
			return new byte[0];
		}

		return baos.toByteArray();		
	}

	/**
	 * Same framing as buildCommand with the single data byte 0x02.
	 */
	static byte[] buildHeader() {
		char[] headerData = { 0x2 };
		byte[] headerPart = generateTone(1, 0.1);
		byte[] commandPart = encodeData(headerData, 1000);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(headerPart);
			baos.write(commandPart);
		} catch (IOException e) {
			return new byte[0];
		}
		return baos.toByteArray();
	}

	/**
	 * Plays 0.2 s at 9 kHz, then 13 rounds of 9 kHz for 0.025 s, 5 kHz for 0.012 s and 12 kHz for
	 * 0.025 s, then 0.2 s at 5 kHz. Each round is 1102 + 529 + 1102 = 2733 samples.
	 */
	static byte[] buildSyncTone() {
		byte[] length1Tone = generateTone(9, 0.025);
		byte[] length2Tone = generateTone(5, 0.012);
		byte[] length3Tone = generateTone(12, 0.025);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] tempPacket = generateTone(9, 0.2);
			baos.write(tempPacket);

			for (int i = 0; i < 13; i++) {
				baos.write(length1Tone);
				baos.write(length2Tone);
				baos.write(length3Tone);
			}
			tempPacket = generateTone(5, 0.2);
			baos.write(tempPacket);
		} catch (IOException e) {
			return new byte[0];
		}
		return baos.toByteArray();
	}

	/**
	 * @param length
	 *            Time in seconds of the first tone.
	 * @return The lead-in tone's byte data
	 */
	static byte[] buildLeadIn(double length) {
		// Plays 9 kHz for the given length, then 0.5 s at 5 kHz, or 7 kHz when legacyDevice is
		// set. A length of 0 or less leaves only the second tone.
		int toneKHz = legacyDevice ? 7 : 5;
		byte[] headerPart = generateTone(9, length);
		byte[] mainPart = generateTone(toneKHz, 0.5);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(headerPart);
			baos.write(mainPart);
		} catch (IOException e) {
			return new byte[0];
		}
		return baos.toByteArray();
	}

	/**
	 * Uses the same 5 or 7 kHz choice as buildLeadIn, for 0.1 s.
	 */
	static byte[] buildTrailer() {
		int toneKHz = legacyDevice ? 7 : 5;
		return generateTone(toneKHz, 0.1);
	}
	
	/**
	 * Plays 0.1 s at 3 kHz.
	 */
	static byte[] buildPause() {
		return generateTone(3, 0.1);
	}
	
	/**
	 * Generates a tone of the selected number of periods and length, always
	 * in-phase
	 * 
	 * @param periods
	 *            Number of periods.
	 * @param seconds
	 *            Time in seconds.
	 * @return The tone's byte data
	 */
	private static byte[] generateTone(int periods, double seconds) {
		// A zero period count or duration gives an empty array, and generateTonePhase also returns
		// one for negative seconds.
		if(periods == 0 || seconds == 0)
			return new byte[0];
		return generateTonePhase(periods, seconds, Phase.IN_PHASE);
	}

	/**
	 * Generates a tone of a specific number of periods and length.
	 * 
	 * @param period
	 *            Number of periods.
	 * @param seconds
	 *            Time in seconds.
	 * @param phase
	 *            Phase of the signal.
	 * @return The tone's byte data
	 */
	private static byte[] generateTonePhase(int period, double seconds,
			Phase phase) {
		if (seconds <= 0)
			return new byte[0];
		// Output is 2 bytes per sample and (int)(seconds * 44100) samples, so 0.1 s gives 8820
		// bytes and any fraction of a sample is dropped.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// In phase, each sample is 0x00 0x00 or 0xFF 0xFF. In anti-phase the second byte is
			// inverted, giving 0x00 0xFF or 0xFF 0x00.
			char p1[], p2[];

			/*
			 * Select which phase to use
			 */
			p1 = (phase == Phase.IN_PHASE) ? zeroSample : highSecondSample;
			p2 = (phase == Phase.IN_PHASE) ? highFirstSample : lowFirstSample;

			byte ph1[] = new byte[2];
			byte ph2[] = new byte[2];
			/*
			 * Number of samples for the requested time at 44100 Hz.
			 */
			int duration = (int) (seconds * 44100.0);

			/*
			 * Convert the signed 8bit data from the char array to a byte array.
			 */
			for (int i = 0; i < 2; i++) {
				// Masking keeps the low 8 bits, so 0xff becomes byte -1, 0xFF.
				ph1[i] = (byte) (p1[i] & 0xff);
				ph2[i] = (byte) (p2[i] & 0xff);
			}

			/*
			 * Length of one phase in samples.
			 */
			double bitLength = 22.05 / period;

			// Each half-cycle is 22.05 / period samples, so the tone is period kHz: period 9 gives
			// 2.45-sample halves, 9000 Hz. Rounding the index makes the first half-cycle about
			// half as long, 12 samples instead of 22 for period 1. Each call starts again at ph1,
			// so joined tones are not phase-continuous.
			for (int i = 0; i < duration; i++) {
				/*
				 * Alternate between the 2 phases according to the bit length.
				 */
				double index = i / bitLength;
				if ((int) Math.round(index) % 2 == 0)
					baos.write(ph1);
				else
					baos.write(ph2);
			}
		} catch (Exception ex) {
			// Any failure yields an empty array rather than a partial tone.
			return new byte[0];
		}
		return baos.toByteArray();
	}

	/**
	 * Converts character data to a byte array
	 * 
	 * @param data
	 *            Character data to convert.
	 * @param bitLength
	 *            Bit rate; the data is always encoded at 1000 bits per second.
	 * @return The data in the form of a byte array.
	 */
	static private byte[] encodeData(char[] data, double bitLength) {
		/*
		 * Number of samples: 44.1 samples per bit (44100 Hz at 1000 bits per
		 * second) and 8 bits per character for the leader, start byte, data,
		 * CRC, end byte and trailer, with some spare.
		 */
		int size = (int) (44.1 * (((data.length + 1) << 3) + 1296 + 8));
		/**
		 * Create the byte array. The size is doubled because every sample
		 * takes 2 bytes.
		 */
		byte[] bytes = new byte[size << 1];

		/*
		 * Fill 80 leader 0x00 chars then the start byte 0x8A
		 */
		int pos = 0;

		// The array holds 8 * (data.length + 1) + 1304 bits, and 1304 is exactly the 80 leader,
		// start, CRC, end and 80 trailer bytes, so one spare byte remains. Adding leader or
		// trailer bytes without raising 1296 makes System.arraycopy in writeSymbol throw. Samples
		// past the last bit stay zero: for one data byte, 58212 samples are allocated and 57859
		// written.
		for (int i = 0; i < 80; i++)
			pos = writeByte(bytes, pos, (char) 0x00, 1000.0);
		pos = writeByte(bytes, pos, (char) 0x8A, 1000.0);

		/*
		 * Write data bytes
		 */
		for (int i = 0; i < data.length; i++)
			pos = writeByte(bytes, pos, data[i], 1000.0);

		/*
		 * Calculate the CRC byte with a lookup table.
		 */
		char crc = 0;
		char[] crctable = new char[256];

		crctable[0x1] = 0x7;
		crctable[0x2] = 0xe;
		crctable[0x3] = 0x9;
		crctable[0x4] = 0x1c;
		crctable[0x5] = 0x1b;
		crctable[0x6] = 0x12;
		crctable[0x7] = 0x15;
		crctable[0x8] = 0x38;
		crctable[0x9] = 0x3f;
		crctable[0xa] = 0x36;
		crctable[0xb] = 0x31;
		crctable[0xc] = 0x24;
		crctable[0xd] = 0x23;
		crctable[0xe] = 0x2a;
		crctable[0xf] = 0x2d;
		crctable[0x10] = 0x70;
		crctable[0x11] = 0x77;
		crctable[0x12] = 0x7e;
		crctable[0x13] = 0x79;
		crctable[0x14] = 0x6c;
		crctable[0x15] = 0x6b;
		crctable[0x16] = 0x62;
		crctable[0x17] = 0x65;
		crctable[0x18] = 0x48;
		crctable[0x19] = 0x4f;
		crctable[0x1a] = 0x46;
		crctable[0x1b] = 0x41;
		crctable[0x1c] = 0x54;
		crctable[0x1d] = 0x53;
		crctable[0x1e] = 0x5a;
		crctable[0x1f] = 0x5d;
		crctable[0x20] = 0xe0;
		crctable[0x21] = 0xe7;
		crctable[0x22] = 0xee;
		crctable[0x23] = 0xe9;
		crctable[0x24] = 0xfc;
		crctable[0x25] = 0xfb;
		crctable[0x26] = 0xf2;
		crctable[0x27] = 0xf5;
		crctable[0x28] = 0xd8;
		crctable[0x29] = 0xdf;
		crctable[0x2a] = 0xd6;
		crctable[0x2b] = 0xd1;
		crctable[0x2c] = 0xc4;
		crctable[0x2d] = 0xc3;
		crctable[0x2e] = 0xca;
		crctable[0x2f] = 0xcd;
		crctable[0x30] = 0x90;
		crctable[0x31] = 0x97;
		crctable[0x32] = 0x9e;
		crctable[0x33] = 0x99;
		crctable[0x34] = 0x8c;
		crctable[0x35] = 0x8b;
		crctable[0x36] = 0x82;
		crctable[0x37] = 0x85;
		crctable[0x38] = 0xa8;
		crctable[0x39] = 0xaf;
		crctable[0x3a] = 0xa6;
		crctable[0x3b] = 0xa1;
		crctable[0x3c] = 0xb4;
		crctable[0x3d] = 0xb3;
		crctable[0x3e] = 0xba;
		crctable[0x3f] = 0xbd;
		crctable[0x40] = 0xc7;
		crctable[0x41] = 0xc0;
		crctable[0x42] = 0xc9;
		crctable[0x43] = 0xce;
		crctable[0x44] = 0xdb;
		crctable[0x45] = 0xdc;
		crctable[0x46] = 0xd5;
		crctable[0x47] = 0xd2;
		crctable[0x48] = 0xff;
		crctable[0x49] = 0xf8;
		crctable[0x4a] = 0xf1;
		crctable[0x4b] = 0xf6;
		crctable[0x4c] = 0xe3;
		crctable[0x4d] = 0xe4;
		crctable[0x4e] = 0xed;
		crctable[0x4f] = 0xea;
		crctable[0x50] = 0xb7;
		crctable[0x51] = 0xb0;
		crctable[0x52] = 0xb9;
		crctable[0x53] = 0xbe;
		crctable[0x54] = 0xab;
		crctable[0x55] = 0xac;
		crctable[0x56] = 0xa5;
		crctable[0x57] = 0xa2;
		crctable[0x58] = 0x8f;
		crctable[0x59] = 0x88;
		crctable[0x5a] = 0x81;
		crctable[0x5b] = 0x86;
		crctable[0x5c] = 0x93;
		crctable[0x5d] = 0x94;
		crctable[0x5e] = 0x9d;
		crctable[0x5f] = 0x9a;
		crctable[0x60] = 0x27;
		crctable[0x61] = 0x20;
		crctable[0x62] = 0x29;
		crctable[0x63] = 0x2e;
		crctable[0x64] = 0x3b;
		crctable[0x65] = 0x3c;
		crctable[0x66] = 0x35;
		crctable[0x67] = 0x32;
		crctable[0x68] = 0x1f;
		crctable[0x69] = 0x18;
		crctable[0x6a] = 0x11;
		crctable[0x6b] = 0x16;
		crctable[0x6c] = 0x3;
		crctable[0x6d] = 0x4;
		crctable[0x6e] = 0xd;
		crctable[0x6f] = 0xa;
		crctable[0x70] = 0x57;
		crctable[0x71] = 0x50;
		crctable[0x72] = 0x59;
		crctable[0x73] = 0x5e;
		crctable[0x74] = 0x4b;
		crctable[0x75] = 0x4c;
		crctable[0x76] = 0x45;
		crctable[0x77] = 0x42;
		crctable[0x78] = 0x6f;
		crctable[0x79] = 0x68;
		crctable[0x7a] = 0x61;
		crctable[0x7b] = 0x66;
		crctable[0x7c] = 0x73;
		crctable[0x7d] = 0x74;
		crctable[0x7e] = 0x7d;
		crctable[0x7f] = 0x7a;
		crctable[0x80] = 0x89;
		crctable[0x81] = 0x8e;
		crctable[0x82] = 0x87;
		crctable[0x83] = 0x80;
		crctable[0x84] = 0x95;
		crctable[0x85] = 0x92;
		crctable[0x86] = 0x9b;
		crctable[0x87] = 0x9c;
		crctable[0x88] = 0xb1;
		crctable[0x89] = 0xb6;
		crctable[0x8a] = 0xbf;
		crctable[0x8b] = 0xb8;
		crctable[0x8c] = 0xad;
		crctable[0x8d] = 0xaa;
		crctable[0x8e] = 0xa3;
		crctable[0x8f] = 0xa4;
		crctable[0x90] = 0xf9;
		crctable[0x91] = 0xfe;
		crctable[0x92] = 0xf7;
		crctable[0x93] = 0xf0;
		crctable[0x94] = 0xe5;
		crctable[0x95] = 0xe2;
		crctable[0x96] = 0xeb;
		crctable[0x97] = 0xec;
		crctable[0x98] = 0xc1;
		crctable[0x99] = 0xc6;
		crctable[0x9a] = 0xcf;
		crctable[0x9b] = 0xc8;
		crctable[0x9c] = 0xdd;
		crctable[0x9d] = 0xda;
		crctable[0x9e] = 0xd3;
		crctable[0x9f] = 0xd4;
		crctable[0xa0] = 0x69;
		crctable[0xa1] = 0x6e;
		crctable[0xa2] = 0x67;
		crctable[0xa3] = 0x60;
		crctable[0xa4] = 0x75;
		crctable[0xa5] = 0x72;
		crctable[0xa6] = 0x7b;
		crctable[0xa7] = 0x7c;
		crctable[0xa8] = 0x51;
		crctable[0xa9] = 0x56;
		crctable[0xaa] = 0x5f;
		crctable[0xab] = 0x58;
		crctable[0xac] = 0x4d;
		crctable[0xad] = 0x4a;
		crctable[0xae] = 0x43;
		crctable[0xaf] = 0x44;
		crctable[0xb0] = 0x19;
		crctable[0xb1] = 0x1e;
		crctable[0xb2] = 0x17;
		crctable[0xb3] = 0x10;
		crctable[0xb4] = 0x5;
		crctable[0xb5] = 0x2;
		crctable[0xb6] = 0xb;
		crctable[0xb7] = 0xc;
		crctable[0xb8] = 0x21;
		crctable[0xb9] = 0x26;
		crctable[0xba] = 0x2f;
		crctable[0xbb] = 0x28;
		crctable[0xbc] = 0x3d;
		crctable[0xbd] = 0x3a;
		crctable[0xbe] = 0x33;
		crctable[0xbf] = 0x34;
		crctable[0xc0] = 0x4e;
		crctable[0xc1] = 0x49;
		crctable[0xc2] = 0x40;
		crctable[0xc3] = 0x47;
		crctable[0xc4] = 0x52;
		crctable[0xc5] = 0x55;
		crctable[0xc6] = 0x5c;
		crctable[0xc7] = 0x5b;
		crctable[0xc8] = 0x76;
		crctable[0xc9] = 0x71;
		crctable[0xca] = 0x78;
		crctable[0xcb] = 0x7f;
		crctable[0xcc] = 0x6a;
		crctable[0xcd] = 0x6d;
		crctable[0xce] = 0x64;
		crctable[0xcf] = 0x63;
		crctable[0xd0] = 0x3e;
		crctable[0xd1] = 0x39;
		crctable[0xd2] = 0x30;
		crctable[0xd3] = 0x37;
		crctable[0xd4] = 0x22;
		crctable[0xd5] = 0x25;
		crctable[0xd6] = 0x2c;
		crctable[0xd7] = 0x2b;
		crctable[0xd8] = 0x6;
		crctable[0xd9] = 0x1;
		crctable[0xda] = 0x8;
		crctable[0xdb] = 0xf;
		crctable[0xdc] = 0x1a;
		crctable[0xdd] = 0x1d;
		crctable[0xde] = 0x14;
		crctable[0xdf] = 0x13;
		crctable[0xe0] = 0xae;
		crctable[0xe1] = 0xa9;
		crctable[0xe2] = 0xa0;
		crctable[0xe3] = 0xa7;
		crctable[0xe4] = 0xb2;
		crctable[0xe5] = 0xb5;
		crctable[0xe6] = 0xbc;
		crctable[0xe7] = 0xbb;
		crctable[0xe8] = 0x96;
		crctable[0xe9] = 0x91;
		crctable[0xea] = 0x98;
		crctable[0xeb] = 0x9f;
		crctable[0xec] = 0x8a;
		crctable[0xed] = 0x8d;
		crctable[0xee] = 0x84;
		crctable[0xef] = 0x83;
		crctable[0xf0] = 0xde;
		crctable[0xf1] = 0xd9;
		crctable[0xf2] = 0xd0;
		crctable[0xf3] = 0xd7;
		crctable[0xf4] = 0xc2;
		crctable[0xf5] = 0xc5;
		crctable[0xf6] = 0xcc;
		crctable[0xf7] = 0xcb;
		crctable[0xf8] = 0xe6;
		crctable[0xf9] = 0xe1;
		crctable[0xfa] = 0xe8;
		crctable[0xfb] = 0xef;
		crctable[0xfc] = 0xfa;
		crctable[0xfd] = 0xfd;
		crctable[0xfe] = 0xf4;
		crctable[0xff] = 0xf3;

		// Each data value must lie in 0..0xFF, since a larger char makes crc index past the
		// 256-entry table and throws ArrayIndexOutOfBoundsException. Only the data bytes enter the
		// CRC, not the start byte.
		for (int i = 0; i < data.length; i++) {
			crc = (char) (crc ^ data[i]);
			crc = crctable[crc];
		}

		pos = writeByte(bytes, pos, crc, 1000.0);
		
		/*
		 * End byte 0x00
		 */
		pos = writeByte(bytes, pos, (char) 0x00, 1000.0);
		
		/*
		 * Add the trailer.
		 */
		
		for (int i = 0; i < 80; i++)
			pos = writeByte(bytes, pos, (char) 0x00, 1000.0);
		
		return bytes;
	} 
	
	
	/** 
	 * Writes a bit or 0 to the specified position.
	 * @param bytes Byte array to add to.
	 * @param position Sample position to start at.
	 * @param value Bit value to write.
	 * @param bitLength Bit rate in bits per second.
	 * @return The sample position after the bit.
	 */
	private static int writeSymbol(byte[] bytes, int position, boolean value, double bitLength) {

		/*
		 * Sample patterns for the two halves of a bit.
		 */
		byte[] p1 = negNegPattern;
		byte[] p2 = negNegPattern2;
		byte[] p3 = posPosPattern;
		byte[] p4 = posPosPattern2;

		/*
		 * End position is calculated as follows: Divide the length of the bit
		 * by the bit length then find the value after the decimal point only
		 * and round it up to insure no mismatch of bits.
		 * 
		 * The integral part represents the number of bit lengths so add 1.
		 * Then convert that to number of samples in bytes.
		 */
		int endPos = (int) (((int) Math.ceil(position * bitLength
				/ 44100.0) + 1)
				* 44100 / bitLength);
		// Symbol k ends at sample floor((k + 1) * 44100 / bitLength), so the positions never
		// drift. At 1000 bits per second every ten bits have nine of 44 samples and one of 45, and
		// end exactly on a multiple of 441. position must be 0 or a previous endPos, because any
		// other start is cut short at the next boundary. halfway uses integer division, so the
		// first half is 22 samples for both 44 and 45.
		int halfway = Math
				.round((endPos - position) / 2 + position);

		// A 1 is written as -5 then +5 and a 0 as +5 then -5, so every bit changes level at its
		// middle.
		for (; position < halfway; position++) {
			if (value)
				System.arraycopy(p2, 0, bytes, position << 1, 2);
			else
				System.arraycopy(p3, 0, bytes, position << 1, 2);
		}

		for (; position < endPos; position++) {
			if (value)
				System.arraycopy(p4, 0, bytes, position << 1, 2);
			else
				System.arraycopy(p1, 0, bytes, position << 1, 2);
		}

		return endPos;
	}


	/**
	 * 
	 * Writes a byte to the specified position.
	 * @param bytes Byte array to add to.
	 * @param position Sample position to start at.
	 * @param charData Byte to write, most significant bit first.
	 * @param bitLength Bit rate in bits per second.
	 * @return The sample position after the byte.
	 */
	private static int writeByte(byte[] bytes, int position, char charData, double bitLength) {
		char mask = 0x80;

		// Bits go out most significant first, and only the low 8 bits of charData are sent.
		for (int j = 0; j < 8; j++) {
			if ((charData & mask) > 0)
				position = writeSymbol(bytes, position, true, bitLength);
			else
				position = writeSymbol(bytes, position, false, bitLength);

			mask >>= 1;
		}
		return position;
	} 
}
