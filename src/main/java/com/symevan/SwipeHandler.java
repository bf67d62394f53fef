/*
 * Drives a card reader attached through the audio jack. It plays a power tone on one stereo
 * channel, encodes commands on the other and records the reader's replies, passing events to
 * SwipeListeners. powerOn picks parameters from the stored ReaderEnvironment, a test() sweep or
 * the DeviceProfiles defaults, then startDevice builds the PowerSignal, SignalEncoder and
 * SignalRecorder and starts their threads; releaseResources stops and frees them. The connected,
 * powerOn, powerOffRequested, readable and writable flags are polled by busy-wait loops, so other
 * threads must change them. onDestroy must come last: it persists the environment and unregisters
 * the headset receiver.
 */
package com.symevan;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.symevan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.AudioSettings;
import unnamed.CipherCodes;
import unnamed.DeviceParameters;
import unnamed.DeviceProfiles;
import unnamed.HeadsetReceiver;
import unnamed.PowerMonitor;
import unnamed.PowerSignal;
import unnamed.PowerSignalTask;
import unnamed.ReaderEnvironment;
import unnamed.SignalEncoder;
import unnamed.SignalEncoderTask;
import unnamed.SignalRecorder;
import unnamed.SignalRecorderTask;

/**
 * To handle swiping.
 */
public final class SwipeHandler {

    /**
     * Audio stream whose volume is raised to the maximum on connect and on every start, and reset
     * on disconnect.
     */
    public static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * Kept as a raw list, with a cast at every dispatch; add allows duplicates, and a duplicate
     * then gets each event twice. Callbacks run on the thread that fires the event. A listener
     * that adds or removes listeners inside a callback makes the for-each loop throw
     * ConcurrentModificationException.
     */
    private List listeners = new ArrayList<SwipeListener>();

	/** MAG Card */
    public static final int MODE_MAG_CARD = 1;

	/** PBOC IC Card */
    public static final int MODE_IC_CARD = 2;
    /**
     * Defaults to magnetic-card mode. Choosing IC mode clears readonly, because IC commands need
     * the write path.
     */
    private int mode = MODE_MAG_CARD;

    /**
     * Set only by onDeviceConnected and cleared only by onDeviceDisconnected; startDevice refuses
     * to start while it is false.
     */
    private boolean connected = false;
    /**
     * True only from startDevice's start until releaseResources has stopped all three audio
     * workers.
     */
    private boolean powerOn = false;
    /**
     * Abort flag. powerOff sets it, and powerOn, startDevice and test clear it. The wait loops and
     * the test sweep check it so they can stop early.
     */
    private boolean powerOffRequested = false;

    private Context context;
    private PowerSignal powerSignal;
    private SignalEncoder signalEncoder;
    private SignalRecorder recorder;
    private ReaderEnvironment environment;
    private HeadsetReceiver headsetReceiver;
    /**
     * When true, powerOn starts without a SignalEncoder, so writeCipherCode silently does nothing.
     */
    private boolean readonly = false;

