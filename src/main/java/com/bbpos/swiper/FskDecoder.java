/*
 * Turns a buffer of 16-bit audio samples into bytes, and also provides a byte-wise table-driven
 * checksum that decodeSamples itself does not call. decodeSamples keeps at most the last 70559
 * samples and runs two recursive filters to find where the signal rises above a measured noise
 * floor. From that start index, count, one of four methods writes transition marks (1 or 2) into
 * data_stream. Later passes find a start position, sort the gaps between marks into short or long
 * symbols in bit_stream, read one bit per matching symbol and pack the bits MSB first. The static
 * outputLength and outputCapacity are set at the start of every call and read later in the same
 * call.
 */
package com.bbpos.swiper;

final class FskDecoder {
    /**
     * Bit budget for one call: the bit collector stops once outputLength * 8 bits are read.
     */
    private static int outputLength;
    /**
     * Sizes bit_values (outputCapacity * 8 entries) and the zeroing of out_bytes; always equal to
     * outputLength.
     */
    private static int outputCapacity;
    /**
     * Absolute floor the first filter's power must also exceed before a sample counts as signal,
     * on top of the 40x noise test.
     */
    private static int energyThresholdHigh = 3125000;
    /**
     * Absolute floor for the second filter's power, used only by method 2.
     */
    private static int energyThresholdLow = 50000;

