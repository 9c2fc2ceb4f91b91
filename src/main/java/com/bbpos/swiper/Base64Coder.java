package com.bbpos.swiper;

import java.util.Base64;

/**
 * Base64 text of binary data as chars, handed on to java.util.Base64.
 */
public final class Base64Coder {

	private Base64Coder() {
	}

	public static char[] encode(byte[] in) {
		return encode(in, 0, in.length);
	}

	public static char[] encode(byte[] in, int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(in, offset, part, 0, length);
		return Base64.getEncoder().encodeToString(part).toCharArray();
	}
}
