/*
 * Robolectric tests that run TotkActivity and SetupActivity side by side and check two things:
 * what reached the game, read from totk.log in the app's files directory, and what setup shows.
 * Before each test a game is installed, and each test builds the game activity from the intent the
 * app itself started, through game(Intent). Tests then check marker files under state/, shadowed
 * sensors, vibrators and input devices, dialogs and a bound control service. Where settings.env
 * matters, it is written before the game activity is built.
 */
package com.torvovik.totk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.hardware.input.InputSensorInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torvovik.totk.setup.SetupActivity;
import com.torvovik.totk.stubs.ExternalStorageProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    /**
     * The app's files directory, set before each test. The log, the state markers and settings.env
     * are all resolved against it.
     */
    private File files;

    @Before
    public void installedGame() throws Exception {
        files = Host.context().getFilesDir();
        Host.installGame();
    }

    /** Builds the activity the app started, as the system would. */
    private static ActivityController<TotkActivity> game(Intent intent) {
        // A missing intent, or one aimed at another class, fails here, at the point where the app
        // started the wrong thing.
        assertNotNull("nothing was started", intent);
        assertEquals(TotkActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TotkActivity> controller = Robolectric.buildActivity(TotkActivity.class, intent);
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        controller.setup();
        Host.idle();
        return controller;
    }

    private static ActivityController<TotkActivity> game() {
        // A plain explicit intent with no extras, like a launch from the launcher.
        return game(new Intent(Host.context(), TotkActivity.class));
    }

    /**
     * A file that is missing or cannot be read comes back as an empty string, so contains checks
     * fail and waitFor polls keep trying rather than throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** What reached the game, from its log. */
    private String gameLog() {
        return read(new File(files, "totk.log"));
    }

    /** Start game on HOME writes the start marker and starts TotkActivity; setup then sees it. */
    @Test
    public void startGameFromHome() {
        ActivityController<SetupActivity> setup = Host.launch();
        Host.click(setup.get(), "home:start");
        // The marker is already on disk before the game activity exists.
        assertTrue(new File(files, "state/game-starting").exists());
        assertTrue(setup.get().isFinishing());
        // The intent setup started must target TotkActivity; game(Intent) checks that and builds
        // it.
        game(shadowOf(setup.get()).getNextStartedActivity());
        assertFalse("the game removes the start marker", new File(files, "state/game-starting").exists());
        // A fresh setup launch, made after the game has started, must report the game as running
        // and offer close-game.
        SetupActivity menu = Host.launch().get();
        Host.click(menu, "home:data");
        assertTrue(Host.text(menu).contains("still running in the background"));
        assertEquals(View.VISIBLE, Host.find(menu, "close-game").getVisibility());
    }

    /**
     * A blocked action asks to close the game; the game answers, lets go and the action runs,
     * also after the game was entered again from the settings over it.
     */
    @Test
    public void closeGameToUnblockAnAction() throws Exception {
        ActivityController<TotkActivity> game = game();
        SetupActivity shortcut = Host.launch().get();
        // The shortcut's settings request goes to the already running game through newIntent, so
        // no second game is created.
        GameLaunch.startSettings(shortcut);
        game.newIntent(shadowOf(shortcut).getNextStartedActivity());
        // The game answers by starting setup over itself, and that setup is launched here.
        SetupActivity settings = Host.start(shadowOf(game.get()).getNextStartedActivity()).get();
        // START in those settings writes the start marker again and sends a request back to the
        // game.
        Host.key(settings, KeyEvent.KEYCODE_BUTTON_START);
        assertTrue(new File(files, "state/game-starting").exists());
        game.newIntent(shadowOf(settings).getNextStartedActivity());
        Application app = (Application) Host.context();
        // Binding to GameControlService is routed to a real instance built here, so the close
        // request reaches actual service code.
        ComponentName control = new ComponentName(app, GameControlService.class);
        IBinder binder = Robolectric.buildService(GameControlService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(control, binder);
        SetupActivity menu = Host.launch().get();
        Host.click(menu, "home:data");
        Host.click(menu, "data:delete");
        // While the game runs, delete is blocked, so its confirmation is not shown yet.
        assertFalse(Host.text(menu).contains("Delete imported data?"));
        Host.click(menu, "close-game");
        // Pressing close-game starts the control service.
        assertEquals(control, shadowOf(app).getNextStartedService().getComponent());
        // The close poll runs every 200 ms of the main looper's clock.
        Host.waitFor("the game to close", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The confirmation appears only once the game has let go, which shows the blocked
            // delete went through.
            return Host.text(menu).contains("Delete imported data?");
        });
        assertTrue(gameLog().contains("closed on request"));
        // Exactly one connection was unbound, so the binding used to ask the game was released.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** The game asks for text: OK stays off under the minimum, and OK hands the text to the game. */
    @Test
    public void gameAsksForText() {
        TotkActivity game = game().get();
        // Request id 7 comes back in the log line "text 7 Epona". By this test's own doc, 2 and 10
        // bound the allowed length.
        game.showTextInput(7, "Name your horse", "", 2, 10, false, false, 1);
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText entry = (EditText) dialog.getCurrentFocus();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        entry.setText("E");
        // "E" has length 1, below the minimum of 2, so OK stays disabled.
        assertFalse(ok.isEnabled());
        entry.setText("Epona");
        // "Epona" has length 5, inside 2 to 10, so OK turns on.
        assertTrue(ok.isEnabled());
        ok.performClick();
        Host.idle();
        assertTrue(gameLog(), gameLog().contains("text 7 Epona\n"));
    }

    /** Rumble plays on the device's vibrator; with motion on, sensor samples reach the game. */
    @Test
    public void rumbleAndMotion() throws Exception {
        // Rumble and motion are switched on before the game is built.
        Host.write(new File(files, "settings.env"), "TOTK_RUMBLE=1\nTOTK_GYRO=1\n");
        SensorManager sensors = Host.context().getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Both sensors are registered before the game starts, so the game can find them when it
        // turns motion on.
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(gyro);
        Vibrator vibrator = Host.context().getSystemService(VibratorManager.class).getDefaultVibrator();
        TotkActivity game = game().get();
        // The game logs that motion is live on the device's own sensors in the screen frame;
        // samples sent before that point could be missed.
        Host.waitFor("motion to go live", () -> gameLog().contains("motion live this device, screen frame"));
        game.rumble(100, 200);
        assertTrue(shadowOf(vibrator).isVibrating());
        // 9.81 on z comes out as -1.000, the third value after "motion"; 0.5 on the gyro's x comes
        // out as 0.500, the fifth value.
        shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(accel, 3, 1, new float[] {0, 0, 9.81f}));
        shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(gyro, 3, 2, new float[] {0.5f, 0, 0}));
        // Accel in g with the sign turned, then the gyro in rad/s, in the game's axes.
        assertTrue(gameLog(), gameLog().matches("(?s).*\\nmotion \\S+ \\S+ -1\\.000 \\S+ 0\\.500 \\S+\\n.*"));
    }

    /** Two pads of one model: when the pad serving rumble and motion goes, the other takes both over. */
    @Test
    @Config(shadows = ShadowPads.class)
    public void samePadModelTakesOver() throws Exception {
        Host.write(new File(files, "settings.env"), "TOTK_RUMBLE=1\nTOTK_GYRO=1\n");
        InputManager input = Host.context().getSystemService(InputManager.class);
        // Pads 11 and 12 share the name "Pad", are gamepads and have sensors. ShadowPads gives
        // each of them two motors and two sensors.
        for (int id : new int[] {11, 12}) {
            shadowOf(input).addInputDevice(new InputDevice.Builder().setId(id).setName("Pad")
                    .setSources(InputDevice.SOURCE_GAMEPAD).setHasSensor(true).build());
        }
        TotkActivity game = game().get();
        // Motion first comes from a pad, in the controller frame.
        Host.waitFor("motion from a pad", () -> gameLog().contains(", controller frame"));
        // This only drops pad 11 from the shadow's device list; listeners are told separately
        // below.
        shadowOf(input).removeInputDevice(11);
        // Tells the listeners as the system does: MSG_DEVICE_REMOVED (2) for pad 11.
        Method removed = InputManagerGlobal.class.getDeclaredMethod("sendMessageToInputDeviceListenersLocked",
                int.class, int.class);
        // The method is private to InputManagerGlobal, so it is opened before it is invoked.
        removed.setAccessible(true);
        removed.invoke(InputManagerGlobal.getInstance(), 2, 11);
        Host.waitFor("motion from the other pad",
                () -> gameLog().split(", controller frame", -1).length == 3);
        // Vibrations recorded before this point are dropped, so only this rumble is checked.
        ShadowPads.played.clear();
        game.rumble(100, 200);
        // Two vibrate calls, both on pad 12, and none on the removed pad 11.
        assertEquals(List.of(12, 12), ShadowPads.played);
    }

    /** Pads for the test above: each has two motors, and each vibration is noted by its pad's id. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class ShadowPads extends ShadowInputManagerGlobal {
        /**
         * A thread-safe list shared by every shadow instance and the test. Any thread that calls
         * vibrate can add to it, and the test can then read it.
         */
        static final List<Integer> played = new CopyOnWriteArrayList<>();

        @Implementation
        protected int[] getVibratorIds(int deviceId) {
            // Every device id gets the same two motor ids.
            return new int[] {0, 1};
        }

        @Implementation
        protected void vibrate(int deviceId, VibrationEffect effect, IBinder token) {
            // Only the device id is kept; the effect is ignored.
            played.add(deviceId);
        }

        /**
         * Cancelling does nothing, so played keeps every vibration recorded.
         */
        @Implementation
        protected void cancelVibrate(int deviceId, IBinder token) {
        }

        @Implementation
        protected InputSensorInfo[] getSensorList(int deviceId) {
            // Each pad reports one accelerometer and one gyroscope.
            return new InputSensorInfo[] {sensor(deviceId, Sensor.TYPE_ACCELEROMETER),
                sensor(deviceId, Sensor.TYPE_GYROSCOPE)};
        }

        /** A pad's sensor carries the pad's id. */
        private static InputSensorInfo sensor(int deviceId, int type) {
            // The device id goes in the last argument, so samples from pad 11 and pad 12 can be
            // told apart.
            return new InputSensorInfo("Pad sensor " + type, "Pads", 1, type, type, 100, 0.01f, 1, 5000, 0, 0,
                    "", "", 20000, 0, deviceId);
        }
    }

    /** A game error opens setup, which shows that the game stopped and why. */
    @Test
    public void gameErrorOpensSetup() {
        TotkActivity game = game().get();
        // Reporting the error makes the game start setup, which is launched next.
        game.showGameError("The graphics driver stopped responding.");
        SetupActivity menu = Host.start(shadowOf(game).getNextStartedActivity()).get();
        String text = Host.text(menu);
        assertTrue(text, text.contains("The game stopped"));
        // Setup shows the game's own message with a line saying the saves are kept.
        assertTrue(text, text.contains("The graphics driver stopped responding. Your saves are kept"));
    }

    /**
     * Settings over the game: OPEN_SETTINGS reaches the running game, which opens setup on itself;
     * a request that starts the game is served as well.
     */
    @Test
    public void settingsOverTheGame() {
        ActivityController<TotkActivity> game = game();
        SetupActivity shortcut = Host.launch().get();
        GameLaunch.startSettings(shortcut);
        game.newIntent(shadowOf(shortcut).getNextStartedActivity());
        Intent settings = shadowOf(game.get()).getNextStartedActivity();
        // The extra marks this setup as running over the game.
        assertTrue(settings.getBooleanExtra("com.torvovik.totk.setup.IN_GAME_TASK", false));
        SetupActivity menu = Host.start(settings).get();
        // Setup stays open over the game instead of finishing at once.
        assertFalse(menu.isFinishing());
        assertNotNull(Host.find(menu, "home:graphics"));

        // Once the game is destroyed, the same shortcut request must start the game fresh.
        game.pause().stop().destroy();
        GameLaunch.startSettings(shortcut);
        TotkActivity started = game(shadowOf(shortcut).getNextStartedActivity()).get();
        // The newly started game opens settings over itself, so the request is served even though
        // no game was running.
        assertTrue(shadowOf(started).getNextStartedActivity().getBooleanExtra("com.torvovik.totk.setup.IN_GAME_TASK", false));
    }

    /** The game asks for the pre-rotation hint; it gets one for its epoch, and epoch 0 only detaches. */
    @Test
    public void preRotationHintReachesTheGame() {
        TotkActivity game = game().get();
        game.updatePresentPrerotate(3);
        // The expected hint is read from the window's root surface control. The log line must
        // carry epoch 3 and this hint.
        int hint = game.getWindow().getDecorView().getRootSurfaceControl().getBufferTransformHint();
        assertTrue(gameLog(), gameLog().contains("transform hint 3 " + hint + "\n"));
        game.updatePresentPrerotate(0);
        // Epoch 0 only detaches, so no hint line is written for it.
        assertFalse(gameLog().contains("transform hint 0 "));
    }

    /** An in-game save (the game saves when it loses focus) reaches the save folder through the watcher. */
    @Test
    public void inGameSaveReachesTheSaveFolder() throws Exception {
        Host.documentsProvider();
        File folder = new File(Environment.getExternalStorageDirectory(), "Saves");
        folder.mkdirs();
        SetupActivity menu = Host.launch().get();
        Host.click(menu, "home:saves");
        Host.click(menu, "saves:folder");
        // This feeds the folder picker's answer back to setup as a tree URI for the Saves folder.
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,
                        ExternalStorageProvider.documentId(folder))));
        // The sync message appears only after setup has taken the folder.
        Host.waitFor("the folder to be set", () -> Host.text(menu).contains("Saves are in sync"));
        ActivityController<TotkActivity> game = game();
        game.windowFocusChanged(true);
        // Losing focus after having it is what makes the game save; pause and stop follow, as when
        // the game is left.
        game.windowFocusChanged(false);
        game.pause().stop();
        // Pushed saves go under "TotK Native saves" in the chosen folder, keeping the game's own
        // slot layout.
        File pushed = new File(folder, "TotK Native saves/g1/slot_00/progress.sav");
        Host.waitFor("the in-game save in the folder", () -> read(pushed).contains("Obj_FireFruit 5"));
    }
}