    // Demodulates the samples with one of four methods, then decodes the
    // marked transitions into bytes.
    static char[] decodeSamples(short[] snd_data, int snd_data_size, int method, int lengthOfDataToBeRead) {
        // Counts 1-marks from count onward while searching for the start position.
        int consecutiveOneBits = 0;
        // Value of bit_stream at the anchor symbol. Only bit_stream entries equal to it yield data
        // bits.
        int start_bit_val = 0;
        // data_stream value that decodes as bit 0. It stays 2 if no anchor symbol is found.
        int pulseSign = 2;
        // Holds the first 1-mark index during the start search, then serves as a scan index for
        // the next transition.
        int end_marker_candidate = 0;

        // Both static fields equal lengthOfDataToBeRead, so out_bytes, bit_values and the stop
        // test all agree on the same size.
        outputLength = lengthOfDataToBeRead;
        outputCapacity = lengthOfDataToBeRead;

        // Working buffer of full bytes. Only its first byte_count entries are returned.
        char[] out_bytes = new char[lengthOfDataToBeRead];
        short[] sData;
        // Only the last 70559 samples are kept.
        if (snd_data_size > 70559) {
            // Example: 80000 samples give shift 9441, so input indices 9441..79999 become
            // sData[0..70558].
            int shift = snd_data_size - 70559;
            sData = new short[70559];
            for (int ii = 0; ii < 70559; ii++) {
                sData[ii] = snd_data[ii+shift];
            }
            snd_data_size = 70559;
        }
        else {
            // The input is copied because later steps overwrite samples (zeroing, hard-limiting,
            // square wave), and snd_data must stay unchanged.
            sData = new short[snd_data_size];
            for (int ii = 0; ii < snd_data_size; ii++) {
                sData[ii] = snd_data[ii];
            }
        }

        // data_stream holds the raw transition marks: 0 for none, 1 or 2 for a transition whose
        // meaning depends on the method.
        byte[] data_stream = new byte[snd_data_size];
        // bit_stream holds the classified symbol marks (1 or 2) written by the gap-classification
        // pass.
        byte[] bit_stream = new byte[snd_data_size];
        // One entry per decoded bit, 8 per output byte.
        byte[] bit_values = new byte[outputCapacity << 3];
        for (int i = 0; i < outputCapacity; i++)
            out_bytes[i] = 0;

        int bit_count = 0;
        int count;
        double energyHigh, energyLow;
        // Used only by method 3, for absolute sample-to-sample differences.
        int[] diff = new int[snd_data_size];
        double dataCst1[] = new double[snd_data_size];
        double powerOfBitFskCarrier1[] = new double[snd_data_size];
        double dataCst2[] = new double[snd_data_size];
        double powerOfBitFskCarrier2[] = new double[snd_data_size];
        // count is the earliest index searched. For inputs over 61840 samples it is raised so that
        // at most 61740 samples follow it. Example: 70559 samples give count 8819.
        count = 100;
        if (snd_data_size > 61840)
            count = snd_data_size - 61740;

        int ii;
        // These stay 0 if the input ends before count + 1140, and then only the absolute
        // thresholds gate detection.
        energyHigh = 0.0;
        energyLow = 0.0;

        // Find the position where noise ends and signal starts.
        for (ii = count+4; ii < snd_data_size; ii++) {
            // Recursive filter: feed-forward taps on samples ii, ii-2 and ii-4, plus feedback from
            // its own last four outputs. The arrays start zeroed, so feedback before count+4 reads
            // 0.
            dataCst1[ii] = 5.02414229943037e-05*sData[ii-0]
                    +-0.000100482845988607*sData[ii-2]
                    +5.02414229943037e-05*sData[ii-4]
                    -(-3.81946184925032*dataCst1[ii-1]
                    	    +5.62701536633424*dataCst1[ii-2]
                    	    -3.78117465030320*dataCst1[ii-3]
                    	    +0.980052508206337*dataCst1[ii-4]);
            // Second recursive filter with the same feed-forward shape but different feedback
            // coefficients. Its squared output is the power tested for the second carrier.
            dataCst2[ii] = 5.0241422994309e-05*sData[ii-0]
                    +-0.000100482845988619*sData[ii-2]
                    +5.0241422994309e-05*sData[ii-4]
                    -(-3.3509333067090350*dataCst2[ii-1]
                            +4.78711056936146*dataCst2[ii-2]
                            -3.317342749914319*dataCst2[ii-3]
                            +0.980052508206339*dataCst2[ii-4]);

            powerOfBitFskCarrier1[ii] = dataCst1[ii]*dataCst1[ii];
            powerOfBitFskCarrier2[ii] = dataCst2[ii]*dataCst2[ii];

            // At ii = count + 1140 the noise floor is taken as the mean power over the 440 samples
            // from count + 700 to count + 1139. Example: with count 100, samples 800..1239 are
            // averaged.
            if (ii == count+700+440) {
                for (int jj = count+700; jj < ii; jj++) {
                    energyHigh += powerOfBitFskCarrier1[jj];
                    energyLow += powerOfBitFskCarrier2[jj];
                }
                energyHigh /= 440.0;
                energyLow /= 440.0;
            }

            // Detection starts only after the noise floor exists. A sample is signal when its
            // power is above 40 times that floor and above the absolute threshold.
            if (ii > count+700+440) {
                if (method == 2) {
                    // Method 2 accepts a hit on either filter. Every other method tests only the
                    // first filter.
                    if ((powerOfBitFskCarrier1[ii] > (energyHigh * 40) && (powerOfBitFskCarrier1[ii] > energyThresholdHigh)) || (powerOfBitFskCarrier2[ii] > (energyLow * 40) && (powerOfBitFskCarrier2[ii] > energyThresholdLow))) {
                        // Decoding starts 704 samples after the first hit, or at the end of the
                        // data when the hit is closer to it. The five samples before count are
                        // zeroed because the edge and peak tests read them as previous samples.
                        // With no hit, count keeps its initial value.
                        count = Math.min(ii + 704, snd_data_size);
                        // count is at least count+1145 here, so count-5 never goes below the
                        // original search start.
                        for (int jj = count-5; jj< count; jj++)
                            sData[jj] = 0;

                        break;
                    }
                }
                else {
                    // The first sample that passes the test ends the search, so later bursts never
                    // move the start.
                    if (powerOfBitFskCarrier1[ii] > (energyHigh * 40) && (powerOfBitFskCarrier1[ii] > energyThresholdHigh)) {
                        count = Math.min(ii + 704, snd_data_size);
                        for (int jj = count-5; jj < count; jj++)
                            sData[jj] = 0; //clear noise

                        break;
                    }
                }
            }
        }

        // Method 1: hard-limit the signal and mark its edges
        if (method == 1) {
            // Every sample from count on is forced to full scale by sign, turning the waveform
            // into a two-level square wave.
            for (ii = count; ii < snd_data_size; ii++) {
                if (sData[ii]>=0) {
                    sData[ii] = 32767;
                }
                else {
                    sData[ii] = -32768;
                }
            }

            // Width 3 reads ii-1..ii+1, so the loop stops one sample early. Each call edits sData
            // in place, so the next index sees the corrected value.
            for (ii = count+1; ii < snd_data_size-1; ii++) {
                suppressSpike(sData, ii, 3);
            }

            // Width 4 reads ii-1..ii+2, so the loop stops two samples early. It removes two-sample
            // pulses left after the single-sample pass.
            for (ii = count+1; ii < snd_data_size-2; ii++) {
                suppressSpike(sData, ii, 4);
            }

            // Mark rising and falling edges
            for (ii = count; ii < snd_data_size; ii++) {
                // A rising edge is marked 1 and a falling edge 2. At ii = count the compare reads
                // sData[count-1], which detection zeroed if a hit was found.
                if (sData[ii] > sData[ii - 1]) {
                    data_stream[ii] = 1;
                    // Together with the loop increment this skips five samples, so edges closer
                    // than that produce one mark only.
                    ii += 4;
                }
                else if (sData[ii - 1] > sData[ii]) {
                    data_stream[ii] = 2;
                    ii += 4;
                }
            }
        }
        // Method 2: peak search on the raw samples
        else if (method == 2) {
            // Marks here alternate 1, 2, 1, ... by peak order, not by edge direction. The first
            // mark is 1.
            int previousSignBit = 0;
            // Two search windows per step: offsets 5..15 for the short one and 5..26 for the long
            // one.
            PeakFinder pf_method2_32 = new PeakFinder();
            PeakFinder pf_method2_43 = new PeakFinder();

            // The loop stops 110 samples before the end because findPeak reads up to index + 29.
            for (ii = count; ii < snd_data_size-110; ii++) {
                pf_method2_32.findPeak(sData, ii, 16);
                pf_method2_43.findPeak(sData, ii, 27);
                int optimalOffset_32 = pf_method2_32.offset;
                int optimalOffset_43 = pf_method2_43.offset;
                int optimalPeakValue_32 = pf_method2_32.peakValue;
                int optimalPeakValue_43 = pf_method2_43.peakValue;

                // Offset 0 means the long window found no peak of at least 5000, which ends the
                // peak search.
                if (optimalOffset_43 == 0)
                    break;

                else if (optimalOffset_32 == optimalOffset_43) {
                    // After ii += offset the loop's ii++ moves the next search one sample past the
                    // chosen peak.
                    ii += optimalOffset_32;
                    if (previousSignBit == 1) {
                        data_stream[ii] = 2;
                        previousSignBit = 2;
                    }
                    else {
                        data_stream[ii] = 1;
                        previousSignBit = 1;
                    }
                }
                else if (optimalOffset_32 > 0) {
                    // The short-window peak is dropped for the long one when it is below 20000 and
                    // is weak against either the long peak or the previous sample, each scaled by
                    // 0.2 and clamped to 5000..20000. Example: short 9000 and long 60000 give a
                    // bar of 12000, so the long peak is taken.
                    if ((optimalPeakValue_32 < 20000) && ((optimalPeakValue_32 < clampScaled(optimalPeakValue_43, 0.2)) || (optimalPeakValue_32 < clampScaled(sData[ii-1], 0.2)))) {
                        ii += optimalOffset_43;
                        if (previousSignBit == 1) {
                            data_stream[ii] = 2;
                            previousSignBit = 2;
                        }
                        else {
                            data_stream[ii] = 1;
                            previousSignBit = 1;
                        }
                    }
                    else {
                        ii += optimalOffset_32;
                        if (previousSignBit == 1) {
                            data_stream[ii] = 2;
                            previousSignBit = 2;
                        }
                        else {
                            data_stream[ii] = 1;
                            previousSignBit = 1;
                        }
                    }
                }
                else {
                    // Reached when the short window found nothing. The long window is then
                    // non-zero, because offset 0 already broke the loop.
                    if (optimalOffset_43 > 0) {
                        ii += optimalOffset_43;
                        if (previousSignBit == 1) {
                            data_stream[ii] = 2;
                            previousSignBit = 2;
                        }
                        else {
                            data_stream[ii] = 1;
                            previousSignBit=1;
                        }
                    }
                }
            }

        }
        // Method 3: peak search on the sample differences
        else if (method == 3) {
            // diff[0] stays 0. The whole buffer is differenced, including samples before count.
            for (ii = 1; ii < snd_data_size; ii++) {
                diff[ii] = Math.abs(sData[ii]-sData[ii-1]);
            }

            int previousSignBit = 0;
            PeakFinder pf_method3_32 = new PeakFinder();
            PeakFinder pf_method3_43 = new PeakFinder();


            // Same peak selection as method 2, but on diff, with a 0.3 scale for the long-peak
            // test and 0.5 for the previous-sample test.
            for (ii = count; ii < snd_data_size-110; ii++) {
                pf_method3_32.findPeak(diff, ii, 16);
                pf_method3_43.findPeak(diff, ii, 27);
                int optimalOffset_32 = pf_method3_32.offset;
                int optimalOffset_43 = pf_method3_43.offset;
                int optimalPeakValue_32 = pf_method3_32.peakValue;
                int optimalPeakValue_43 = pf_method3_43.peakValue;

                if (optimalOffset_43 == 0)
                    break;

                else if (optimalOffset_32 == optimalOffset_43) {
                    ii += optimalOffset_32;
                    if (previousSignBit == 1) {
                        data_stream[ii] = 2;
                        previousSignBit = 2;
                    }
                    else {
                        data_stream[ii] = 1;
                        previousSignBit = 1;
                    }
                }
                else if (optimalOffset_32 > 0) {
                    // Example: short peak 8000 and long peak 30000 give a bar of 9000, so the long
                    // peak is used.
                    if ((optimalPeakValue_32 < 20000) && ((optimalPeakValue_32 < clampScaled(optimalPeakValue_43, 0.3)) || (optimalPeakValue_32 < clampScaled(diff[ii-1], 0.5)))) {
                        ii += optimalOffset_43;
                        if (previousSignBit == 1) {
                            data_stream[ii] = 2;
                            previousSignBit = 2;
                        }
                        else {
                            data_stream[ii] = 1;
                            previousSignBit = 1;
                        }
                    }
                    else {
                        ii += optimalOffset_32;
                        if (previousSignBit == 1) {
                            data_stream[ii] = 2;
                            previousSignBit = 2;
                        }
                        else {
                            data_stream[ii] = 1;
                            previousSignBit = 1;
                        }
                    }
                }
                else {
                    if (optimalOffset_43 > 0) {
                        ii += optimalOffset_43;
                        if (previousSignBit == 1) {
                            data_stream[ii] = 2;
                            previousSignBit = 2;
                        }
                        else {
                            data_stream[ii] = 1;
                            previousSignBit = 1;
                        }
                    }
                }
            }
        }
        else if (method == 4) {
            // Method 4 low-pass filters the whole buffer, marks steep slope extremes and rebuilds
            // a clean square wave before marking edges as in method 1.
            double lowPass[] = new double[snd_data_size];
            double slope[] = new double[snd_data_size];
            double slopeMagnitude[] = new double[snd_data_size];
            double peakSlope[] = new double[snd_data_size];
            double peakMarks[] = new double[snd_data_size];
            double output[] = new double[snd_data_size];
            double squareWave[] = new double[snd_data_size];
            
            // Samples before count are cleared so noise there neither drives the filter nor makes
            // slope peaks.
            for (ii=0; ii<count; ii++) {
                sData[ii] = 0;
            }

            // Recursive filter with nine feed-forward taps and eight feedback terms. Output below
            // index 8 stays 0.
            for (ii=8; ii<snd_data_size; ii++) {
                lowPass[ii] = (5.61535722140000e-05*sData[ii-0]
                        +0.000449228577710000*sData[ii-1]
                        +0.00157230002198400*sData[ii-2]
                        +0.00314460004396700*sData[ii-3]
                        +0.00393075005495900*sData[ii-4]
                        +0.00314460004396700*sData[ii-5]
                        +0.00157230002198400*sData[ii-6]
                        +0.000449228577710000*sData[ii-7]
                        +5.61535722140000e-05*sData[ii-8])
                        -((-4.355808286466951*lowPass[ii-1]
                        +8.818291617321238*lowPass[ii-2]
                        -10.652441899879769*lowPass[ii-3]
                        +8.326165573036315*lowPass[ii-4]
                        -4.286901445233071*lowPass[ii-5]
                        +1.414001912920507*lowPass[ii-6]
                        -0.272318832763285*lowPass[ii-7]
                        +0.0233866755517220*lowPass[ii-8]));

            }

            // The slope is a two-sample difference. The last two entries stay 0.
            for (ii=0; ii<snd_data_size-2; ii++) {
                slope[ii] = lowPass[ii+2]-lowPass[ii];
            }

            for (ii=0; ii<snd_data_size; ii++) {
                slopeMagnitude[ii] = Math.abs(slope[ii]);
            }

            // Mark local maxima of the slope magnitude, at least five samples apart.
            int holdOff = 5;
            // The first peak cannot come before index 11, since holdOff is 5 at ii = 6 and drops
            // by one per sample. A peak sets holdOff to 5 and then drops it to 4 at once, so the
            // next one is at least five samples later.
            for (ii=6; ii<snd_data_size-5-1; ii++) {
                // A peak must be no smaller than the samples two and three places away on each
                // side.
                if (holdOff == 0 && slopeMagnitude[ii]-slopeMagnitude[ii-2] >= 0 && slopeMagnitude[ii]-slopeMagnitude[ii-3] >= 0
                        && slopeMagnitude[ii]-slopeMagnitude[ii+2] >= 0 && slopeMagnitude[ii]-slopeMagnitude[ii+3] >= 0) {
                    peakMarks[ii] = 1.0;
                    holdOff = 5;
                }
                if (holdOff > 0)
                    holdOff--;
            }

            // The signed slope is kept only at marked peaks, so its sign tells a rising steep
            // point from a falling one.
            for (ii=0; ii<snd_data_size; ii++) {
                peakSlope[ii] = peakMarks[ii]*slope[ii];
            }

            int prevValue = 0;
            int prevValueIndex = 0;

            // Of consecutive peaks with the same sign, only the last stays non-zero, so the signs
            // in output alternate.
            for (ii=0; ii<snd_data_size; ii++) {
                if (peakSlope[ii] > 0) {
                    output[ii] = peakSlope[ii];

                    if (prevValue > 0)
                        output[prevValueIndex] = 0;

                    // The cast to int truncates, and only the sign of prevValue is tested
                    // afterwards.
                    prevValue = (int) output[ii];
                    prevValueIndex = ii;
                }
                else if(peakSlope[ii]<0)
                {
                     output[ii] = peakSlope[ii];

                     if (prevValue < 0)
                         output[prevValueIndex] = 0;

                     prevValue = (int) output[ii];
                     prevValueIndex = ii;
                }
            }

            int level = 0;

            // level holds the sign of the last non-zero output, which gives a square wave. It is 0
            // before the first peak.
            for (ii=0; ii<snd_data_size; ii++) {
                if (output[ii] > 0) {
                    level = 32700;
                }
                else if (output[ii] < 0) {
                    level = -32700;
                }
                
                squareWave[ii] = level;
            }
            
            for (ii=0; ii<snd_data_size; ii++) {
                sData[ii] = (short)squareWave[ii];
            }

            // Same edge marking as method 1, applied to the rebuilt square wave.
            for (ii = count; ii < snd_data_size; ii++) {
                if (sData[ii] > sData[ii - 1]) {
                    data_stream[ii] = 1;
                    ii += 4;
                }
                else if (sData[ii - 1] > sData[ii]) {
                    data_stream[ii] = 2;
                    ii += 4;
                }
            }

         }

        //find the start marker bit
        for (ii = count; ii < snd_data_size; ii++) {
            // With a method outside 1-4, data_stream stays all zero and this loop finds no 1-mark.
            if (data_stream[ii] == 1) {
                consecutiveOneBits++;
            }

            // The first 1-mark index is kept as a fallback start.
            if (consecutiveOneBits == 1 && end_marker_candidate == 0) {
                end_marker_candidate = ii;
            }
            else if (consecutiveOneBits == 11) {
                break;
            }
        }
        // With fewer than eleven 1-marks the start falls back to the first one, or to 0 if none
        // was found.
        if (ii >= snd_data_size)
            ii = end_marker_candidate;
        // The start position is always marked as symbol 1 in bit_stream.
        count = ii;
        bit_stream[count] = 1;

        int clock_raw_dist_under;
        // marker_mode 1 writes 2 then 1 for each symbol pair; mode 2 swaps the pair. Mode flips
        // only in the 27.5..38.5 case when the gap ahead is longer.
        int marker_mode = 1;
        // Index of the last transition already classified. The gap back to it is
        // clock_raw_dist_under.
        int prev_maker = count;

        // Search raw transitions and classify them as one bit or two bits.
        for (ii = count+1; ii < snd_data_size-88; ii++) {
            // The loop stops 88 samples early because the lookahead reads up to ii + 87.
            if (data_stream[ii] != 0) {
                clock_raw_dist_under = ii - prev_maker;
                // Finds the next transition at least 5 samples ahead. If none is found within 87
                // samples, the result is ii+88, an upper gap of 88.
                for (end_marker_candidate = ii+5; (end_marker_candidate < (ii+88) && data_stream[end_marker_candidate] == 0); end_marker_candidate++) {
                }

                int clock_raw_dist_upper = end_marker_candidate - ii;

                // An upper gap of 33 or more ends classification. The current gap is still marked,
                // as a short pair ending at ii + under if under < 16.5, or as a midpoint and ii
                // otherwise.
                if (clock_raw_dist_upper >= 33) {
                    if (clock_raw_dist_under < 16.5) {
                        if (marker_mode == 1) {
                            bit_stream[ii] = 2;
                            bit_stream[ii + clock_raw_dist_under] = 1;
                        }
                        else if (marker_mode == 2) {
                            bit_stream[ii] = 1;
                            bit_stream[ii + clock_raw_dist_under] = 2;
                        }
                    }
                    else {
                        // Example: prev_maker 1000 and ii 1020 mark 1010 and 1020.
                        if (marker_mode == 1) {
                            bit_stream[prev_maker + clock_raw_dist_under/2] = 2;
                            bit_stream[ii] = 1;
                        }
                        else if (marker_mode == 2) {
                            bit_stream[prev_maker + clock_raw_dist_under/2] = 1;
                            bit_stream[ii] = 2;
                        }
                    }
                    break;
                }
                else if (clock_raw_dist_under + clock_raw_dist_upper < 27.5) {
                    // Two short gaps (sum under 27.5) make one symbol. Example: prev 1000, ii
                    // 1012, next 1024 gives bit_stream[1012] and bit_stream[1024], and prev_maker
                    // becomes 1024.
                    if (marker_mode == 1) {
                        bit_stream[ii] = 2;
                        bit_stream[end_marker_candidate] = 1;
                    }
                    else if (marker_mode == 2) {
                        bit_stream[ii] = 1;
                        bit_stream[end_marker_candidate] = 2;
                    }
                    prev_maker = end_marker_candidate; 
                    ii = end_marker_candidate;
                    continue;
                }

                else if (clock_raw_dist_under + clock_raw_dist_upper >= 27.5 && clock_raw_dist_under + clock_raw_dist_upper < 38.5) {
                    // A sum from 27.5 to 38.5 mixes one long gap and one short gap. If the gap
                    // behind is the long one, it is split at its midpoint. Example: under 20 and
                    // upper 14 mark prev+10 and ii.
                    if (clock_raw_dist_under >= clock_raw_dist_upper) {
                        if (marker_mode == 1) {
                            bit_stream[prev_maker + clock_raw_dist_under/2] = 2;
                            bit_stream[ii] = 1;
                        }
                        else if (marker_mode == 2) {
                            bit_stream[prev_maker + clock_raw_dist_under/2] = 1;
                            bit_stream[ii] = 2;
                        }
                        prev_maker = ii;
                    }
                    else {
                        // If the gap ahead is longer, only ii is marked and the mode flips, so the
                        // following pair keeps alternating values.
                        if (marker_mode == 1) {
                            bit_stream[ii] = 2;
                            marker_mode = 2;
                        }
                        else if (marker_mode == 2) {
                            bit_stream[ii] = 1;
                            marker_mode = 1;
                        }
                        prev_maker = ii;
                    }
                    // Setting ii to one before the next transition makes the loop's ii++ land on
                    // it.
                    ii = end_marker_candidate-1;
                    continue;
                }
                else if (clock_raw_dist_under + clock_raw_dist_upper >= 38.5 && clock_raw_dist_under + clock_raw_dist_upper < 55) {
                    // A sum from 38.5 up to 55 treats the gap behind as long and marks its
                    // midpoint and ii.
                    if (marker_mode == 1) {
                        bit_stream[prev_maker + clock_raw_dist_under/2] = 2;
                        bit_stream[ii] = 1;
                    }
                    else if (marker_mode == 2) {
                        bit_stream[prev_maker + clock_raw_dist_under/2] = 1;
                        bit_stream[ii] = 2;
                    }
                    prev_maker = ii;
                    ii = end_marker_candidate-1;
                    continue;
                }
                else if (clock_raw_dist_under + clock_raw_dist_upper >= 55) {
                    // A sum of 55 or more ends classification after marking the current gap when
                    // it is short enough. An under gap of 27.5 or more marks nothing.
                    if (clock_raw_dist_under < 16.5) {
                        if (marker_mode == 1) {
                            bit_stream[ii] = 2;
                            bit_stream[ii + clock_raw_dist_under] = 1;
                        }
                        else if (marker_mode == 2) {
                            bit_stream[ii] = 1;
                            bit_stream[ii + clock_raw_dist_under] = 2;
                        }
                    }
                    else if (clock_raw_dist_under < 27.5) {
                        if (marker_mode == 1) {
                            bit_stream[prev_maker + clock_raw_dist_under/2] = 2;
                            bit_stream[ii] = 1;
                        }
                        else if (marker_mode == 2) {
                            bit_stream[prev_maker + clock_raw_dist_under/2] = 1;
                            bit_stream[ii] = 2;
                        }
                    }
                    break;
                }
                else {
                    break;
                }
            }
        }

        // Find the first transition that closes a full symbol; it gives the
        // marker value and pulse sign of the data bits.
        clock_raw_dist_under = 0;
        // Looks again from the start for the first transition whose gap back to count plus gap
        // ahead reaches 27.5. The transition after it becomes the anchor.
        ii = count+1;
        for (; ii < snd_data_size-88; ii++) {
            if (data_stream[ii] != 0) {
                int dist_under = ii - count;
                int next_transition = ii + 5;
                for (; (next_transition < (ii+88) && data_stream[next_transition] == 0); next_transition++) {
                }

                int dist_upper = next_transition - ii;
                if (dist_under + dist_upper >= 27.5) {
                    // clock_raw_dist_under is reused to hold the anchor index. If no anchor is
                    // found it stays 0, start_bit_val stays 0 and pulseSign stays 2.
                    clock_raw_dist_under = next_transition;
                    start_bit_val = bit_stream[clock_raw_dist_under];
                    // A falling mark (2) at the anchor makes later marks of 1 decode as 0.
                    // Otherwise marks of 2 decode as 0.
                    if(data_stream[clock_raw_dist_under] == 2) {
                        pulseSign = 1;
                    }
                    else {
                        pulseSign = 2;
                    }
                    break;
                }
                else {
                    // Short pairs are skipped as a unit: count moves to this transition and the
                    // scan resumes at the next one.
                    count = ii;
                    ii = next_transition - 1;
                }
            }
        }

        // Collect the data bits
        bit_count = 0;
        // Collection starts just after the anchor. Example: lengthOfDataToBeRead 3 stops after 24
        // bits.
        int sample_index = clock_raw_dist_under+1;
        int stopHeaderSearch = 0;
        for (; sample_index < snd_data_size && stopHeaderSearch != 1; sample_index++) {
            // Only samples whose bit_stream value matches the anchor's take part. Each one yields
            // bit 0 if its data_stream equals pulseSign, else bit 1.
            if (bit_stream[sample_index] == start_bit_val) {
                int start_bit_data = data_stream[sample_index];
                if (start_bit_data == pulseSign) {
                    // This guard keeps bit_values in range. It always holds here because the stop
                    // test fires at the same limit.
                    if (bit_count < (out_bytes.length << 3)) {
                        bit_values[bit_count] = 0;
                        bit_count++;
                        if (bit_count == (outputLength << 3))
                            stopHeaderSearch = 1;
                    }
                }
                else {
                    if (bit_count < (out_bytes.length << 3)) {
                        bit_values[bit_count] = 1;
                        bit_count++;
                        if (bit_count == (outputLength << 3))
                            stopHeaderSearch = 1;
                    }
                }

                // With the loop increment this skips five samples after each bit, so one symbol is
                // never read twice.
                sample_index += 4;
            }
        }

        // Bits are packed MSB first. byte_count counts bytes that received at least one bit, so 11
        // bits give 2 bytes, the second with 3 bits at the top (1,0,1 gives 0xA0).
        int byte_count = 0;
        int bit_mask = 128;
        int outputCount = 0;
        for (int k = 0; k < bit_count; k++) {
           if (bit_mask == 128)
               byte_count++;

           // Bits are ORed into place, which relies on out_bytes starting at zero.
           if (bit_values[k] > 0)
               out_bytes[outputCount] |= bit_mask;

           bit_mask = bit_mask>>1;
           if (bit_mask == 0) {
               bit_mask = 128;
               outputCount++;
           }
       }

       // Only the bytes that got bits are returned. If no bits were read, the result is empty.
       char mag_out_bytes[] = new char[byte_count];
       System.arraycopy(out_bytes, 0, mag_out_bytes, 0, byte_count);
       return mag_out_bytes;
    }

