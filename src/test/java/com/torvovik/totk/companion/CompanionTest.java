/*
 * Robolectric tests of the companion screen. The first test turns the companion on in settings.env
 * and fakes a built-in presentation display. It then starts TotkActivity, finds the Presentation
 * on that display, draws its CompanionView and taps through to using an item. The second test
 * gives a CompanionView a fixed source that reports "unsupported" and checks the banner. Both
 * tests wait for the view's poller by moving the main looper's clock on in later(), and read the
 * drawn text through draw(), which refills the shared texts list.
 */
package com.torvovik.totk.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvovik.totk.Host;
import com.torvovik.totk.TotkActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    /**
     * Strings drawn by the latest draw() call; draw() clears the list first, so checks see only
     * one frame.
     */
    private final List<String> texts = new ArrayList<>();

    @Test
    public void gameShowsTheCompanionAndAnItemIsUsed() throws Exception {
        // Settings and an empty index are written before the activity is built, so they exist when
        // it starts.
        Host.write(new File(Host.context().getFilesDir(), "settings.env"), "TOTK_COMPANION=1\n");
        Host.write(new File(AssetStore.root(Host.context()), "index.json"), "{}");
        // A built-in second screen: a presentation display whose product info says built-in.
        int id = ShadowDisplayManager.addDisplay("w640dp-h480dp");
        // The display's info is edited, then pushed back through the shadow's changeDisplay,
        // called by reflection, so the display reports internal type, the presentation flag and a
        // built-in connection.
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(id);
        info.type = Display.TYPE_INTERNAL;
        info.flags |= Display.FLAG_PRESENTATION;
        info.deviceProductInfo = new DeviceProductInfo("Lower", "TVK", "1", 2024,
                DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN);
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, id), ClassParameter.from(DisplayInfo.class, info));

        // setup() takes the activity through create, start and resume.
        Robolectric.buildActivity(TotkActivity.class).setup();
        Host.idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof Presentation && shown.isShowing());
        assertEquals(id, ((Presentation) shown).getDisplay().getDisplayId());
        // The companion view is the first child of the dialog's content frame.
        CompanionView view = (CompanionView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // later() always returns true, so each check first advances the clock one poll and then
        // tests the status.
        Host.waitFor("the game's state", () -> later() && "ready".equals(view.snapshot.status));

        // The map page: the player (gold, no art) sits at the centre while the map follows him.
        Bitmap map = draw(view);
        assertEquals(0xFFF4DC98, map.getPixel((int) view.content.centerX(), (int) view.content.centerY()));
        assertFalse(texts.contains("Waiting for the game…"));

        // Materials tab, its first item (5 fire fruit), then Use.
        tap(shown, view.bar.width() / 9 * 5.5f, view.bar.centerY());
        assertEquals(5, view.page);
        assertEquals(5, view.snapshot.items(4).getJSONObject(0).getInt("count"));
        // 20 pixels inside the grid's top-left corner lands on its first cell.
        tap(shown, view.grid.left + 20, view.grid.top + 20);
        tap(shown, view.button.centerX(), view.button.centerY());
        // The count must drop from 5 to 4, which arrives through later polls.
        Host.waitFor("the used item", () -> later() && view.snapshot.items(4).optJSONObject(0).optInt("count") == 4);
        // draw() never returns null; calling it here redraws, so texts holds the newest frame
        // before the check.
        Host.waitFor("the action's result", () -> later() && draw(view) != null && texts.contains("Fire Fruit: Done · used Obj_FireFruit"));
    }

    @Test
    public void unsupportedSourceShowsItsBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A source that always reports schema 1 with status "unsupported" and refuses every send.
        CompanionView view = new CompanionView(activity, new DataSource() {
            @Override public String read(int full) { return "{\"schema\":1,\"seq\":0,\"status\":\"unsupported\"}"; }
            @Override public boolean send(int generation, int itemId) { return false; }
        });
        activity.setContentView(view);
        Host.waitFor("the source's answer", () -> later() && "unsupported".equals(view.snapshot.status));
        draw(view);
        // The banner must be the only text drawn.
        assertEquals(List.of("Not supported by this game version"), texts);
    }

    /** Lets the clock run one poll (125 ms) on: the poller's thread waits for it. */
    private static boolean later() {
        // Runs every main-looper task that falls due within 125 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
        return true;
    }

    /** Draws the view as the screen would and keeps the text it drew. */
    private Bitmap draw(View view) {
        // Uses the view's laid-out size, so the view must already have a width and height greater
        // than zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        texts.clear();
        view.draw(new Canvas(bitmap) {
            // Only this drawText overload is recorded; text drawn through the other overloads is
            // not collected.
            @Override public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return bitmap;
    }

    /** A finger's tap on the presentation, where touches land. */
    private static void tap(Dialog dialog, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart. Host.idle then runs whatever the tap
        // posted.
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }
}
