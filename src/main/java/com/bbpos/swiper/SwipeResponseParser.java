/*
 * Turns raw audio samples from a card reader into a char frame and reads card fields out of that
 * frame. decodeFrame runs FskDecoder.decodeSamples with up to three parameter values, in an order
 * chosen from Build.MANUFACTURER. It returns the first frame whose leading char and length fit a
 * FormatId and whose checksum agrees, or else a one-char status code. That char array is the input
 * to the other static methods: toDecodeResult maps status codes to results, and the getters pick
 * fixed offsets by the frame's first char. Apart from toDecodeResult and extractHexPayload, the
 * methods that take a frame read result[0] without a check, so they need a non-null, non-empty
 * array.
 */
package com.bbpos.swiper;

import android.os.Build;

final class SwipeResponseParser {
    /**
     * Each constant pairs the first char of a frame (code) with the length a frame of that format
     * must reach; decodeFrame treats length - 1 as the index of the checksum char.
     */
    enum FormatId {
        FORMAT_ID_KSN(241, 12),
        FORMAT_ID_KSN_WITH_FIRM_VER(242, 15),
        FORMAT_ID_1(1, 104),
        FORMAT_ID_7(7, 85),
        FORMAT_ID_10(10, 86),
        FORMAT_ID_18(18, 69),
        FORMAT_ID_21(21, 70),
        FORMAT_ID_22(22, 109);

        private final int code;

        private final int length;

        private FormatId(int code, int length) {
            this.code = code;
            this.length = length;
        }

        final int getCode() {
            return this.code;
        }

        final int getLength() {
            return this.length;
        }

        /**
         * Returns the largest length over all constants, which is 109 (FORMAT_ID_22) with the
         * values shown; decodeFrame passes it to the decoder on every attempt.
         */
        static int maxLength() {
            int max = 0;
            for (FormatId format : values()) {
                if (max < format.length) {
                    max = format.length;
                }
            }
            return max;
        }
    }

    /**
     * Parameter values for decodeFrame, tried left to right; the manufacturer arrays hold the same
     * three values in a different order.
     */
    private static final int[] defaultOrder = {1, 2, 4};

    private static final int[] motorolaOrder = {2, 1, 4};

    /**
     * One shared zero-length result, returned for null input and for any exception during
     * decoding.
     */
    private static final char[] emptyChars = new char[0];

    private static final int[] samsungOrder = {4, 1, 2};

    private static String toHex(byte[] bytes) {
        if (bytes != null) {
            StringBuilder hex = new StringBuilder(bytes.length);
            for (byte b : bytes) {
                // Adding 256 forces three hex digits, so dropping the first leaves a zero-padded
                // lowercase pair: 0x0A gives "10a" then "0a", and 0xFF gives "1ff" then "ff".
                hex.append(Integer.toString((b & 0xFF) + 256, 16).substring(1));
            }
            return hex.toString();
        }
        // A null array yields the empty string rather than an exception.
        return "";
    }