    // Clamps value * scale to the range [5000, 20000].
    private static int clampScaled(int value, double scale) {
        // Example: 30000 * 0.2 gives 6000; 10000 * 0.2 gives 2000, raised to 5000; 200000 * 0.2
        // gives 40000, capped at 20000.
        int scaled = (int) (value * scale);
        if (scaled < 20000)
            return scaled >= 5000 ? scaled : 5000;
        else
            return 20000;
    }

    /**
     * Flips a full-scale glitch of one sample (width 3) or two samples (width 4) to match its
     * neighbours. It only acts when all tested samples are at full scale, as method 1's
     * hard-limiting makes them. Width 3 reads index-1..index+1 and width 4 reads index-1..index+2.
     * Other widths do nothing.
     */
    private static void suppressSpike(short[] samples, int index, int width) {
        if (width < 3) {
            return;
        }
        if (width == 3) {
            // Example: -32768, 32767, -32768 becomes three -32768 samples.
            if (samples[index - 1] <= -32768 && samples[index] >= 32767 && samples[index + 1] <= -32768) {
                samples[index] = -32768;
                return;
            }
            if (samples[index - 1] >= 32767 && samples[index] <= -32768 && samples[index + 1] >= 32767) {
                samples[index] = 32767;
                return;
            }
            return;
        }
        if (width == 4) {
            // Example: -32768, 32767, 32767, -32768 sets the middle two to -32768.
            if (samples[index - 1] <= -32768 && samples[index] >= 32767 && samples[index + 1] >= 32767 && samples[index + 2] <= -32768) {
                samples[index] = -32768;
                samples[index + 1] = -32768;
                return;
            }
            if (samples[index - 1] >= 32767 && samples[index] <= -32768 && samples[index + 1] <= -32768 && samples[index + 2] >= 32767) {
                samples[index] = 32767;
                samples[index + 1] = 32767;
            }
        }
    }

