package com.torvovik.totk;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;

/**
 * Controller vibration and motion for the game.
 *
 * <ul>
 *   <li>Rumble: the game's left/right channels go to a gamepad's vibrators
 *       (one motor gets the stronger of the two), or to the device's own
 *       vibrator when no gamepad has any.</li>
 *   <li>Motion: accelerometer and gyroscope of a gamepad, or of the device
 *       itself, converted to the Switch's axes and handed to the native side.
 *       The device's own sensors are turned with the display's rotation.</li>
 * </ul>
 *
 * <p>Input device changes re-pick the sources on a background handler thread.
 */
final class GameFeedback implements SensorEventListener, InputManager.InputDeviceListener,
        DisplayManager.DisplayListener {
    // Bits of the enabled mask: which layers run.
    /** Rumble from a controller's vibrators or the device's own. */
    static final int RUMBLE = 1;
    /** Motion from the controller's sensors, or the device's without one. */
    static final int MOTION = 2;

    private static final String TAG = "TotkFeedback";

    private final Activity activity;
    private final int enabled;

    private final HandlerThread thread = new HandlerThread("totk-feedback");
    private final Handler handler;
    private final InputManager input;
    private final DisplayManager displays;

    /** Rotation of the activity's display in quarter turns, used to turn the
     *  device's own sensor readings into the screen's frame. */
    private volatile int quarterTurns;

    // The vibrators are guarded by vibratorLock, since rumble() may be called
    // from any thread; the sensor state lives on the handler thread.
    private final Object vibratorLock = new Object();
    /**
     * Starts empty, so rumble() before the first choose() plays nothing.
     */
    private Vibrator[] vibrators = new Vibrator[0];
    /**
     * Differs from every label choose() builds, so the first pass always installs the vibrators it
     * found.
     */
    private String vibratorSource = "";
    private SensorManager sensors;
    private String sensorSource = "";
    private boolean controllerSensors;
    private boolean resumed;

    GameFeedback(Activity activity, int enabled) {
        this.activity = activity;
        this.enabled = enabled;
        thread.start();
        handler = new Handler(thread.getLooper());
        input = activity.getSystemService(InputManager.class);
        displays = activity.getSystemService(DisplayManager.class);
        input.registerInputDeviceListener(this, handler);
        displays.registerDisplayListener(this, handler);
        // The first pick runs on the handler thread, like every later one from the listeners.
        handler.post(this::choose);
    }

    /** Picks the best source for each enabled use independently: the first
     *  gamepad that has it, otherwise the device itself. */
    private void choose() {
        // Null means no gamepad has supplied this yet; the first gamepad with vibrators and the
        // first with motion are picked independently.
        Vibrator[] vibs = null;
        String vibSource = null;
        SensorManager sens = null;
        String sensSource = null;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice pad = InputDevice.getDevice(id);
            if (!gamepad(pad)) continue;
            if (vibs == null) {
                VibratorManager vm = pad.getVibratorManager();
                int[] vids = vm.getVibratorIds();
                // Only the first two vibrators are used. A pad with none leaves vibs null, so a
                // later pad can still supply them.
                if (vids.length == 1) vibs = new Vibrator[] {vm.getVibrator(vids[0])};
                else if (vids.length > 1)
                    vibs = new Vibrator[] {vm.getVibrator(vids[0]), vm.getVibrator(vids[1])};
                // The device id tells two pads of the same model apart.
                if (vibs != null) vibSource = pad.getName() + " #" + id;
            }
            if (sens == null && hasMotion(pad.getSensorManager())) {
                sens = pad.getSensorManager();
                sensSource = pad.getName() + " #" + id;
            }
        }
        // The scan above always runs; the enabled bits only decide which results are applied.
        if ((enabled & RUMBLE) != 0) {
            // The device's own vibrator is looked up only when no gamepad has one.
            Vibrator deviceVib = vibs == null ? deviceVibrator(activity) : null;
            Vibrator[] effective = vibs != null ? vibs
                : deviceVib != null ? new Vibrator[] {deviceVib} : new Vibrator[0];
            String vibLabel = vibs != null ? vibSource + " (" + vibs.length + " motor" + (vibs.length > 1 ? "s)" : ")")
                : deviceVib != null ? "this device" : "none";
            synchronized (vibratorLock) {
                // The label is the identity: a different pad (name and device id) or motor count
                // swaps the set, and an identical label keeps the current vibrators.
                if (!vibLabel.equals(vibratorSource)) {
                    // Old motors are cancelled before the swap so none keeps playing its last
                    // one-shot of up to 300 ms.
                    for (Vibrator v : vibrators) v.cancel();
                    vibrators = effective;
                    vibratorSource = vibLabel;
                    Log.i(TAG, "rumble: " + vibLabel);
                }
            }
        }
        if ((enabled & MOTION) != 0) {
            Display shown = activity.getDisplay();
            // Refreshed on every pick; with no display, the readings are not turned.
            quarterTurns = shown == null ? 0 : shown.getRotation();
            SensorManager measuring = sens != null ? sens : activity.getSystemService(SensorManager.class);
            String measured = sens != null ? sensSource : "this device";
            // While paused, sensors stay off whatever the source.
            if (!resumed) stopSensors();
            else if (sensors == null || !measured.equals(sensorSource)) {
                stopSensors();
                startSensors(measuring, sens != null, measured);
            }
        }
    }

    /**
     * Null when there is no vibrator service or the default vibrator has no hardware.
     */
    private static Vibrator deviceVibrator(Context context) {
        VibratorManager vm = context.getSystemService(VibratorManager.class);
        Vibrator vibrator = vm == null ? null : vm.getDefaultVibrator();
        return vibrator != null && vibrator.hasVibrator() ? vibrator : null;
    }

    /**
     * Virtual devices don't count, and all bits of SOURCE_GAMEPAD must be present, not just some.
     */
    private static boolean gamepad(InputDevice pad) {
        return pad != null && !pad.isVirtual()
            && (pad.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    /** Which capabilities exist on the device itself or on any gamepad
     *  Android can see, as a mask of RUMBLE and MOTION, independent of the
     *  setting. */
    static int hardware(Context context) {
        // Unlike choose(), this ignores the enabled mask; one motor on any gamepad is enough for
        // RUMBLE.
        int mask = deviceVibrator(context) != null ? RUMBLE : 0;
        if (hasMotion(context.getSystemService(SensorManager.class))) mask |= MOTION;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice pad = InputDevice.getDevice(id);
            if (!gamepad(pad)) continue;
            if (pad.getVibratorManager().getVibratorIds().length > 0) mask |= RUMBLE;
            if (hasMotion(pad.getSensorManager())) mask |= MOTION;
        }
        return mask;
    }

    /**
     * Motion needs both sensors; either one alone does not count.
     */
    private static boolean hasMotion(SensorManager manager) {
        return manager != null
            && manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
            && manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    /**
     * Each play lasts 300 ms, so steady rumble needs repeated rumble() calls within that time.
     */
    private static final int ONE_SHOT_MS = 300;
    private static final int ON_OFF_THRESHOLD = 64;  // without amplitude control: on/off only

    private static void play(Vibrator vibrator, int amplitude) {
        try {
            boolean controllable = vibrator.hasAmplitudeControl();
            // Without amplitude control, amplitudes below 64 are off and 64 or more play at the
            // default strength. Zero or negative always cancels.
            if (amplitude <= 0 || (!controllable && amplitude < ON_OFF_THRESHOLD)) {
                vibrator.cancel();
                return;
            }
            // Amplitudes above MAX_AMPLITUDE are clamped, e.g. 300 plays as 255.
            vibrator.vibrate(VibrationEffect.createOneShot(ONE_SHOT_MS,
                controllable ? Math.min(VibrationEffect.MAX_AMPLITUDE, amplitude)
                             : VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (RuntimeException e) {
            // A failing motor is logged and skipped; the other motor still plays.
            Log.w(TAG, "vibration failed", e);
        }
    }

    /**
     * 5000 µs between samples; the system treats the rate as a hint.
     */
    private static final int SAMPLE_US = 5000;  // 200 Hz requested

    private final float[] accel = new float[3];
    private boolean haveAccel;
    /**
     * Reused for every event; touched only on the handler thread.
     */
    private final float[] frame = new float[6];

    private void startSensors(SensorManager manager, boolean controller, String source) {
        if (!hasMotion(manager)) return;
        // Reset so the new source's first gyro sample is not paired with an old source's
        // acceleration.
        haveAccel = false;
        controllerSensors = controller;
        // Both listeners deliver on the handler thread. If either fails, both are removed and
        // sensors stays null, so the next pick tries again.
        if (manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SAMPLE_US, handler)
            && manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SAMPLE_US, handler)) {
            sensors = manager;
            sensorSource = source;
            // The native side hears only after both sensors are registered.
            TotkActivity.nativeMotionLive(true, source
                + (controller ? ", controller frame" : ", screen frame"));
        } else {
            manager.unregisterListener(this);
            Log.w(TAG, "motion sensors of " + source + " could not start");
        }
    }

    private void stopSensors() {
        // A no-op when nothing runs, so the native side is not told twice that motion stopped.
        if (sensors == null) return;
        sensors.unregisterListener(this);
        sensors = null;
        sensorSource = "";
        TotkActivity.nativeMotionLive(false, null);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // Only the latest acceleration is kept; each gyro sample is paired with it.
            System.arraycopy(event.values, 0, accel, 0, 3);
            haveAccel = true;
            break;
        case Sensor.TYPE_GYROSCOPE:
            // No output until an acceleration has arrived, and none for events still queued after
            // stopSensors().
            if (!haveAccel || sensors == null) return;
            // A controller's sensors are already in its own frame; the
            // device's are turned with the display.
            MotionAxes.toSwitch(accel, event.values, controllerSensors ? 0 : quarterTurns, frame);
            // Acceleration x, y, z, then angular rate x, y, z.
            TotkActivity.nativeMotion(frame[0], frame[1], frame[2], frame[3], frame[4], frame[5]);
            break;
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    void pause() {
        // Sensors stop on the handler thread; rumble is cancelled right away on the caller's
        // thread.
        handler.post(() -> { resumed = false; stopSensors(); });
        rumble(0, 0);
    }

    void resume() {
        handler.post(() -> {
            // Set before choose() so that the pick starts the sensors.
            resumed = true;
            choose();
        });
    }

    /** Plays the game's left and right rumble channels; a single motor gets
     *  the stronger of the two. */
    void rumble(int left, int right) {
        synchronized (vibratorLock) {
            // choose() swaps the set under the same lock, so nothing plays on motors it has just
            // cancelled.
            Vibrator[] current = vibrators;
            if (current.length == 1) {
                // E.g. left 100 and right 200 play 200 on the single motor.
                play(current[0], Math.max(left, right));
            } else if (current.length >= 2) {
                play(current[0], left);
                play(current[1], right);
            }
        }
    }

    @Override
    public void onInputDeviceAdded(int deviceId) { choose(); }
    @Override
    public void onInputDeviceRemoved(int deviceId) { choose(); }
    @Override
    public void onInputDeviceChanged(int deviceId) { choose(); }

    @Override
    public void onDisplayChanged(int displayId) {
        Display shown = activity.getDisplay();
        // Only the activity's own display matters; changes on other displays are ignored.
        if (shown != null && shown.getDisplayId() == displayId) {
            quarterTurns = shown.getRotation();
        }
    }
    @Override
    public void onDisplayAdded(int displayId) {}
    @Override
    public void onDisplayRemoved(int displayId) {}

    void close() {
        // The posted stopSensors runs before the thread ends, since quitSafely still handles
        // messages already queued.
        pause();
        input.unregisterInputDeviceListener(this);
        displays.unregisterDisplayListener(this);
        thread.quitSafely();
    }
}
