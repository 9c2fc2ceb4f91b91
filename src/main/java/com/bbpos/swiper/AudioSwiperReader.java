/*
 * Runs one command exchange with an audio-jack card swiper. It plays an encoded tone on the music
 * stream at full volume, records the microphone in 20 ms frames of 882 samples, detects the reply
 * by filtered frame energy and decodes the captured frames. runCommand builds the command bytes,
 * starts the recorder, waits for a quiet frame, plays the command, calibrates a detection
 * threshold for some commands, then hands over to captureAndDecode, which calls decodeSamples.
 * Each normal path ends in stopWithStatus, which releases the recorder and player, restores the
 * volume and posts the final ReadStatus to the handler, while intermediate statuses go out through
 * notifyStatus. For the swipe command a TrackPlayer thread streams the tone through the shared
 * audioTrack field, and interrupt() stops the loops through the running flag.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

/**
 * run() only delegates to runCommand. running is set true only in the constructor and cleared by
 * stopWithStatus, so each instance serves one session.
 */
final class AudioSwiperReader implements Runnable {

    /**
     * The handler receives ordinal() of these values in both message arguments, so reordering or
     * inserting constants changes what the receiver sees.
     */
    enum ReadStatus {
        IDLE,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,
        NO_DEVICES_DETECTED,
        NO_FIRMWARE_VERSION_DETECTED,
        NO_KSN_DETECTED,
        NO_SWIPER_DETECTED,
        RECORDING_INFO,
        RECORDING_KSN,
        RECORDING_CARD,
        CARD_SWIPE_DETECTED,
        SWIPER_OUTPUT_DETECTED,
        DECODING_INFO,
        DECODING_KSN,
        DECODING_CARD,
        DECODE_FIRMWARE_VERSION_SUCCESS,
        DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS,
        DECODE_FIRMWARE_VERSION_FAIL,
        DECODE_KSN_FAIL,
        DECODE_CARD_FAIL
    }

    /**
     * Last status set by notifyStatus or interrupt. captureAndDecode and runCommand read it back
     * after calibration and decoding to spot an interrupt.
     */
    private ReadStatus status;
    /**
     * Loop condition for the recording loops. It is cleared by interrupt() and by stopWithStatus,
     * and set true only in the constructor.
     */
    private boolean running;
    private Context context;
    private Handler handler;
    private AudioRecord audioRecord;
    /**
     * Shared with TrackPlayer, which may release it and set it to null from the player thread when
     * its tone ends or it is stopped.
     */
    private AudioTrack audioTrack;
    /**
     * Computed once when the class loads, for 44.1 kHz 8-bit stereo. It sizes the streaming swipe
     * track and TrackPlayer's write chunks.
     */
    private static int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
    private AudioSignalEncoder.Command command;
    private boolean noStopTone;
    /**
     * Frame energy above which a reply counts as detected. calibrateThreshold replaces this
     * default for GET_KSN and ENABLE_SWIPE.
     */
    private double threshold = 300000.0;
    /**
     * Music-stream volume read in the constructor. stopWithStatus restores it after runCommand has
     * raised the stream to maxVolume.
     */
    private int originalVolume;
    private int maxVolume;
    /**
     * Counted in 20 ms frames. runCommand adds 35 to this for both the KSN lead-in length and the
     * calibration frame count.
     */
    private int chargeUpFrames;
    /**
     * Timeout in frames, used only for ENABLE_SWIPE. Zero or less disables it.
     */
    private int swipeTimeoutFrames;
    private AudioManager audioManager;
    private int formatId;
    /**
     * One buffer per command, filled in runCommand, so only the ones for the current command are
     * non-null. swipeToneBytes and stopToneBytes are both built for ENABLE_SWIPE and read by
     * TrackPlayer through its outer reference.
     */
    private byte[] swiperHereBytes;
    private byte[] firmwareBytes;
    private byte[] ksnBytes;
    private byte[] swipeToneBytes;
    private byte[] stopToneBytes;
    private byte[] formatIdBytes;
    /**
     * These exist only while a tone is streaming for ENABLE_SWIPE. stopPlayback joins the thread
     * and clears both.
     */
    private Thread playerThread;
    private TrackPlayer playerTask;
    /**
     * Chosen from Build.MODEL in the constructor. It selects filter type 4 and the 5000 floor
     * instead of filter type 2 and 300000.
     */
    private boolean legacyDevice;
    private String cardHolderName;
    private String ksn;
    private String track1Data;
    private String track2Data;
    private String expirationDate;
    private String serviceCode;
    private String panData;
    private String firmwareVersion;
    /**
     * Set by decodeSamples together with decodeMessage. captureAndDecode compares it against the
     * three failure results to choose how to stop.
     */
    private SwiperController.DecodeResult decodeResult;
    private String decodeMessage;
    private DebugDumper debugDumper;

