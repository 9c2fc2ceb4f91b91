/*
 * Tests SwipeResponseParser in both directions. decodeFrame turns recorded audio into the frame's
 * bytes as chars, or into a one-char status. The getters split a card frame into its format ID,
 * serial number, masked PAN, expiry, name and encrypted block. Each card-format test also packs
 * the block with SwiperController.packEncTrackData.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bbpos.swiper.host.CardReader;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's frames: from audio to a frame, and from a frame to the card's fields. */
@RunWith(RobolectricTestRunner.class)
public class SwipeResponseParserTest {

	private static final String FORMAT_1_CARD = "0154322706534d4954482f414e4e415e3237303631303130303030303030301122334455667788"
			+ "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"
			+ "202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3fb5";

	/**
	 * The & 0xFF keeps bytes above 0x7F unsigned, so 0xf1 becomes 241 instead of a negative value.
	 */
	private static char[] chars(String hex) {
		byte[] bytes = CardReader.hex(hex);
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}

	/** The line as the reader records it: two quiet frames, the frame's audio, quiet. */
	private static char[] decodeAudio(String hex) {
		short[] reply = CardReader.modulate(CardReader.hex(hex));
		short[] line = new short[882 * 2 + reply.length + 882 * 4];
		// The reply starts 300 samples into the third frame, not on a frame boundary, and four
		// quiet frames follow it.
		System.arraycopy(reply, 0, line, 882 * 2 + 300, reply.length);
		return SwipeResponseParser.decodeFrame(line);
	}

	@Test
	public void decodeFrameChecksTheFramesChecksum() {
		char[] ksnFrame = chars("f1b53f9375f2040ad47c5ba8");
		// Only the first 12 chars, the frame's length, are compared; anything decodeFrame returns
		// beyond them is not checked.
		assertArrayEquals(ksnFrame, Arrays.copyOf(decodeAudio("f1b53f9375f2040ad47c5ba8"), 12));
		char[] card = decodeAudio(com.bbpos.swiper.ui.SwiperMenuTest.FORMAT_7_CARD);
		assertArrayEquals(chars(com.bbpos.swiper.ui.SwiperMenuTest.FORMAT_7_CARD), Arrays.copyOf(card, 85));
		// The same frame with its last byte changed from a8 to a9 fails its checksum and yields
		// 254, which toDecodeResult maps to DECODE_CRC_ERROR.
		assertArrayEquals(new char[] { 254 }, decodeAudio("f1b53f9375f2040ad47c5ba9"));
		assertArrayEquals(new char[] { 255 }, decodeAudio("ff"));
		// A line that is silent throughout yields 253, a communication error.
		assertArrayEquals(new char[] { 253 }, SwipeResponseParser.decodeFrame(new short[882 * 12]));
		// A reply that begins in the line's last 16 ms is too short to read: a communication error.
		short[] late = new short[882 * 12];
		System.arraycopy(CardReader.modulate(CardReader.hex("f1b53f9375f2040ad47c5ba8")), 0, late, late.length - 600, 600);
		assertArrayEquals(new char[] { 253 }, SwipeResponseParser.decodeFrame(late));
	}

	@Test
	public void statusFramesMapToTheirDecodeResults() {
		assertEquals(SwiperController.DecodeResult.DECODE_TAP_FAIL, SwipeResponseParser.toDecodeResult(new char[] { 251 }));
		assertEquals(SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED, SwipeResponseParser.toDecodeResult(new char[] { 252 }));
		assertEquals(SwiperController.DecodeResult.DECODE_SWIPE_FAIL, SwipeResponseParser.toDecodeResult(new char[] { 255 }));
		assertEquals(SwiperController.DecodeResult.DECODE_CRC_ERROR, SwipeResponseParser.toDecodeResult(new char[] { 254 }));
		assertEquals(SwiperController.DecodeResult.DECODE_COMM_ERROR, SwipeResponseParser.toDecodeResult(new char[] { 253 }));
		assertEquals(SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR, SwipeResponseParser.toDecodeResult(new char[0]));
		// The leading char (241) is dropped, and the rest become two lowercase hex digits each:
		// 0x12 and 0xAB give "12ab".
		assertEquals("12ab", SwipeResponseParser.extractHexPayload(new char[] { 241, 0x12, 0xAB }));
	}

	@Test
	public void format7FieldsAndPackedTrack() {
		char[] card = chars(com.bbpos.swiper.ui.SwiperMenuTest.FORMAT_7_CARD);
		assertEquals("07", SwipeResponseParser.getFormatIdString(card));
		assertEquals("FFFF9876543210E00005", SwipeResponseParser.getSerialNumber(card));
		assertEquals("4111XXXXXXXX1111", SwipeResponseParser.getMaskedPan(card));
		assertEquals("2812", SwipeResponseParser.getExpiryDate(card));
		assertEquals("DOE/JOHN", SwipeResponseParser.getCardholderName(card));
		assertEquals("DOE/JOHN^28121010000000000", SwipeResponseParser.getEncryptedData(card));
		String block = SwipeResponseParser.getEncryptedBlock(card);
		assertEquals("0b30557a9fc4e90e33587da2c7ec11365b80a5caef14395e83a8cdf2173c6186abd0f51a3f6489ae", block);
		// For format 7 the packing is "$07", the partial track, "$", and then the block's hex
		// bytes re-encoded in Base64: 0b 30 55 gives "CzBV".
		assertEquals("$07P$CzBVep/E6Q4zWH2ix+wRNluApcrvFDleg6jN8hc8YYar0PUaP2SJrg==", SwiperController.packEncTrackData("07", block, "P"));
	}

	@Test
	public void format1FieldsAndPackedTrack() {
		char[] card = chars(FORMAT_1_CARD);
		assertEquals("01", SwipeResponseParser.getFormatIdString(card));
		assertEquals("1122334455667788", SwipeResponseParser.getSerialNumber(card));
		assertEquals("5432", SwipeResponseParser.getMaskedPan(card));
		assertEquals("2706", SwipeResponseParser.getExpiryDate(card));
		assertEquals("SMITH/ANNA", SwipeResponseParser.getCardholderName(card));
		String block = SwipeResponseParser.getEncryptedBlock(card);
		assertEquals("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8gISIjJCUmJygpKissLS4vMDEyMzQ1Njc4OTo7PD0+Pw==", block);
		// For format 1 the block is already Base64 and the partial track is left out, giving
		// "$01$" followed by the block.
		assertEquals("$01$" + block, SwiperController.packEncTrackData("01", block, "SMITH"));
	}
}