    /**
     * Holds the result of the last findPeak call, so each search window needs its own instance.
     */
    static final class PeakFinder {
        /**
         * Distance of the chosen peak from the search start. It is 0 when no peak qualified,
         * because candidates start at offset 5.
         */
        int offset = 0;
        /**
         * Value of the chosen peak, or 5000 when none qualified.
         */
        int peakValue = 0;

        public PeakFinder() {

        }

        /**
         * Scans index+5 to index+maxSearchLength-1 for a local maximum: no smaller than the three
         * samples before it and strictly above the three after it. It reads from index+2 to
         * index+maxSearchLength+2.
         */
        public final void findPeak(int[] input, int index, int maxSearchLength) {
            int maxDuetoPositivePeak = 5000;
            int offsetDuetoPositivePeak = index;
            for (int ii1 = index+5; ii1 < index+maxSearchLength; ii1++) {
                // The bar starts at 5000 and rises to each accepted value, so the result is the
                // highest qualifying peak. On a tie the later sample wins.
                if (
                        (input[ii1] >= maxDuetoPositivePeak) &&
                        (input[ii1] >= input[ii1 - 1]) && (input[ii1] >= input[ii1 - 2]) && (input[ii1] >= input[ii1 - 3]) &&
                        (input[ii1] > input[ii1 + 1])  && (input[ii1] > input[ii1 + 2]) && (input[ii1] > input[ii1 + 3])
                   ) {
                    maxDuetoPositivePeak = input[ii1];
                    offsetDuetoPositivePeak = ii1;
                }
            }

            offset = offsetDuetoPositivePeak-index;
            peakValue = maxDuetoPositivePeak;
        }

