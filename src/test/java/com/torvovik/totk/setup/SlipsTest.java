package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;

import com.torvovik.totk.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    /** The "perf" gauge is a half circle from (4,18) to (26,18) of radius 11: it ends at x 26. */
    @Test
    public void halfCircleIconReachesItsEndPoint() {
        RectF bounds = new RectF();
        Icons.get("perf").computeBounds(bounds, true);
        assertEquals(4f, bounds.left, 0.05f);
        assertEquals(26f, bounds.right, 0.05f);
        assertEquals(7f, bounds.top, 0.05f);
    }

    /** With no All files access settings screen, the note names that screen, not the picker. */
    @Test
    public void missingAccessSettingsSaySo() throws Exception {
        Host.installGame();
        Activity activity = Host.launch().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.click(activity, "home:data");
        Host.click(activity, "data:storage");
        Host.click(activity, "access");
        String screen = Host.text(activity);
        assertTrue(screen, screen.contains("The All files access settings are not available on this device."));
        assertFalse(screen, screen.contains(Strings.PICKER_MISSING));
    }

    /** A delete that fails once it runs leaves the rows live, so it can be tried again. */
    @Test
    public void failedDeleteCanBeRetried() throws Exception {
        File game = Host.installGame();
        Activity activity = Host.launch().get();
        Host.click(activity, "home:data");
        Host.click(activity, "data:delete");
        // The worker is held until the lock folder is made unusable, so the delete fails there.
        Field field = SetupActivity.class.getDeclaredField("worker");
        field.setAccessible(true);
        CountDownLatch gate = new CountDownLatch(1);
        ((ExecutorService) field.get(activity)).execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Host.click(activity, "delete");
        File state = new File(activity.getFilesDir(), "state");
        Host.deleteTree(state);
        Host.write(state, "not a folder");
        gate.countDown();
        Host.waitFor("the delete to fail", () -> Host.text(activity).contains("Could not check or close the game"));
        Widgets.Row delete = (Widgets.Row) Host.find(activity, "data:delete");
        assertEquals("Delete imported data", delete.label.getText().toString());
        assertTrue(new File(game, "install.json").isFile());
    }
}