    /**
     * chargeUpFrames and swipeTimeoutFrames are counts of 20 ms frames, 50 a second, truncated: 1.0
     * gives 50, and 0.99 gives 49. An empty formatId gives 0. A null or non-numeric formatId makes Integer.parseInt
     * throw NumberFormatException.
     */
    public AudioSwiperReader(Context context, Handler handler, AudioSignalEncoder.Command command, boolean noStopTone, double chargeUpTime, double timeoutSeconds, String formatId) {
        // Decoded fields start empty, so the getters return "" rather than null before any decode.
        this.firmwareVersion = "";
        this.debugDumper = null;
        this.legacyDevice = false;
        this.cardHolderName = "";
        this.ksn = "";
        this.track1Data = "";
        this.track2Data = "";
        this.expirationDate = "";
        this.serviceCode = "";
        this.panData = "";

        this.context = context;
        this.handler = handler;
        this.command = command;
        this.noStopTone = noStopTone;
        this.chargeUpFrames = (int) (50.0 * chargeUpTime);
        this.swipeTimeoutFrames = (int) (50.0 * timeoutSeconds);
        this.formatId = !"".equals(formatId) ? Integer.parseInt(formatId) : 0;
        this.running = true;
        this.status = ReadStatus.IDLE;
        // originalVolume is captured here, at construction and not when runCommand starts, and it
        // is the value stopWithStatus restores.
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.maxVolume = AudioSignalEncoder.adjustForDevice(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        String model = Build.MODEL;
        // The comparison ignores case. Any other model takes the non-legacy filter path.
        this.legacyDevice = (model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("droid2"));
    }

    /**
     * Only sets flags. The recording loops check running around each 20 ms read and stop once it
     * is false.
     */
    final void interrupt() {
        this.running = false;
        this.status = ReadStatus.INTERRUPTED;
    }

    public final void run() {
        runCommand();
    }

    public final void runCommand() {
        boolean created = true;
        boolean recording = true;
        // Urgent audio priority applies to the calling thread, which does all the recording and
        // blocking reads below.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        String storage = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted storage,
        // debugDumper stays null and every dump below is skipped.
        if ("mounted".equals(storage)) {
            storage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.context.getPackageName() + "/files";
            this.debugDumper = new DebugDumper(storage);
        }
        // The stream is forced to maxVolume for the session, and every exit through stopWithStatus
        // puts originalVolume back.
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.maxVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.maxVolume, AudioManager.FLAG_VIBRATE);
        }
        // Releases a recorder left over from an earlier run before a new one is created.
        if (this.audioRecord != null) {
            this.audioRecord.stop();
            this.audioRecord.release();
        }
        // The 44100-byte buffer holds 22050 16-bit mono samples, half a second, which is many
        // 882-sample reads.
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 44100);
        if (this.audioRecord == null) {
            created = false;
        } else if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            this.audioRecord.release();
            this.audioRecord = null;
            created = false;
        }
        if (!created) {
            this.stopWithStatus(ReadStatus.FAIL_TO_START, "Failed to create audio recorder");
            return;
        }
        // Builds the command audio before recording starts. Each branch also writes its bytes to
        // the debug command file when dumping is on.
        if (this.command == AudioSignalEncoder.Command.SET_FORMAT_ID) {
            this.formatIdBytes = AudioSignalEncoder.buildCommand(this.formatId);
            if (this.debugDumper != null) {
                DebugDumper.dump(this.debugDumper.commandFile, this.formatIdBytes);
            }
        } else if (this.command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) {
            this.firmwareBytes = AudioSignalEncoder.buildHeader();
            if (this.debugDumper != null) {
                DebugDumper.dump(this.debugDumper.commandFile, this.firmwareBytes);
            }
        } else if (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE) {
            this.swiperHereBytes = AudioSignalEncoder.buildSyncTone();
            if (this.debugDumper != null) {
                DebugDumper.dump(this.debugDumper.commandFile, this.swiperHereBytes);
            }
        } else if (this.command == AudioSignalEncoder.Command.GET_KSN) {
            // The argument is the calibration frame count divided by 50. For example,
            // chargeUpFrames 50 gives 85 / 50 = 1.7, which is the calibration span in seconds at 20 ms per frame.
            this.ksnBytes = AudioSignalEncoder.buildLeadIn((this.chargeUpFrames + 35) / 50.0);
            if (this.debugDumper != null) {
                DebugDumper.dump(this.debugDumper.commandFile, this.ksnBytes);
            }
        } else {
            // ENABLE_SWIPE and any other command land here. Both tones are built so TrackPlayer
            // can switch from the swipe tone to the stop tone without rebuilding anything.
            this.swipeToneBytes = AudioSignalEncoder.buildTrailer();
            this.stopToneBytes = AudioSignalEncoder.buildPause();
            if (this.debugDumper != null) {
                DebugDumper.dump(this.debugDumper.commandFile, this.swipeToneBytes);
            }
            if (this.debugDumper != null) {
                DebugDumper.dump(this.debugDumper.commandFile, this.stopToneBytes);
            }
        }
        // Repeats the recorder state check made after creation before startRecording is called.
        if (this.audioRecord == null) {
            recording = false;
        } else if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recording = false;
        } else {
            this.audioRecord.startRecording();
        }
        if (!recording) {
            this.stopWithStatus(ReadStatus.FAIL_TO_START, "Failed to start audio recorder");
            return;
        }
        // Blocks until the microphone frame energy is at the silence level, so reply detection
        // does not start on leftover noise.
        if (!this.waitForSilence()) {
            this.stopWithStatus(ReadStatus.FAIL_TO_START, "Failed to start");
            return;
        }
        // No reply is read for this command; the session ends once the tone has played (two
        // bytes a sample at 44100 samples a second).
        if (this.command == AudioSignalEncoder.Command.SET_FORMAT_ID) {
            if (!this.playBytes(this.formatIdBytes)) {
                this.stopWithStatus(ReadStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            try {
                // Example: 88200 bytes sleep for 1000 ms.
                Thread.sleep(this.formatIdBytes.length * 1000L / (2 * 44100));
            } catch (InterruptedException ex) {
            }
            this.stopWithStatus(ReadStatus.FAIL_TO_START, "Finished setting FormatID to " + this.formatId);
            return;
        }
        if (this.command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) {
            if (!this.playBytes(this.firmwareBytes)) {
                this.stopWithStatus(ReadStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            // play() on the static track returns while audio plays, so captureAndDecode starts
            // recording the reply at once.
            this.captureAndDecode();
            return;
        }
        if (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE) {
            if (!this.playBytes(this.swiperHereBytes)) {
                this.stopWithStatus(ReadStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            this.captureAndDecode();
            return;
        }
        // GET_KSN plays its lead-in once and then, like ENABLE_SWIPE, continues to calibration.
        if (this.command == AudioSignalEncoder.Command.GET_KSN) {
            if (!this.playBytes(this.ksnBytes)) {
                this.stopWithStatus(ReadStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
        } else {
            // Anything other than the five handled commands ends here.
            if (this.command != AudioSignalEncoder.Command.ENABLE_SWIPE) {
                this.stopWithStatus(ReadStatus.FAIL_TO_START, "Unknown command");
                return;
            }
            // A track left over from an earlier run is released before the streaming one is made.
            if (this.audioTrack != null) {
                this.audioTrack.stop();
                this.audioTrack.release();
            }
            // Uses streaming mode with the minimum buffer size, because TrackPlayer writes the
            // swipe tone repeatedly in chunks rather than once.
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, minBufferSize, AudioTrack.MODE_STREAM);
            this.audioTrack.setStereoVolume(1.0F, 1.0F);
            if (this.audioTrack == null) {
                created = false;
            } else if (this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                this.audioTrack.release();
                this.audioTrack = null;
                created = false;
            }
            if (!created) {
                this.stopWithStatus(ReadStatus.FAIL_TO_START, "Failed to create audio player");
                return;
            }
            // -1 keeps the swipe tone looping until captureAndDecode switches it to the stop tone
            // or stopPlayback ends it.
            if (!this.startTonePlayback(AudioSignalEncoder.Mode.SWIPE, -1)) {
                this.stopWithStatus(ReadStatus.FAIL_TO_START, "Failed to start audio track");
                return;
            }
        }
        // Only GET_KSN and ENABLE_SWIPE reach this point. The argument is used as a count of 20 ms
        // frames, so chargeUpFrames 50 gives 85 frames, 1.7 s. IS_SWIPER_HERE and
        // GET_FIRMWARE_VERSION return earlier and never calibrate. They detect against fixed levels or the initial
        // threshold instead.
        if (!this.calibrateThreshold(this.chargeUpFrames + 35)) {
            // calibrateThreshold reports its reason in this.status, ERROR or INTERRUPTED, and that
            // status is passed on as the final one.
            if (this.status == ReadStatus.INTERRUPTED) {
                this.stopWithStatus(this.status, "Interrupted");
                return;
            } else {
                this.stopWithStatus(this.status, "Record failed");
                return;
            }
        }
        this.captureAndDecode();
    }

    /**
     * Used for the one-shot commands. A MODE_STATIC track sized exactly to the bytes is fully
     * written before play(). Returns true only when the track reports PLAYSTATE_PLAYING. Null
     * bytes give false without touching audioTrack, and an uninitialised track is released and set
     * to null.
     */
    private boolean playBytes(byte[] bytes) {
        boolean playing = false;
        if (bytes != null) {
            if (this.audioTrack != null) {
                // Any previous track is stopped and released first, so only one track owns the
                // output.
                this.audioTrack.stop();
                this.audioTrack.flush();
                this.audioTrack.release();
            }
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT, bytes.length, AudioTrack.MODE_STATIC);
            this.audioTrack.write(bytes, 0, bytes.length);
            this.audioTrack.flush();
            this.audioTrack.setStereoVolume(1.0F, 1.0F);
            if (this.audioTrack != null) {
                if (this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                    this.audioTrack.release();
                    this.audioTrack = null;
                } else {
                    this.audioTrack.play();
                    if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        playing = true;
                    }
                }
            }
        }
        return playing;
    }

    /**
     * Returns true at the first 20 ms frame whose filter type 1 energy is 300000 or less. Returns
     * false with ERROR on a failed read, or with INTERRUPTED once running is cleared. There is no
     * frame limit.
     */
    private boolean waitForSilence() {
        int read;
        short[] buffer = new short[1764 / 2];
        short[] samples = new short[1764 / 2];
        short[] prev4 = new short[4];
        double[] energy = new double[1764 / 2];
        double[] prevEnergy4 = new double[4];

        // The priming pass filters a zeroed frame only to fill the four-value carry-over arrays
        // before real samples arrive.
        System.arraycopy(buffer, 0, samples, 0, buffer.length);
        DebugDumper.filter(1, samples, prev4, energy, prevEnergy4, 1764 / 2);
        // Each filter pass is followed by copying its last four samples and energies into prev4
        // and prevEnergy4, which are handed to the next pass.
        System.arraycopy(samples, samples.length - 4, prev4, 0, 4);
        System.arraycopy(energy, energy.length - 4, prevEnergy4, 0, 4);
        // keep reading until a frame's energy drops to the silence level
        do {
            // 882 samples at 44100 Hz make one 20 ms frame.
            read = this.audioRecord.read(buffer, 0, 1764 / 2);
            System.arraycopy(buffer, 0, samples, 0, buffer.length);
            if (this.debugDumper != null) {
                DebugDumper.dump(this.debugDumper.sampleFile, buffer);
            }
            // The buffer is dumped before this check, so a failed read is still written to the
            // sample file.
            if (read <= 0) {
                this.status = ReadStatus.ERROR;
                return false;
            } else if (!this.running) {
                this.status = ReadStatus.INTERRUPTED;
                return false;
            }
            DebugDumper.filter(1, samples, prev4, energy, prevEnergy4, read);

            System.arraycopy(samples, samples.length - 4, prev4, 0, 4);
            System.arraycopy(energy, energy.length - 4, prevEnergy4, 0, 4);
        } while (DebugDumper.energy(energy, read) > 300000.0);
        return true;
    }

    /**
     * Sets this.threshold from the quiet frames among silenceFrames frames. Zero skips
     * calibration and leaves the threshold unchanged. Returns false with ERROR or INTERRUPTED.
     */
    private boolean calibrateThreshold(int silenceFrames) {
        int filterType;
        if (silenceFrames != 0) {
            short[] samples = new short[1764 / 2];
            short[] window = new short[1764 / 2];
            short[] prev4 = new short[4];
            double[] energy = new double[882];
            double[] prevEnergy4 = new double[4];
            int read;

            // As in waitForSilence, one pass over a zeroed window primes the carry-over arrays.
            System.arraycopy(samples, 0, window, 0, samples.length);
            if (this.legacyDevice) {
                filterType = 4;
            } else {
                filterType = 2;
            }
            DebugDumper.filter(filterType, window, prev4, energy, prevEnergy4, 882);
            System.arraycopy(window, window.length - 4, prev4, 0, 4);
            System.arraycopy(energy, energy.length - 4, prevEnergy4, 0, 4);
            double sum = 0.0;
            int count = 0;

            double floor;
            if (this.legacyDevice) {
                floor = 5000.0;
            } else {
                floor = 300000.0;
            }
            // threshold is set to the floor up front, so a failed or interrupted read leaves it at
            // the floor rather than the earlier value.
            this.threshold = floor;

            // average the quiet frames to set the detection threshold
            for (int frame = 0; frame < silenceFrames; frame++) {

                read = this.audioRecord.read(samples, 0, 1764 / 2);
                System.arraycopy(samples, 0, window, 0, samples.length);
                if (this.debugDumper != null) {
                    DebugDumper.dump(this.debugDumper.sampleFile, samples);
                }
                if (read <= 0) {
                    this.status = ReadStatus.ERROR;
                    return false;
                } else if (!this.running) {
                    this.status = ReadStatus.INTERRUPTED;
                    return false;
                }
                if (this.legacyDevice) {
                    DebugDumper.filter(4, window, prev4, energy, prevEnergy4, read);
                } else {
                    DebugDumper.filter(2, window, prev4, energy, prevEnergy4, read);
                }
                System.arraycopy(window, window.length - 4, prev4, 0, 4);
                System.arraycopy(energy, energy.length - 4, prevEnergy4, 0, 4);
                double frameEnergy = DebugDumper.energy(energy, read);
                // Frames louder than the floor are treated as signal and left out of the average.
                if (frameEnergy > floor) {
                    continue;
                }
                ++count;
                sum = frameEnergy + sum;
            }
            // Example: 20 quiet frames summing 80000 average 4000, and times 50 that is 200000. A
            // non-legacy device keeps the 300000 floor, while a legacy one gets 200000. With no
            // quiet frames the threshold stays at the floor.
            this.threshold = count > 0 ? Math.max(sum / count * 50.0, floor) : floor;
        }
        return true;
    }

    /**
     * Listens frame by frame for the swiper's reply. It keeps a two-frame pre-roll, captures a
     * fixed number of frames once energy crosses the level, then decodes and ends the session.
     * Timeouts are 25 frames (0.5 s) by default, 50 on the listed models, 125 (2.5 s) for
     * IS_SWIPER_HERE, and swipeTimeoutFrames frames for ENABLE_SWIPE.
     */
    private void captureAndDecode() {
        // rawFrame receives each read and is copied into legacyFrame, bandFrame or both. Each copy
        // has its own carry-over arrays, so the two filter streams never share state.
        short[] rawFrame = new short[1764 / 2];
        short[] legacyFrame = new short[1764 / 2];
        short[] legacyPrev4 = new short[4];
        double[] legacyEnergies = new double[882];
        double[] legacyPrevEnergy4 = new double[4];
        short[] bandFrame = new short[1764 / 2];
        short[] bandPrev4 = new short[4];
        double[] bandEnergies = new double[882];
        double[] bandPrevEnergy4 = new double[4];
        // The priming passes mirror the per-frame paths below, with the same filter type and the
        // same array set.
        if (this.legacyDevice) {
            System.arraycopy(rawFrame, 0, legacyFrame, 0, rawFrame.length);
            DebugDumper.filter(4, legacyFrame, legacyPrev4, legacyEnergies, legacyPrevEnergy4, 882);
            System.arraycopy(legacyFrame, legacyFrame.length - 4, legacyPrev4, 0, 4);
            System.arraycopy(legacyEnergies, legacyEnergies.length - 4, legacyPrevEnergy4, 0, 4);
        }
        // Legacy devices run filter 4 on legacyFrame, other devices run filter 2 on bandFrame, and
        // a legacy device with IS_SWIPER_HERE runs both. Each first pass uses a zeroed frame to
        // set up the four-value carry-over arrays.
        if ((!this.legacyDevice) || (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE)) {
            System.arraycopy(rawFrame, 0, bandFrame, 0, rawFrame.length);
            DebugDumper.filter(2, bandFrame, bandPrev4, bandEnergies, bandPrevEnergy4, 882);
            System.arraycopy(bandFrame, bandFrame.length - 4, bandPrev4, 0, 4);
            System.arraycopy(bandEnergies, bandEnergies.length - 4, bandPrevEnergy4, 0, 4);
        }

        // the last frames heard before a signal starts, prepended to the capture
        short[][] preRoll = new short[2][882];
        int preRollCount = 0;

        // Frames captured after the detecting one: 30 for a card swipe and 8 for the other
        // replies. IS_SWIPER_HERE stops after 3 instead.
        int captureFrames;
        if (this.command == AudioSignalEncoder.Command.ENABLE_SWIPE) {
            captureFrames = 30;
        } else {
            captureFrames = 8;
        }

        int timeoutFrames;
        if (this.command == AudioSignalEncoder.Command.ENABLE_SWIPE) {
            timeoutFrames = this.swipeTimeoutFrames;
        } else {
            timeoutFrames = 25;
        }

        // These three model strings lengthen the non-swipe timeout from 25 to 50 frames, one
        // second.
        if (Build.MODEL.equalsIgnoreCase("P-07C")
                || Build.MODEL.equalsIgnoreCase("SC-02B")
                || Build.MODEL.equalsIgnoreCase("IS04")) {
            if (this.command == AudioSignalEncoder.Command.ENABLE_SWIPE) {
                timeoutFrames = this.swipeTimeoutFrames;
            } else {
                timeoutFrames = 50;
            }
        }

        // Applied last, so it overrides the model adjustment.
        if (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE) {
            timeoutFrames = 125;
        }

        // Two rows for the pre-roll, one for the detecting frame and captureFrames more. For
        // ENABLE_SWIPE on a non-legacy device, 2 + 1 + 30 fills all 33 rows.
        short[][] captureRows = new short[captureFrames + 2 + 1][882];

        // dataCount is the number of filled rows in captureRows and is what decodeSamples
        // concatenates. capturedFrames counts frames from detection on, starting at 1.
        int dataCount = 0;
        double legacyEnergy = 0.0;
        double bandEnergy = 0.0;
        boolean capturing = false;
        int capturedFrames = 0;
        int frameCount = 0;
        // IS_SWIPER_HERE sends no recording status.
        if (this.command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) {
            this.notifyStatus(ReadStatus.RECORDING_INFO, "");
        } else if (this.command == AudioSignalEncoder.Command.GET_KSN) {
            this.notifyStatus(ReadStatus.RECORDING_KSN, "");
        } else if (this.command == AudioSignalEncoder.Command.ENABLE_SWIPE) {
            this.notifyStatus(ReadStatus.RECORDING_CARD, "");
        }

        // Each pass reads one 20 ms frame. The loop ends only by a return or by running being
        // cleared.
        while (this.running) {
            int read = this.audioRecord.read(rawFrame, 0, 1764 / 2);
            if (read <= 0) {
                for (int l = 0; l < preRoll.length; l += 1) {
                    preRoll[l] = null;
                }

                this.stopWithStatus(ReadStatus.ERROR, "Record failed.");
                return;
            }
            if (this.debugDumper != null) {
                DebugDumper.dump(this.debugDumper.sampleFile, rawFrame);
            }
            if (this.legacyDevice) {
                System.arraycopy(rawFrame, 0, legacyFrame, 0, rawFrame.length);
            }
            if ((!this.legacyDevice) || (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE)) {
                System.arraycopy(rawFrame, 0, bandFrame, 0, rawFrame.length);
            }
            frameCount += 1;
            // The timeout only counts while nothing has been detected. frameCount includes every
            // frame read since capture began. A timeoutFrames of zero or less, possible through
            // swipeTimeoutFrames, never times out.
            if (!capturing && (timeoutFrames > 0) && (frameCount >= timeoutFrames)) {
                for (int l = 0; l < preRoll.length; l += 1) {
                    preRoll[l] = null;
                }

                if (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE) {
                    this.stopWithStatus(ReadStatus.NO_SWIPER_DETECTED, "");
                    return;
                }
                if (this.command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) {
                    this.stopWithStatus(ReadStatus.NO_FIRMWARE_VERSION_DETECTED, "");
                    return;
                }
                if (this.command == AudioSignalEncoder.Command.GET_KSN) {
                    this.stopWithStatus(ReadStatus.NO_KSN_DETECTED, "");
                    return;
                }
                if (this.command == AudioSignalEncoder.Command.ENABLE_SWIPE) {
                    this.stopWithStatus(ReadStatus.TIMEOUT, "Timeout.");
                    return;
                }
            }

            if (this.legacyDevice) {
                DebugDumper.filter(4, legacyFrame, legacyPrev4, legacyEnergies, legacyPrevEnergy4, read);
                System.arraycopy(legacyFrame, legacyFrame.length - 4, legacyPrev4, 0, 4);
                System.arraycopy(legacyEnergies, legacyEnergies.length - 4, legacyPrevEnergy4, 0, 4);
                legacyEnergy = DebugDumper.energy(legacyEnergies, read);
            }
            if ((!this.legacyDevice) || (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE)) {
                DebugDumper.filter(2, bandFrame, bandPrev4, bandEnergies, bandPrevEnergy4, read);
                System.arraycopy(bandFrame, bandFrame.length - 4, bandPrev4, 0, 4);
                System.arraycopy(bandEnergies, bandEnergies.length - 4, bandPrevEnergy4, 0, 4);
                bandEnergy = DebugDumper.energy(bandEnergies, read);
            }

            // IS_SWIPER_HERE uses fixed levels: above 300000 on the band energy or above 5000 on
            // the legacy energy. legacyEnergy stays 0 on non-legacy devices, so only the band test
            // can fire there. Other commands compare the device's own energy against the
            // threshold.
            boolean detected;
            if (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE) {
                if (bandEnergy > 300000.0 || legacyEnergy > 5000.0) {
                    detected = true;
                } else {
                    detected = false;
                }
            } else {
                if (this.legacyDevice) {
                    if (legacyEnergy > this.threshold) {
                        detected = true;
                    } else {
                        detected = false;
                    }
                } else {
                    if (bandEnergy > this.threshold) {
                        detected = true;
                    } else {
                        detected = false;
                    }
                }
            }

            if (!capturing) {
                if (detected) {
                    capturedFrames += 1;
                    // On detection, the buffered pre-roll frames are written first, oldest first,
                    // then the detecting frame. That frame is the legacy copy, the band copy, or
                    // both for a legacy IS_SWIPER_HERE.
                    int index = dataCount;
                    for (int l = 0; l < preRoll.length; l += 1) {
                        if (preRoll[l] != null) {
                            System.arraycopy(preRoll[l], 0, captureRows[index], 0, read);
                            preRollCount -= 1;
                            index += 1;
                        }
                    }
                    if (this.legacyDevice) {
                        System.arraycopy(legacyFrame, 0, captureRows[index], 0, read);
                        index += 1;
                    }
                    if (this.legacyDevice && this.command != AudioSignalEncoder.Command.IS_SWIPER_HERE) {
                        // Legacy devices outside IS_SWIPER_HERE store only the legacy copy, so the
                        // row count is index rather than index + 1.
                        dataCount = index;
                        capturing = true;
                        continue;
                    }
                    dataCount = index + 1;
                    System.arraycopy(bandFrame, 0, captureRows[index], 0, read);
                    capturing = true;
                    continue;
                }

                // With both slots full, the older frame is dropped and the newer one moves to slot
                // 0, so the slots hold the last two quiet frames, oldest first.
                if (preRollCount == 2) {
                    for (int l = 0; l <= 0; l += 1) {
                        preRoll[l] = null;
                        preRoll[l] = preRoll[l + 1];
                        preRoll[l + 1] = null;
                    }
                    preRollCount = 1;
                }

                if (preRoll.length > 0) {
                    // Pre-roll frames are sized to read. When both copies exist, the band copy is
                    // written last and wins.
                    short[] frame = new short[read];
                    if (this.legacyDevice) {
                        System.arraycopy(legacyFrame, 0, frame, 0, read);
                    }

                    if ((!this.legacyDevice) || (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE)) {
                        System.arraycopy(bandFrame, 0, frame, 0, read);
                    }

                    preRoll[preRollCount] = frame;
                    preRollCount += 1;
                }
                continue;
            }

            // After detection every frame is stored regardless of its energy: one row, or two for
            // a legacy IS_SWIPER_HERE.
            if (this.legacyDevice) {
                System.arraycopy(legacyFrame, 0, captureRows[dataCount], 0, read);
                dataCount += 1;
            }
            if ((!this.legacyDevice) || (this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE)) {
                System.arraycopy(bandFrame, 0, captureRows[dataCount], 0, read);
                dataCount += 1;
            }

            capturedFrames += 1;
            // IS_SWIPER_HERE decides on the third frame after detection: energy still above the
            // level means output was detected.
            if ((this.command == AudioSignalEncoder.Command.IS_SWIPER_HERE) && (capturedFrames - 1 == 3)) {

                if (detected) {
                    this.stopWithStatus(ReadStatus.SWIPER_OUTPUT_DETECTED, "");
                    return;
                } else {
                    this.stopWithStatus(ReadStatus.NO_SWIPER_DETECTED, "");
                    return;
                }
            }
            if ((capturedFrames - 1) != captureFrames) {
                // For a swipe, the fifth frame after detection is a checkpoint. If energy is still
                // up, CARD_SWIPE_DETECTED is sent. If it has already fallen, the rows so far are
                // decoded early, and only a failure result ends the session, otherwise capture
                // goes on.
                if ((capturedFrames - 1 == 5) && (this.command == AudioSignalEncoder.Command.ENABLE_SWIPE)) {
                    if (detected) {
                        this.notifyStatus(ReadStatus.CARD_SWIPE_DETECTED, "");
                    }

                    if (!detected) {
                        ReadStatus decoded = this.decodeSamples(captureRows, dataCount);
                        if (this.status == ReadStatus.INTERRUPTED) {
                            this.stopWithStatus(ReadStatus.INTERRUPTED, "Interrupted.");
                            return;
                        }
                        if ((this.decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL) || (this.decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL) || (this.decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED)) {
                            this.stopWithStatus(decoded, this.decodeMessage);
                            return;
                        }
                    }
                }
                continue;
            }

            // ENABLE_SWIPE switches the running TrackPlayer to the stop tone, played twice. Other
            // commands just stop their static track before decoding.
            if (this.command == AudioSignalEncoder.Command.ENABLE_SWIPE) {
                if (!this.noStopTone) {
                    this.startTonePlayback(AudioSignalEncoder.Mode.STOP_FSK, 2);
                }
            } else {
                this.stopPlayback();
            }

            // DECODING_CARD is only sent while status is still RECORDING_CARD, so it is skipped
            // once CARD_SWIPE_DETECTED has replaced it.
            if (this.status == ReadStatus.RECORDING_CARD) {
                this.notifyStatus(ReadStatus.DECODING_CARD, "");
            }
            // decodeSamples sets decodeResult and decodeMessage, and these choose the message
            // below: a failure result carries decodeMessage, and success sends an empty one.
            ReadStatus decoded = this.decodeSamples(captureRows, dataCount);

            if (this.status == ReadStatus.INTERRUPTED) {
                this.stopWithStatus(ReadStatus.INTERRUPTED, "Interrupted.");
            } else if ((this.decodeResult != SwiperController.DecodeResult.DECODE_SWIPE_FAIL) && (this.decodeResult != SwiperController.DecodeResult.DECODE_TAP_FAIL) && (this.decodeResult != SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED)) {
                // stopWithStatus stops the player at once. This pause lets the stop tone go on for
                // up to 200 ms first. It applies only while the track is still playing. The player
                // thread sets audioTrack to null when the stop tone ends, so it is read once.
                AudioTrack track = this.audioTrack;
                if ((this.command == AudioSignalEncoder.Command.ENABLE_SWIPE) && (!this.noStopTone) && (track != null) && (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    }
                }
                this.stopWithStatus(decoded, "");
            } else {
                this.stopWithStatus(decoded, this.decodeMessage);
            }
            return;
        }

        // Every stopWithStatus inside the loop returns at once. The loop therefore only ends here
        // after interrupt() has cleared running, even where a status sent since then has replaced
        // INTERRUPTED in this.status.
        if (!this.running) {
            for (int l = 0; l < preRoll.length; l += 1) {
                preRoll[l] = null;
            }

            this.stopWithStatus(ReadStatus.INTERRUPTED, "Interrupted.");
        }
    }

    /**
     * Joins the first totalWindows rows of 882 samples into one array, decodes it, and sets the
     * decoded fields, decodeResult and decodeMessage. Example: 33 rows give 29106 samples.
     */
    private ReadStatus decodeSamples(short[][] timeSamplesPerWindow, int totalWindows) {
        short[] timeSamples = new short[882 * totalWindows];
        int offset = 0;
        for (int row = 0; row < timeSamplesPerWindow.length; ++row) {
            int length = timeSamplesPerWindow[row].length;
            // Each row fills exactly 882 samples, so the copy stops after totalWindows rows.
            if (offset >= timeSamples.length) break;

            System.arraycopy(timeSamplesPerWindow[row], 0, timeSamples, offset, length);
            offset += length;
        }

        ReadStatus result;
        char[] frame = SwipeResponseParser.decodeFrame(timeSamples);

        if ((this.command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) || (this.command == AudioSignalEncoder.Command.GET_KSN)) {
            if (this.debugDumper != null) {
                DebugDumper.dump(this.debugDumper.infoFile, timeSamples);
            }
        } else if (this.debugDumper != null) {
            DebugDumper.dump(this.debugDumper.decodeFile, timeSamples);
        }

        // Defaults are reset on each call, so a result left from an earlier decode is not reported
        // again.
        this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        this.decodeMessage = "";
        // A null frame or a one-character frame is a failure whose result and message come from
        // the parser.
        if ((frame == null) || (frame.length <= 1)) {
            this.decodeResult = SwipeResponseParser.toDecodeResult(frame);
            this.decodeMessage = SwipeResponseParser.extractHexPayload(frame);

            if (this.command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) {
                return ReadStatus.DECODE_FIRMWARE_VERSION_FAIL;
            }

            if (this.command == AudioSignalEncoder.Command.GET_KSN) {
                return ReadStatus.DECODE_KSN_FAIL;
            }

            if (this.command == AudioSignalEncoder.Command.ENABLE_SWIPE) {
                return ReadStatus.DECODE_CARD_FAIL;
            }
        }

        // For a swipe, a tap failure or an unsupported card is checked before any field parsing
        // and is reported as DECODE_CARD_FAIL.
        if ((this.command == AudioSignalEncoder.Command.ENABLE_SWIPE) && (SwipeResponseParser.isTapFailure(frame) || SwipeResponseParser.isCardNotSupported(frame))) {
            this.decodeResult = SwipeResponseParser.toDecodeResult(frame);
            this.decodeMessage = SwipeResponseParser.extractHexPayload(frame);
            result = ReadStatus.DECODE_CARD_FAIL;
        }
        else {
            this.decodeResult = SwiperController.DecodeResult.DECODE_SUCCESS;
            if (this.command == AudioSignalEncoder.Command.GET_FIRMWARE_VERSION) {
                String[] parts = SwipeResponseParser.getFirmwareVersionParts(frame);
                // Example: parts "1", "2", "3" give "1.2.3". An empty array is a failure.
                if (parts.length == 0) {
                    this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                    result = ReadStatus.DECODE_FIRMWARE_VERSION_FAIL;
                }
                else {
                    this.firmwareVersion = parts[0] + "." + parts[1] + "." + parts[2];
                    result = ReadStatus.DECODE_FIRMWARE_VERSION_SUCCESS;
                }
            }
            else if (this.command == AudioSignalEncoder.Command.GET_KSN) {
                this.ksn = SwipeResponseParser.getSerialNumber(frame);
                if (this.ksn == null) {
                    this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                    result = ReadStatus.DECODE_KSN_FAIL;
                }
                else {
                    result = ReadStatus.DECODE_KSN_SUCCESS;
                }
            }
            else {
                // A swipe reply may be in KSN format. It is then reported as a KSN result, not a
                // card result.
                if (SwipeResponseParser.isKsnFormat(frame)) {
                    this.ksn = SwipeResponseParser.getSerialNumber(frame);
                    if (this.ksn == null) {
                        this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        result = ReadStatus.DECODE_KSN_FAIL;
                    }
                    else {
                        result = ReadStatus.DECODE_KSN_SUCCESS;
                    }
                }
                else {
                    this.cardHolderName = SwipeResponseParser.getCardholderName(frame);
                    this.ksn = SwipeResponseParser.getSerialNumber(frame);
                    this.track1Data = SwipeResponseParser.getEncryptedData(frame);
                    this.track2Data = SwipeResponseParser.getEncryptedBlock(frame);
                    this.expirationDate = SwipeResponseParser.getExpiryDate(frame);
                    this.serviceCode = SwipeResponseParser.getFormatIdString(frame);
                    this.panData = SwipeResponseParser.getMaskedPan(frame);

                    // A card decode succeeds only when all seven fields parsed. Any null fails it
                    // and leaves the parsed values, null or not, in the fields for the getters.
                    if ((this.cardHolderName == null) || (this.ksn == null) || (this.track1Data == null) || (this.track2Data == null) || (this.expirationDate == null) || (this.serviceCode == null) || (this.panData == null)) {
                        this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                        this.decodeMessage = "Output data not completed!";
                        result = ReadStatus.DECODE_CARD_FAIL;
                    } else {
                        result = ReadStatus.DECODE_CARD_SUCCESS;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Clears running, stops the player thread and track, releases the recorder, restores
     * originalVolume and closes the dump files, then posts the status last.
     */
    private void stopWithStatus(ReadStatus status, String message) {
        this.running = false;
        this.stopPlayback();
        // stop() is only called on an initialised recorder, but release() runs either way.
        if (this.audioRecord != null) {
            if (this.audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                this.audioRecord.stop();
            }
            this.audioRecord.release();
            this.audioRecord = null;
        }
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.originalVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, AudioManager.FLAG_VIBRATE);
        }
        if (this.debugDumper != null) {
            this.debugDumper.close();
        }

        this.notifyStatus(status, message);
    }

    /**
     * Sets this.status before posting, so later checks against status see what was last sent. The
     * message uses what 2, the ordinal in both arg1 and arg2, and the text as obj.
     */
    private void notifyStatus(ReadStatus status, String message) {
        Message msg;
        this.status = status;
        msg = this.handler.obtainMessage(2, this.status.ordinal(), this.status.ordinal(), message);
        this.handler.sendMessage(msg);
    }

    /**
     * Starts or retargets the streaming player and needs an initialised audioTrack. An existing
     * TrackPlayer gets update(), which makes it flush and switch tones. The thread is created only
     * while playerThread is null.
     */
    private boolean startTonePlayback(AudioSignalEncoder.Mode tone, int repeatCount) {
        boolean started = false;
        if ((this.audioTrack != null) && (this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED)) {
            if (this.playerTask == null) {
                this.playerTask = new TrackPlayer(tone, repeatCount);
            } else {
                this.playerTask.update(tone, repeatCount);
            }
            if (this.playerThread == null) {
                this.playerThread = new Thread(this.playerTask);
                this.playerThread.start();
            }
            started = true;
        }
        return started;
    }

    /**
     * Asks TrackPlayer to stop and joins its thread, so the player has finished with audioTrack
     * before it is released here. If the player already released it, audioTrack is null and this
     * step is skipped.
     */
    private void stopPlayback() {
        if (this.playerTask != null) {
            this.playerTask.stop();
        }
        if (this.playerThread != null) {
            try {
                this.playerThread.join();
            } catch (InterruptedException ex) {
            }

            this.playerTask = null;
            this.playerThread = null;
        }
        if (this.audioTrack != null) {
            if (this.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                this.audioTrack.stop();
            }
            this.audioTrack.release();
            this.audioTrack = null;
        }
    }

    /**
     * The getters return the values from the last decodeSamples call. A failed card decode can
     * leave some of them null.
     */
    final String getCardHolderName() {
        return this.cardHolderName;
    }

    final String getKsn() {
        return this.ksn;
    }

    final String getTrack1Data() {
        return this.track1Data;
    }

    final String getTrack2Data() {
        return this.track2Data;
    }

    final String getExpirationDate() {
        return this.expirationDate;
    }

    final String getServiceCode() {
        return this.serviceCode;
    }

    final String getPanData() {
        return this.panData;
    }

    final SwiperController.DecodeResult getDecodeResult() {
        return this.decodeResult;
    }

    final String getDecodeMessage() {
        return this.decodeMessage;
    }

    final String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    /**
     * Streams a tone through the outer audioTrack on its own thread, in chunks of minBufferSize,
     * repeating it repeatCount times, or until stopped for -1. When it finishes or is stopped, it
     * stops, flushes and releases the track and sets the outer field to null.
     */
    final class TrackPlayer implements Runnable {
        private AudioSignalEncoder.Mode tone;
        private int repeatCount;
        // True from the start, so that a stop() that comes before run() is kept.
        private boolean running = true;
        /**
         * Set by update() and cleared when the new tone is loaded. While it is set, the chunk loop
         * flushes and breaks out.
         */
        private boolean restartRequested = false;
        private AudioSwiperReader outer = AudioSwiperReader.this;

        public TrackPlayer(AudioSignalEncoder.Mode tone, int repeatCount) {
            this.tone = tone;
            this.repeatCount = repeatCount;
        }

        public final void stop() {
            this.running = false;
        }

        public final void update(AudioSignalEncoder.Mode tone, int repeatCount) {
            this.restartRequested = true;
            this.tone = tone;
            this.repeatCount = repeatCount;
        }

        public final void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // play() comes before the first write. In streaming mode, audio starts as data is
            // written.
            this.outer.audioTrack.play();

            int remaining = this.repeatCount;
            int length = 0;
            byte[] onceBytes = null;
            AudioSignalEncoder.Mode lastTone = null;

            // a repeat count of -1 plays until stopped
            while (this.running && ((remaining == -1) || (remaining > 0))) {
                // load the tone again when it has been changed
                if (lastTone != this.tone) {
                    // Loading a tone also resets remaining to the current repeatCount, so update()
                    // restarts the count. Example: SWIPE with -1 switched to STOP_FSK with 2 plays
                    // the stop tone twice.
                    if (this.tone == AudioSignalEncoder.Mode.SWIPE) {
                        onceBytes = this.outer.swipeToneBytes;
                    } else if (this.tone == AudioSignalEncoder.Mode.STOP_FSK) {
                        onceBytes = this.outer.stopToneBytes;
                    }
                    lastTone = this.tone;
                    length = onceBytes.length;
                    remaining = this.repeatCount;
                    this.restartRequested = false;
                }

                // Example: 10000 bytes with minBufferSize 4000 are written as 4000, 4000, then
                // 2000.
                for (int offset = 0; offset < length; offset = minBufferSize + offset) {
                    int chunkSize = minBufferSize + offset >= length ? length - offset : minBufferSize;
                    this.outer.audioTrack.write(onceBytes, offset, chunkSize);
                    // restartRequested and running are checked after each chunk, so a change takes
                    // effect within one chunk.
                    if (this.restartRequested) {
                        this.outer.audioTrack.flush();
                        break;
                    }
                    if (!this.running) {
                        this.outer.audioTrack.stop();
                        this.outer.audioTrack.flush();
                        this.outer.audioTrack.release();
                        this.outer.audioTrack = null;
                        return;
                    }
                }

                // A finished pass counts down only for a finite repeat count.
                if (remaining != -1) {
                    remaining -= 1;
                }
            }

            // Reached when the repeats run out or when running was cleared between passes.
            this.outer.audioTrack.stop();
            this.outer.audioTrack.flush();
            this.outer.audioTrack.release();
            this.outer.audioTrack = null;
        }
    }
}