        /**
         * Same search as the int[] overload, applied to raw short samples.
         */
        public final void findPeak(short[] input, int index, int maxSearchLength) {
            int maxDuetoPositivePeak = 5000;
            int offsetDuetoPositivePeak = index;
            for (int ii1 = index+5; ii1 < index+maxSearchLength; ii1++) {
                if (
                        (input[ii1] >= maxDuetoPositivePeak) &&
                        (input[ii1] >= input[ii1 - 1]) && (input[ii1] >= input[ii1 - 2]) && (input[ii1] >= input[ii1 - 3]) &&
                        (input[ii1] > input[ii1 + 1])  && (input[ii1] > input[ii1 + 2]) && (input[ii1] > input[ii1 + 3])
                   ) {
                    maxDuetoPositivePeak = input[ii1];
                    offsetDuetoPositivePeak = ii1;
                }
            }
            offset = offsetDuetoPositivePeak-index;
            peakValue = maxDuetoPositivePeak;
        }
    }

    /**
     * Table-driven checksum over byte values held in chars.
     */
    static final class CrcTable {

        /**
         * 256 entries, one per possible byte value, indexed by the running checksum XOR the next
         * input byte.
         */
        private static final char[] table = new char[]{
            0x00, 0x07, 0x0E, 0x09, 0x1C, 0x1B, 0x12, 0x15, 
            0x38, 0x3F, 0x36, 0x31, 0x24, 0x23, 0x2A, 0x2D, 
            0x70, 0x77, 0x7E, 0x79, 0x6C, 0x6B, 0x62, 0x65, 
            0x48, 0x4F, 0x46, 0x41, 0x54, 0x53, 0x5A, 0x5D, 
            0xE0, 0xE7, 0xEE, 0xE9, 0xFC, 0xFB, 0xF2, 0xF5, 
            0xD8, 0xDF, 0xD6, 0xD1, 0xC4, 0xC3, 0xCA, 0xCD, 
            0x90, 0x97, 0x9E, 0x99, 0x8C, 0x8B, 0x82, 0x85, 
            0xA8, 0xAF, 0xA6, 0xA1, 0xB4, 0xB3, 0xBA, 0xBD, 
            0xC7, 0xC0, 0xC9, 0xCE, 0xDB, 0xDC, 0xD5, 0xD2, 
            0xFF, 0xF8, 0xF1, 0xF6, 0xE3, 0xE4, 0xED, 0xEA, 
            0xB7, 0xB0, 0xB9, 0xBE, 0xAB, 0xAC, 0xA5, 0xA2, 
            0x8F, 0x88, 0x81, 0x86, 0x93, 0x94, 0x9D, 0x9A, 
            0x27, 0x20, 0x29, 0x2E, 0x3B, 0x3C, 0x35, 0x32, 
            0x1F, 0x18, 0x11, 0x16, 0x03, 0x04, 0x0D, 0x0A, 
            0x57, 0x50, 0x59, 0x5E, 0x4B, 0x4C, 0x45, 0x42, 
            0x6F, 0x68, 0x61, 0x66, 0x73, 0x74, 0x7D, 0x7A, 
            0x89, 0x8E, 0x87, 0x80, 0x95, 0x92, 0x9B, 0x9C, 
            0xB1, 0xB6, 0xBF, 0xB8, 0xAD, 0xAA, 0xA3, 0xA4, 
            0xF9, 0xFE, 0xF7, 0xF0, 0xE5, 0xE2, 0xEB, 0xEC, 
            0xC1, 0xC6, 0xCF, 0xC8, 0xDD, 0xDA, 0xD3, 0xD4, 
            0x69, 0x6E, 0x67, 0x60, 0x75, 0x72, 0x7B, 0x7C, 
            0x51, 0x56, 0x5F, 0x58, 0x4D, 0x4A, 0x43, 0x44, 
            0x19, 0x1E, 0x17, 0x10, 0x05, 0x02, 0x0B, 0x0C, 
            0x21, 0x26, 0x2F, 0x28, 0x3D, 0x3A, 0x33, 0x34, 
            0x4E, 0x49, 0x40, 0x47, 0x52, 0x55, 0x5C, 0x5B, 
            0x76, 0x71, 0x78, 0x7F, 0x6A, 0x6D, 0x64, 0x63, 
            0x3E, 0x39, 0x30, 0x37, 0x22, 0x25, 0x2C, 0x2B, 
            0x06, 0x01, 0x08, 0x0F, 0x1A, 0x1D, 0x14, 0x13, 
            0xAE, 0xA9, 0xA0, 0xA7, 0xB2, 0xB5, 0xBC, 0xBB, 
            0x96, 0x91, 0x98, 0x9F, 0x8A, 0x8D, 0x84, 0x83, 
            0xDE, 0xD9, 0xD0, 0xD7, 0xC2, 0xC5, 0xCC, 0xCB, 
            0xE6, 0xE1, 0xE8, 0xEF, 0xFA, 0xFD, 0xF4, 0xF3
        };
        
        /**
         * The checksum starts at 0 and replaces itself with the table entry for (checksum XOR next
         * char) for the first length chars. length 0 returns 0. Each char must be at most 0xFF so
         * the index stays within the table.
         */
        public static char checksum(char[] input, int length) {
            char crc = 0;
            for (int i = 0; i < length; i++)
                crc = table[crc ^ (input[i])];

            return crc;
        }

    }
}