    /**
     * Returns a decoded frame, a single status char (255 swipe failure, 254, 253), a device status
     * frame, or the empty array.
     */
    static char[] decodeFrame(short[] recvData) {
        char[] decodedText;
        if (recvData == null) {
            decodedText = emptyChars;
        } else {
            // Set when any pass yields a frame whose code and length fit a format but whose
            // checksum fails; it carries across passes and picks 254 over 253 at the end.
            boolean tapAttempted = false;
            boolean isMotorola = Build.MANUFACTURER.equalsIgnoreCase("motorola");

            boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");

            int maxLength = FormatId.maxLength();

            // Decoding parameters are tried in a manufacturer-specific order
            int[] outlierCheckOrder = defaultOrder;
            if (isMotorola) {
                outlierCheckOrder = motorolaOrder;
            } else if (isSamsung) {
                outlierCheckOrder = samsungOrder;
            }
            try {
                for (int outlierCheck : outlierCheckOrder) {
                    // Each pass decodes the whole sample array again with one parameter value; an
                    // empty result moves on to the next value.
                    char[] result = FskDecoder.decodeSamples(recvData, recvData.length, outlierCheck, maxLength);
                    if (result.length > 0) {
                        for (FormatId fmtId : FormatId.values()) {
                            // A format matches when the first char equals its code and the frame
                            // is at least its length, so longer frames count: a 110-char frame
                            // starting with 22 still matches FORMAT_ID_22.
                            boolean formatMatch = fmtId.getLength() >= 0 ? (result[0] == fmtId.getCode()
                                    ? result.length >= fmtId.getLength() : false) : false;

                            if (formatMatch) {
                                // The last byte of a known frame holds its checksum
                                boolean crcMatch = (fmtId.getLength() >= 0) && (fmtId.getLength() <= result.length)
                                        && (FskDecoder.CrcTable.checksum(result,
                                                fmtId.getLength() - 1) == result[(fmtId.getLength() - 1)]);
                                // Example for FORMAT_ID_KSN (length 12): the checksum is computed
                                // with count 11 and compared with result[11]; chars after index 11
                                // play no part.
                                if (crcMatch) {
                                    return result;
                                }
                                tapAttempted = true;
                            }
                        }

                        // Frames starting with 251 or 252 are returned unchanged so that
                        // toDecodeResult can map them; these checks run only after no format
                        // matched with a good checksum.
                        if (isTapFailure(result)) {
                            return result;
                        }
                        if (isCardNotSupported(result)) {
                            return result;
                        }
                        // A frame starting with 255 that is at most five chars long is reduced to
                        // the single char 255; a longer one falls through to the next pass.
                        if ((isSwipeFailure(result)) && (result.length <= 5)) {
                            return singletonChars(255);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in any pass ends decoding at once with the empty array, and the
                // remaining passes are skipped.
                return emptyChars;
            }
            // 254 reports a checksum error, 253 a communication error
            if (tapAttempted) {
                decodedText = singletonChars(254);
            } else {
                decodedText = singletonChars(253);
            }
        }
        return decodedText;
    }

    private static char[] singletonChars(int code) {
        return new char[] {
            (char)code
        };
    }

    /**
     * True for codes 241 and 242; the frame length is not checked here.
     */
    static boolean isKsnFormat(char[] result) {
        return (result[0] == FormatId.FORMAT_ID_KSN.getCode())
                || (result[0] == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getCode());
    }

    static boolean isTapFailure(char[] result) {
        return result[0] == 251;
    }

    static boolean isCardNotSupported(char[] result) {
        return result[0] == 252;
    }

    private static boolean isSwipeFailure(char[] result) {
        return result[0] == 255;
    }

    /**
     * A null or empty frame, or an unrecognised first char, gives DECODE_UNKNOWN_ERROR. Only
     * result[0] is examined, so a real data frame also lands in the final branch.
     */
    static SwiperController.DecodeResult toDecodeResult(char[] result) {
        SwiperController.DecodeResult status = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        if ((result != null) && (result.length != 0)) {
            if (isTapFailure(result)) {
                status = SwiperController.DecodeResult.DECODE_TAP_FAIL;
            } else if (isCardNotSupported(result)) {
                status = SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED;
            } else if (isSwipeFailure(result)) {
                status = SwiperController.DecodeResult.DECODE_SWIPE_FAIL;
            } else if (result[0] == 254) {
                status = SwiperController.DecodeResult.DECODE_CRC_ERROR;
            } else if (result[0] == 253) {
                status = SwiperController.DecodeResult.DECODE_COMM_ERROR;
            } else {
                status = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
            }
        }
        return status;
    }

    /**
     * Drops the first char (the format code) and hex-encodes the rest. For example {7, 0x12, 0xAB}
     * gives "12ab"; null or empty gives "".
     */
    static String extractHexPayload(char[] result) {
        String data = "";

        int payloadLength = 0;
        if ((result != null) && (result.length != 0)) {
            payloadLength = result.length - 1;
            if (payloadLength + 1 <= result.length) {
                byte[] tempData = new byte[payloadLength];
                for (int i = 1; i < payloadLength + 1; i++) {
                    // The cast keeps only the low 8 bits of each char.
                    tempData[(i - 1)] = (byte)result[i];
                }
                data = toHex(tempData);
            }
        }
        return data;
    }

    /**
     * Only for code 242 frames of at least 14 chars: chars 11, 12 and 13 become decimal strings,
     * e.g. {..., 1, 0, 5} gives ["1","0","5"]; otherwise it returns an empty array.
     */
    static String[] getFirmwareVersionParts(char[] result) {
        String[] ver = new String[0];
        if (result[0] != FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getCode()) {
            return ver;
        }
        if ((11 + 3) > result.length) {
            return ver;
        }
        ver = new String[] {
            Integer.toString(result[11]),

            Integer.toString(result[12]),

            Integer.toString(result[13])
        };

        return ver;
    }

    /**
     * Renders a fixed byte range as uppercase hex, two chars per byte. It returns null for an
     * unknown code or for a frame shorter than startIndex + length.
     */
    static String getSerialNumber(char[] result) {
        int startIndex = 0;
        int length = 0;
        String serialNumber = null;
        if ((result[0] == FormatId.FORMAT_ID_10.getCode()) || (result[0] == FormatId.FORMAT_ID_21.getCode())) {
            startIndex = 35;
            length = 10;
        } else if ((result[0] == FormatId.FORMAT_ID_7.getCode()) || (result[0] == FormatId.FORMAT_ID_18.getCode()) || (result[0] == FormatId.FORMAT_ID_22.getCode())) {
            startIndex = 34;
            length = 10;
        } else if (result[0] == FormatId.FORMAT_ID_1.getCode()) {
            startIndex = 31;
            length = 8;
        } else if ((result[0] == FormatId.FORMAT_ID_KSN.getCode()) || (result[0] == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getCode()))

        {
            startIndex = 1;
            // KSN frames take bytes 1 to 10, giving 20 hex chars.
            length = 11 - 1;
        } else {
            return serialNumber;
        }
        if (startIndex + length > result.length) {
            return serialNumber;
        }
        serialNumber = "";
        for (int i = 0; i < length; i++) {
            char byte1 = (char)((result[(startIndex + i)] & 0xF0) >> 4);
            if (byte1 < 10) {
                serialNumber += (char)(byte1 + '0');
            } else {
                // '7' is 55, so nibbles 10 to 15 map to 'A' to 'F'; byte 0xA3 gives "A3".
                serialNumber += (char)(byte1 + '7');
            }
            char byte2 = (char)(result[(startIndex + i)] & 0xF);
            if (byte2 < 10) {
                serialNumber += (char)(byte2 + '0');
            } else {
                serialNumber += (char)(byte2 + '7');
            }
        }
        return serialNumber;
    }

    /**
     * Formats 18 and 21 give the empty string. Formats 1, 7, 10 and 22 copy 26 chars from the same
     * offsets getCardholderName uses, without trimming. Other codes, or a frame too short for the
     * window, give null.
     */
    static String getEncryptedData(char[] result) {
        String maskedTrackData = null;
        if ((result[0] != FormatId.FORMAT_ID_18.getCode()) && (result[0] != FormatId.FORMAT_ID_21.getCode())) {
            int start = 0;
            if (result[0] == FormatId.FORMAT_ID_10.getCode()) {
                start = 9;
            } else if ((result[0] == FormatId.FORMAT_ID_7.getCode()) || (result[0] == FormatId.FORMAT_ID_22.getCode())) {
                start = 8;
            } else {
                if (result[0] != FormatId.FORMAT_ID_1.getCode()) {
                    return null;
                }
                start = 5;
            }
            if (start + 26 > result.length) {
                return null;
            }
            maskedTrackData = "";
            for (int i = 0; i < 26; i++) {
                maskedTrackData += result[(start + i)];
            }
        } else {
            maskedTrackData = "";
        }
        return maskedTrackData;
    }

    /**
     * Copies 26 chars from a format-specific offset. It returns null for an unknown code or a
     * frame shorter than start + 26.
     */
    static String getCardholderName(char[] result) {
        int start = 0;
        String name = null;
        if ((result[0] == FormatId.FORMAT_ID_10.getCode()) || (result[0] == FormatId.FORMAT_ID_21.getCode())) {
            start = 9;
        } else if ((result[0] == FormatId.FORMAT_ID_7.getCode()) || (result[0] == FormatId.FORMAT_ID_18.getCode()) || (result[0] == FormatId.FORMAT_ID_22.getCode())) {
            start = 8;
        } else if (result[0] == FormatId.FORMAT_ID_1.getCode()) {
            start = 5;
        } else {
            return name;
        }
        if (start + 26 <= result.length) {
            name = "";
            for (int i = 0; i < 26; i++) {
                name += result[(start + i)];
            }
            // Only formats 1, 7 and 10 are cut at the first '^', e.g. "DOE/JOHN^..." becomes
            // "DOE/JOHN"; formats 18, 21 and 22 keep all 26 chars.
            if ((result[0] == FormatId.FORMAT_ID_1.getCode()) || (result[0] == FormatId.FORMAT_ID_7.getCode()) || (result[0] == FormatId.FORMAT_ID_10.getCode()))

            {
                int nameEndingIndex = name.indexOf("^");
                if (nameEndingIndex != -1) {
                    name = name.substring(0, nameEndingIndex);
                }
            }
        }
        return name;
    }

    /**
     * Builds leading digits from higherByteIndex, a run of 'X', then four trailing digits from
     * lowerByteIndex. It returns null for an unknown code and "" when the frame is too short.
     */
    static String getMaskedPan(char[] result) {
        int lowerByteIndex = 0;
        int higherByteIndex = 0;
        int numHexDigits = 0;
        if ((result[0] == FormatId.FORMAT_ID_10.getCode()) || (result[0] == FormatId.FORMAT_ID_21.getCode())) {
            lowerByteIndex = 5;
            higherByteIndex = 2;
            numHexDigits = 3;
        } else if ((result[0] == FormatId.FORMAT_ID_7.getCode()) || (result[0] == FormatId.FORMAT_ID_18.getCode()) || (result[0] == FormatId.FORMAT_ID_22.getCode()))

        {
            lowerByteIndex = 4;
            higherByteIndex = 2;
            numHexDigits = 2;
        } else {
            // Format 1 returns just the four nibbles of result[1] and result[2], with no length
            // check and no 'X' run.
            if (result[0] == FormatId.FORMAT_ID_1.getCode()) {
                String maskedPan = "";

                char byte1 = (char)((result[1] & 0xF0) >> 4);
                maskedPan += (char)(byte1 + '0');
                byte1 = (char)(result[1] & 0xF);
                maskedPan += (char)(byte1 + '0');

                byte1 = (char)((result[2] & 0xF0) >> 4);
                maskedPan += (char)(byte1 + '0');
                byte1 = (char)(result[2] & 0xF);
                maskedPan += (char)(byte1 + '0');

                return maskedPan;
            }
            return null;
        }
        if ((higherByteIndex + numHexDigits > result.length) || (lowerByteIndex + 2 > result.length)) {
            return "";
        }
        String maskedPan = "";

        // result[1] holds the PAN length; the digits between the leading and trailing bytes are masked
        int pinStartIndex = result[1] - numHexDigits * 2 - 4;
        // Worked case for format 10 with result[1] = 16: pinStartIndex = 16 - 6 - 4 = 6, giving 6
        // digits, 6 'X' and 4 digits (16 chars). If result[1] is small, the count is zero or
        // negative and no 'X' is added.
        for (int i = 0; i < numHexDigits; i++) {
            char byte1 = (char)((result[(higherByteIndex + i)] & 0xF0) >> 4);
            maskedPan += (char)(byte1 + '0');
            byte1 = (char)(result[(higherByteIndex + i)] & 0xF);
            maskedPan += (char)(byte1 + '0');
        }
        for (int i = 0; i < pinStartIndex; i++) {
            maskedPan += 'X';
        }
        for (int i = 0; i < 2; i++) {
            char byte1 = (char)((result[(lowerByteIndex + i)] & 0xF0) >> 4);
            maskedPan += (char)(byte1 + '0');
            byte1 = (char)(result[(lowerByteIndex + i)] & 0xF);
            maskedPan += (char)(byte1 + '0');
        }
        return maskedPan;
    }

    /**
     * Reads two bytes at a format-specific offset as four nibble digits, e.g. bytes 0x25, 0x12
     * give "2512". Unlike the other getters, it does not check the frame length.
     */
    static String getExpiryDate(char[] result) {
        int start = 0;
        if ((result[0] == FormatId.FORMAT_ID_10.getCode()) || (result[0] == FormatId.FORMAT_ID_21.getCode())) {
            start = 7;
        } else if ((result[0] == FormatId.FORMAT_ID_7.getCode()) || (result[0] == FormatId.FORMAT_ID_18.getCode()) || (result[0] == FormatId.FORMAT_ID_22.getCode()))

        {
            start = 6;
        } else if (result[0] == FormatId.FORMAT_ID_1.getCode()) {
            start = 1 + 1 + 1;
        } else {
            return null;
        }
        String expDate = "";

        char byte1 = (char)((result[start] & 0xF0) >> 4);
        expDate += (char)(byte1 + '0');
        byte1 = (char)(result[start] & 0xF);
        expDate += (char)(byte1 + '0');

        byte1 = (char)((result[(start + 1)] & 0xF0) >> 4);
        expDate += (char)(byte1 + '0');
        byte1 = (char)(result[(start + 1)] & 0xF);
        expDate += (char)(byte1 + '0');

        return expDate;
    }

    /**
     * Copies a format-specific byte block. Format 1 output goes through Base64Coder and all other
     * formats are hex-encoded; an unknown code or a too-short frame gives null.
     */
    static String getEncryptedBlock(char[] result) {
        int length = 0;
        int start = 0;
        String encData = null;
        if (result[0] == FormatId.FORMAT_ID_22.getCode()) {
            length = 64;
            start = 44;
        } else if (result[0] == FormatId.FORMAT_ID_21.getCode()) {
            length = 24;
            start = 45;
        } else if (result[0] == FormatId.FORMAT_ID_18.getCode()) {
            length = 24;
            start = 44;
        } else if (result[0] == FormatId.FORMAT_ID_10.getCode()) {
            length = 40;
            start = 45;
        } else if (result[0] == FormatId.FORMAT_ID_7.getCode()) {
            length = 40;
            start = 44;
        } else if (result[0] == FormatId.FORMAT_ID_1.getCode()) {
            // The start is 39, and with length 64 the block ends at index 102, inside
            // FORMAT_ID_1's minimum length of 104.
            start = 15 + 16 + (7 + 1);
            length = 64;
        } else {
            return null;
        }
        if (start + length > result.length) {
            return null;
        }
        byte[] tempData = new byte[length];
        for (int i = start; i < start + length; i++) {
            tempData[(i - start)] = (byte)result[i];
        }
        if (result[0] == FormatId.FORMAT_ID_1.getCode()) {
            encData = new String(Base64Coder.encode(tempData));
        } else {
            encData = toHex(tempData);
        }
        return encData;
    }

    /**
     * Zero-pads the format code to at least two digits: 7 gives "07" and 241 gives "241".
     */
    static String getFormatIdString(char[] result) {
        return String.format("%02d", (int) result[0]);
    }
}