    /**
     * Construct method
     * @param $context the context of the Android interaction
     */
    public SwipeHandler(Context context) {
        this.context = context;
        // Holds the tuning parameters and the readable/writable flags that powerOn, test and
        // onDestroy share.
        this.environment = new ReaderEnvironment(this.context);
        this.headsetReceiver = new HeadsetReceiver(this, (byte) 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        // The HEADSET_PLUG receiver stays registered until onDestroy unregisters it.
        this.context.registerReceiver(this.headsetReceiver, filter);
        // Saves the current audio settings before any volume change, so AudioSettings.restore in
        // onDeviceDisconnected and onDestroy has something to return to.
        AudioSettings.save(this.context);
    }

    /**
     * Add a SwipeListener into the listeners.
     * @param $swipeListener the SwipeListener
     */
    public final void addSwipeListener(SwipeListener swipeListener) {
    	listeners.add(swipeListener);
    }

    /**
     * Remove the SwipeListener from the listeners.
     * @param $swipeListener the SwipeListener
     */
    public final void removeSwipeListener(SwipeListener swipeListener) {
    	listeners.remove(swipeListener);
    }

    /**
     * @return   1 means MAGCARD, 2 means ICCARD
     */
    public final int getMode() {
        return this.mode;
    }

    /**
     * Set the mode.
     * Please note that as soon as the mode is ICCARD, the readonly param will be set to false.
     * @param $mode one of the integer: MAGCARD(1) and ICCARD(2)
     */
    public final void setMode(int mode) {
        if (!(mode == MODE_MAG_CARD || mode == MODE_IC_CARD)) {
            // Any value other than 1 or 2 is rejected before the field changes.
            throw new IllegalArgumentException("The mode must be SwipeHandler.MODE_MAG_CARD or SwipeHandler.MODE_IC_CARD");
        }
        this.mode = mode;
        if (mode == MODE_IC_CARD) {
            // Switching back to MAG mode later does not bring back the earlier readonly value.
            setReadonly(false);
        }
    }

    /**
     * If it returns true, only the reading is required when powering on, not the writing.
     * @return
     */
    public final boolean isReadonly() {
        return this.readonly;
    }

    /**
     * Set whether only the reading is required when powering on.
     * @param     $b
     */
    public final void setReadonly(boolean b) {
        this.readonly = b;
    }

    /**
     * If the reader is powered on and readable, return true.
     */
    public final boolean detect() {
        // Checks only the cached flags; no signal is sent to the reader.
        return isPowerOn() && isReadable();
    }

    /**
     * If the reader has been powered on, return true.
     */
    public final boolean isPowerOn() {
        return this.powerOn;
    }

    /**
     * To power on the reader.
     */
    public final void powerOn() {
        // Ends any running session first. This also sets powerOffRequested, which the next line
        // clears so the steps below can go on.
        powerOff();
        this.powerOffRequested = false;
        // Loads the stored environment only when the capability this mode needs is missing:
        // readable for readonly mode, writable otherwise. Example: readonly false, writable false
        // means a load.
        if ((isReadonly() && !isReadable()) || (!isReadonly() && !isWritable())) {
            this.environment.load(this.context);
        }
        // If loading did not supply the needed flag, a full test() sweep runs. That sweep can take
        // many seconds per parameter combination.
        if ((isReadonly() && !isReadable()) || (!isReadonly() && !isWritable())) {
            test();
        }
        // Last fallback. If reading still fails, every parameter is taken from the first profile
        // entries. If reading works but writing is needed and fails, only the command-signal pair
        // is replaced.
        if (!isReadable()) {
            DeviceParameters guessedData = DeviceProfiles.get();
            this.environment.powerFrequency = guessedData.getPowerFrequencies()[0];
            this.environment.powerChannel = guessedData.getPowerChannels()[0];
            short[][] guessedSignals = guessedData.getCommandSignals();
            this.environment.defaultCommandSignal = guessedSignals[0][0];
            this.environment.otherCommandSignal = guessedSignals[0][1];
            this.environment.sampleRate = guessedData.getSampleRates()[0];
        } else if (!isReadonly() && !isWritable()) {
            short[][] initSignals = DeviceProfiles.get().getCommandSignals();
            this.environment.defaultCommandSignal = initSignals[0][0];
            this.environment.otherCommandSignal = initSignals[0][1];
        }
        // A powerOff from another thread during test() leaves this true, and then the reader is
        // not started.
        if (!this.powerOffRequested) {
            int powerFrequency = this.environment.powerFrequency;
            int powerChannel = this.environment.powerChannel;
            boolean writable = !isReadonly();
            short defaultCommandSignal = this.environment.defaultCommandSignal;
            short otherCommandSignal = this.environment.otherCommandSignal;
            int sampleRate = this.environment.sampleRate;
            // Reuses the stored filterSignal. After a test sweep this is 2800, because startDevice
            // writes its arguments into the environment.
            startDevice(powerFrequency, powerChannel, writable, defaultCommandSignal, otherCommandSignal, sampleRate, this.environment.filterSignal);
        }
    }

    /**
     * To power on the reader with the default parameters, without testing.
     */
    public final synchronized void powerOnWithDefaultEnvironment() {
        DeviceParameters initialValues = DeviceProfiles.get();
        short[][] initSignals = initialValues.getCommandSignals();
        // Always writable, using the first profile entries and the current filterSignal. There is
        // no test and no powerOff call first; startDevice's own release ends any previous session.
        startDevice(initialValues.getPowerFrequencies()[0], initialValues.getPowerChannels()[0], true, initSignals[0][0], initSignals[0][1], initialValues.getSampleRates()[0], this.environment.filterSignal);
    }

    private synchronized void startDevice(int powerFrequency, int powerChannel, boolean writable, short defaultCommandSignal, short otherCommandSignal, int sampleRate, short filterSignal) {
        int maxReadTestTime = 1000;
        // Clears a pending abort, then releases any previous session. The release fires onStopped
        // if a session was running.
        this.powerOffRequested = false;
        releaseResources();
        if (!isConnected() || isPowerOn()) {
            // Does nothing while the reader is not plugged in.
            return;
        }
        // Set before any worker starts, so writeCipherCode and the wait loops treat the reader as
        // on from here.
        this.powerOn = true;
        // Stores the arguments in the environment, so the getters, later powerOn calls and
        // onDestroy's persistence all reflect the last session started, including test's trial
        // values.
        this.environment.powerFrequency = powerFrequency;
        this.environment.powerChannel = powerChannel;
        this.environment.defaultCommandSignal = defaultCommandSignal;
        this.environment.otherCommandSignal = otherCommandSignal;
        this.environment.sampleRate = sampleRate;
        this.environment.filterSignal = filterSignal;
        AudioManager audiomanager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Turns the speakerphone off so the tones go to the jack rather than the speaker.
        if (audiomanager.isSpeakerphoneOn()) {
            audiomanager.setSpeakerphoneOn(false);
        }
        AudioSettings.setMaxVolume(this.context, STREAM_TYPE);
        // The encoder always runs at 1320 at 44100, and the power tone always at 44100; only the
        // recorder uses the sampleRate argument.
        int defaultFrequency = 1320;
        int defaultSamplerate = 44100;
        // The power tone and the commands use opposite channels. Example: powerChannel equal to
        // CHANNEL_ONE puts power on ONE and commands on TWO; any other value puts power on TWO and
        // commands on ONE.
        if (powerChannel == AudioSettings.CHANNEL_ONE) {
            this.powerSignal = new PowerSignal(powerFrequency, defaultSamplerate, AudioSettings.CHANNEL_ONE);
            // Without an encoder, writeCipherCode has nothing to write to, which is how read-only
            // sessions and read tests stay silent.
            if (writable) {
                this.signalEncoder = new SignalEncoder(defaultFrequency, defaultSamplerate, AudioSettings.CHANNEL_TWO, defaultCommandSignal, otherCommandSignal);
            } else {
                this.signalEncoder = null;
            }
        } else {
            this.powerSignal = new PowerSignal(powerFrequency, defaultSamplerate, AudioSettings.CHANNEL_TWO);
            if (writable) {
                this.signalEncoder = new SignalEncoder(defaultFrequency, defaultSamplerate, AudioSettings.CHANNEL_ONE, defaultCommandSignal, otherCommandSignal);
            } else {
                this.signalEncoder = null;
            }
        }
        this.recorder = new SignalRecorder(this, sampleRate, filterSignal, "0", 6);
        SignalRecorder recorderTmp = this.recorder;
        if (!recorderTmp.running) {
            // Sets the run flags before the thread starts, so releaseResources's stop handshake
            // sees a consistent state.
            recorderTmp.running = true;
            recorderTmp.stopped = false;
            recorderTmp.started = false;
            new Thread(new SignalRecorderTask(recorderTmp)).start();
        }
        // Waits for the recorder up to 1000 ms on that manufacturer or on SDK 14 and above, and
        // only 50 ms on other devices.
        if ("samsung".equalsIgnoreCase(DeviceUtils.getManufacturer()) || DeviceUtils.getSDKVersion() >= 14) {
            maxReadTestTime = 1000;
        } else {
            maxReadTestTime = 50;
        }
        long start = System.currentTimeMillis();
        // Spins without sleeping until the recorder thread sets started, an abort is requested or
        // the limit passes. Only then does the power tone start, so recording is normally running
        // before the reader gets power.
        while (this.recorder != null && !this.recorder.started && !this.powerOffRequested && System.currentTimeMillis() - start < maxReadTestTime) {
            // Will end when the recorder has started, or the powerOff is requested, or the recorder is empty, or timed out(maxReadTestTime ms)
        }
        if (this.powerSignal != null) {
            PowerSignal signal = this.powerSignal;
            if (!signal.running) {
                signal.running = true;
                signal.stopped = false;
                new Thread(new PowerSignalTask(signal)).start();
            }
        }
        // Fired on the caller's thread while this object's lock is held.
        for (Object swipeListener : listeners) {
        	((SwipeListener) swipeListener).onStarted(new SwipeEvent(this,SwipeEvent.TYPE_STARTED,"Desvice is started!"));
        }
        new PowerMonitor(this, this.powerSignal).start();
    }

    /**
     * To power off the reader.
     */
    public final synchronized void powerOff() {
        // Set before the release, so any test sweep or wait loop that checks the flag stops too.
        this.powerOffRequested = true;
        releaseResources();
    }

    private void releaseResources() {
         // Does nothing when no session is running, so repeated calls and calls before any start
         // are harmless.
         if (this.powerOn) {
            if (this.recorder != null) {
                try {
                    SignalRecorder rTmp = this.recorder;
                    if (rTmp.running) {
                        rTmp.running = false;
                        // Stops each worker by clearing running and spinning until that worker
                        // sets stopped. There is no time limit, so every worker thread must set
                        // stopped once it sees running false.
                        while (!rTmp.stopped) {
                            continue;
                        }
                    }
                    // Each release sits in its own try, so a failure in one still lets the others
                    // run and the fields are still nulled.
                    try {
                        if (rTmp.record != null) {
                            rTmp.record.release();
                        }
                    } catch (Exception e) {
                    }
                    rTmp.record = null;
                    try {
                        if (rTmp.decoder != null) {
                            rTmp.decoder.close();
                        }
                    } catch (Exception e2) {
                    }
                    rTmp.decoder = null;
                } catch (Exception e3) {
                }
            }
            this.recorder = null;
            if (this.signalEncoder != null) {
                try {
                    SignalEncoder eTmp = this.signalEncoder;
                    if (eTmp.running) {
                        eTmp.running = false;
                        while (!eTmp.stopped) {
                            continue;
                        }
                        // Drops commands that were queued but not yet played.
                        eTmp.queue.clear();
                    }
                    try {
                        if (eTmp.track != null) {
                            eTmp.track.release();
                        }
                    } catch (Exception e4) {
                    }
                    eTmp.track = null;
                    eTmp.reset();
                } catch (Exception e5) {
                }
            }
            this.signalEncoder = null;
            if (this.powerSignal != null) {
                try {
                    PowerSignal signal = this.powerSignal;
                    if (signal.running) {
                        signal.running = false;
                        while (!signal.stopped) {
                            continue;
                        }
                    }
                    try {
                        if (signal.track != null) {
                            signal.track.release();
                        }
                    } catch (Exception e6) {
                    }
                    signal.track = null;
                } catch (Exception e7) {
                }
            }
            this.powerSignal = null;
            // Cleared only after the recorder, encoder and power tone have all been released, in
            // that order.
            this.powerOn = false;
            // Fired only when a running session was actually stopped.
            for (Object swipeListener : listeners) {
            	((SwipeListener) swipeListener).onStopped(new SwipeEvent(this,SwipeEvent.TYPE_STOPPED,"Desvice is stopped!"));
            }
        }
    }

    /**
     * If the reader is connected to the smartphone, return true.
     */
    public final boolean isConnected() {
        return this.connected;
    }

    /**
     * To tell SwipeHandler the device has been plugged out.
     * @param handler the SwipeHandler
     */
    public static void onDeviceDisconnected(SwipeHandler handler) {
        // Order matters: the volume is reset and the reader powered off while the jack state is
        // known, then the saved audio settings are restored. onDisconnected fires even if the
        // device was already marked disconnected.
        AudioSettings.resetVolume(handler.context, STREAM_TYPE);
        handler.powerOff();
        AudioSettings.restore(handler.context);
        handler.connected = false;
        for (Object swipeListener : handler.listeners) {
        	((SwipeListener) swipeListener).onDisconnected(new SwipeEvent(handler,SwipeEvent.TYPE_DISCONNECTED,"Device is disconnected!"));
        }
    }

    /**
     * To tell SwipeHandler the device has been plugged in.
     * @param handler
     */
    public static void onDeviceConnected(SwipeHandler handler) {
        // Fires onConnected only on the change from disconnected to connected, so repeated calls
        // are ignored. It does not power the reader on.
        if (!handler.connected) {
            handler.connected = true;
            AudioManager am = (AudioManager) handler.context.getSystemService(Context.AUDIO_SERVICE);
            if (am.isSpeakerphoneOn()) {
                am.setSpeakerphoneOn(false);
            }
            AudioSettings.setMaxVolume(handler.context, STREAM_TYPE);
            for (Object swipeListener : handler.listeners) {
            	((SwipeListener) swipeListener).onConnected(new SwipeEvent(handler,SwipeEvent.TYPE_CONNECTED,"Device is connected!"));
            }
        }
    }

    /**
     * Notifies the listeners of the data read from the reader.
     * @param $dataInText
     */
    public final void onReadData(String dataInText) {
        // Each listener receives its own SwipeEvent carrying the raw text.
        for (Object swipeListener : listeners) {
            ((SwipeListener) swipeListener).onReadData(new SwipeEvent(this, SwipeEvent.TYPE_READDATA, dataInText));
        }
    }

    /**
     * Notifies the listeners of the parsed data.
     * @param $parsedData
     */
    public final void onParseData(String parsedData) {
        for (Object swipeListener : listeners) {
            ((SwipeListener) swipeListener).onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, parsedData));
        }
    }

    /**
     * Clear the stored readable and writable flags of the environment.
     */
    public final void clearEnvironment() {
        // Changes only the persisted flags; the in-memory readable and writable values remain.
        // onDestroy will overwrite these keys with the in-memory values unless they change first.
        SharedPreferences.Editor editor = this.environment.preferences.edit();
        editor.putBoolean("readable", false);
        editor.putBoolean("writable", false);
        editor.commit();
    }

    /**
     * If reading from the reader works, return true.
     */
    public final boolean isReadable() {
        return this.environment.readable;
    }

    /**
     * Set whether reading from the reader works.
     * @param     $b
     */
    public final void setReadable(boolean b) {
        // Changes only the in-memory flag that the wait loops and test poll; it is persisted by
        // onDestroy.
        this.environment.readable = b;
    }

    /**
     * If writing to the reader works, return true.
     */
    public final boolean isWritable() {
        return this.environment.writable;
    }

    /**
     * Set whether writing to the reader works.
     * @param     $b
     */
    public final void setWritable(boolean b) {
        this.environment.writable = b;
    }

    /**
     * The frequency of the power signal.
     */
    public final int getPowerFrequency() {
        return this.environment.powerFrequency;
    }

    /**
     * The audio channel of the power signal.
     */
    public final int getPowerChannel() {
        return this.environment.powerChannel;
    }

    /**
     * The default command signal.
     */
    public final short getDefaultCommandSignal() {
        return this.environment.defaultCommandSignal;
    }

    /**
     * The other command signal.
     */
    public final short getOtherCommandSignal() {
        return this.environment.otherCommandSignal;
    }

    /**
     * Sampling rate of the recorder.
     */
    public final int getSampleRate() {
        return this.environment.sampleRate;
    }

    /**
     * The filter signal of the recorder.
     */
    public final short getFilterSignal() {
        return this.environment.filterSignal;
    }

    /**
     * If the downloading of the environment is enabled, return true.
     */
    public final boolean isDownloadEnvironment() {
        return this.environment.downloadEnvironment;
    }

    /**
     * Set whether enable the downloading function.
     * @param $b
     */
    public final void setDownloadEnvironment(boolean b) {
        this.environment.downloadEnvironment = b;
    }

    /**
     * If the uploading of the environment is enabled, return true.
     */
    public final boolean isUploadEnvironment() {
        return this.environment.uploadEnvironment;
    }

    /**
     * Set whether enable the uploading function.
     * @param $b
     */
    public final void setUploadEnvironment(boolean b) {
        this.environment.uploadEnvironment = b;
    }

    /**
     * Get the version string set by setReaderVersion(String vs)
     */
    public final String getReaderVersion() {
        return this.environment.readerVersion;
    }

    /**
     * This method is for inner being invoked.
     * Set the version string.
     */
    public final void setReaderVersion(String vs) {
        // test() checks this value against a version prefix for one manufacturer when picking
        // command signals.
        this.environment.readerVersion = vs;
    }

    /**
     * To write a cipher code to the reader.
     * @param cipherCode
     */
    public final void writeCipherCode(String cipherCode) {
        if (cipherCode == null || "".equals(cipherCode)) {
            // An empty string is rejected like null.
            throw new IllegalArgumentException("The cipher code must be not null.");
        } else if (cipherCode.toLowerCase().startsWith(CipherCodes.DUKPT_KEY)) {
            if (cipherCode.length() != 83) {
                throw new IllegalArgumentException("The BDK must be 32 digits. the KSN must be 20 digits. e.g. BDK=\"aa aa aa aa bb bb bb bb cc cc cc cc dd dd dd dd\" KSN=\"11 22 33 44 55 66 77 00 00 00\"");
            } else if (!cipherCode.endsWith("00 00 00")) {
                throw new IllegalArgumentException("The last 6 digits of KSN must be 0. e.g. KSN=\"11 22 33 44 55 66 77 00 00 00\"");
            }
        }
        // When not connected, not powered or in a read-only session (no encoder), the code is
        // dropped without an error.
        if (isConnected() && isPowerOn()) {
            if (this.signalEncoder != null) {
                // Starts the encoder thread on the first write of a session. waitBriefly then
                // spins for up to 2 s while the reader stays connected and powered, so the first
                // write of each session is delayed by about 2 s.
                if (!this.signalEncoder.running) {
                	SignalEncoder encoderTmp = this.signalEncoder;
                	if (!encoderTmp.running) {
                		encoderTmp.running = true;
                		encoderTmp.stopped = false;
                		new Thread(new SignalEncoderTask(encoderTmp)).start();
                	}
                	waitBriefly();
                }
                // The trimmed code is handed to the encoder; the call returns before the reader
                // replies.
                this.signalEncoder.write(cipherCode.trim());
            }
        }
    }

    /**
     * To test the parameters of the audio device.
     * @return   if it succeeds in testing, return true; else, return false.
     */
    public final boolean testDevice() {
        return test();
    }

    /**
     * Returns false at once when disconnected, and otherwise powers off before probing. For one
     * manufacturer with a profile, the first profile entries are accepted without probing and both
     * flags are set true. Otherwise every combination of sample rate, power frequency and channel
     * is tried, and the first one that passes is kept in the environment, because startDevice
     * stored its values. Any exception ends the sweep with false.
     */
    public final boolean test() {
        if (!isConnected()) {
            return false;
        }
        if (isPowerOn()) {
            powerOff();
        }
        if (DeviceProfiles.hasProfile() && "coolpad".equalsIgnoreCase(DeviceUtils.getManufacturer())) {
            DeviceParameters initialData = DeviceProfiles.get();
            this.environment.powerFrequency = initialData.getPowerFrequencies()[0];
            this.environment.powerChannel = initialData.getPowerChannels()[0];
            short[][] initSignals = initialData.getCommandSignals();
            this.environment.defaultCommandSignal = initSignals[0][0];
            this.environment.otherCommandSignal = initSignals[0][1];
            this.environment.sampleRate = initialData.getSampleRates()[0];
            setReadable(true);
            setWritable(true);
            return true;
        }
        // powerOff just set this flag, so it must be cleared or the first check in the sweep would
        // fail every combination.
        this.powerOffRequested = false;
        try {
            int[] samplerates = DeviceProfiles.get().getSampleRates();
            int[] powerFrequencys = DeviceProfiles.get().getPowerFrequencies();
            int[] powerChannels = DeviceProfiles.get().getPowerChannels();
            waitBriefly();
            for (int samplerate : samplerates) {
                for (int frequency : powerFrequencys) {
                    for (int powerChannel : powerChannels) {
                        // Unplugging mid-sweep clears both flags and stops all further tries.
                        if (!isConnected()) {
                        	setReadable(false);
                        	setWritable(false);
                            return false;
                        }
                        boolean totalTestSuccess;
                        testing: {
                            if (isConnected() && !this.powerOffRequested) {
                                short[][] commandSignals = DeviceProfiles.get().getCommandSignals();

                                // Test for the ability of reading
                                setReadable(false);
                                setWritable(false);
                                // Read test: no encoder, filter 2800. readable has to be set true
                                // by another thread while waitForReadable polls, for up to 20 s.
                                startDevice(frequency, powerChannel, false, (short) 0, (short) 0, samplerate, (short) 2800);
                                waitForReadable();
                                releaseResources();
                                waitBriefly();
                                // One retry of the read test. If reading still fails, this
                                // combination is abandoned.
                                if (!isReadable() && isConnected()) {
                                    if (!this.powerOffRequested) {
                                        // To test again.
                                        startDevice(frequency, powerChannel, false, (short) 0, (short) 0, samplerate, (short) 2800);
                                        waitForReadable();
                                        releaseResources();
                                    }
                                    if (!isReadable()) {
                                        totalTestSuccess = false;
                                        break testing;
                                    }
                                }

                                // Test for the ability of writing
                                if (!isReadonly() || !isReadable()) {
                                    int i = 0;
                                    while (true) {
                                        // After every command-signal pair has been tried: if
                                        // reading works, writing failed and a profile exists, the
                                        // first profile pair is used and marked writable without
                                        // confirmation. A combination that reads but never writes
                                        // still counts as a success.
                                        if (i >= commandSignals.length) {
                                            if (!isWritable() && isReadable() && DeviceProfiles.hasProfile()) {
                                                short[][] defaultSignals = DeviceProfiles.get().getCommandSignals();
                                                this.environment.defaultCommandSignal = defaultSignals[0][0];
                                                this.environment.otherCommandSignal = defaultSignals[0][1];
                                                setWritable(true);
                                            }
                                            if (!isWritable() && !isReadable()) {
                                                totalTestSuccess = false;
                                                break testing;
                                            }
                                            break;
                                        }
                                        short[] commandSignal = commandSignals[i];
                                        if (!isConnected() || this.powerOffRequested) {
                                            totalTestSuccess = false;
                                            break testing;
                                        }
                                        // Each pair gets a writable session, a VERSION request and
                                        // up to 6 s for writable to turn true. One more request
                                        // follows if it does not.
                                        startDevice(frequency, powerChannel, true, commandSignal[0], commandSignal[1], samplerate, (short) 2800);
                                        writeCipherCode(CipherCodes.VERSION);
                                        waitForWritable();
                                        if (!isWritable() && isConnected() && !this.powerOffRequested) {
                                            writeCipherCode(CipherCodes.VERSION);
                                            waitForWritable();
                                        }
                                        releaseResources();
                                        // For one manufacturer, a matching reader version on the
                                        // first pair marks the result unwritable and jumps to
                                        // index 2, skipping pair 1.
                                        if (DeviceUtils.getManufacturer().equalsIgnoreCase("htc")
                                                && getReaderVersion() != null
                                                && getReaderVersion().startsWith("iMixPay") && i == 0) {
                                            setWritable(false);
                                            i += 2;
                                            continue;
                                        }
                                        // Stops at the first pair where both reading and writing
                                        // work; the environment keeps that pair.
                                        if (isWritable() && isReadable()) {
                                            break;
                                        }
                                        i++;
                                    }
                                }
                                totalTestSuccess = true;
                            } else {
                                totalTestSuccess = false;
                            }
                        }
                        if (totalTestSuccess) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when every combination failed or an exception ended the sweep.
        return false;
    }

    private void waitBriefly() {
        long start = System.currentTimeMillis();
        // Spins without sleeping for up to 2000 ms, and returns at once if the reader is
        // disconnected or not powered.
        while (isConnected() && isPowerOn()) {
            if (System.currentTimeMillis() - start < 2000) {}
            else {
            	break;
            }
        }
    }

    private void waitForReadable() {
        long start = System.currentTimeMillis();
        // Ends when readable turns true, the reader is disconnected or powered off, an abort is
        // requested, or 20000 ms pass.
        while (!isReadable() && isConnected() && isPowerOn() && !this.powerOffRequested) {
            if (System.currentTimeMillis() - start < 20000) {}
            else {
            	break;
            }
        }
    }

    private void waitForWritable() {
        long start = System.currentTimeMillis();
        // Same as waitForReadable, but waits for writable with a 6000 ms limit.
        while (!isWritable() && isConnected() && isPowerOn() && !this.powerOffRequested) {
            if (System.currentTimeMillis() - start < 6000) {}
            else {
            	break;
            }
        }
    }

    /**
     * Powers off the reader, saves the environment and unregisters the receiver.
     */
    public final void onDestroy() {
        // Powers off and restores audio first, then saves the in-memory environment. The shorts
        // are widened into int preferences.
        powerOff();
        AudioSettings.restore(this.context);
        ReaderEnvironment environmentTmp = this.environment;
        SharedPreferences.Editor editor = environmentTmp.preferences.edit();
        editor.putInt("powerfrequency", environmentTmp.powerFrequency);
        editor.putInt("powerchannel", environmentTmp.powerChannel);
        editor.putInt("defaultcommandsignal", environmentTmp.defaultCommandSignal);
        editor.putInt("othercommandsignal", environmentTmp.otherCommandSignal);
        editor.putInt("samplerate", environmentTmp.sampleRate);
        editor.putInt("filtersignal", environmentTmp.filterSignal);
        editor.putBoolean("readable", environmentTmp.readable);
        editor.putBoolean("writable", environmentTmp.writable);
        editor.commit();
        // Uploads the environment only when uploading has been enabled.
        if (environmentTmp.uploadEnvironment) {
            environmentTmp.upload(environmentTmp.createUploadData("senv"));
        }
        // A second onDestroy call makes unregisterReceiver throw IllegalArgumentException, so the
        // handler cannot be reused after this.
        this.context.unregisterReceiver(this.headsetReceiver);
    }
}
