/*
 * Keeps one Presentation on a presentation-category display picked by DisplayClass.select,
 * recreating it when displays are added, removed or changed and dropping it when the owner
 * activity stops or close is called. Display listener and activity lifecycle callbacks, all
 * delivered on the main looper, funnel into refresh and dismiss, and report coalesces changes into
 * at most one pending call of the changed callback. After a touch ends on the presentation, or
 * when the owner loses top-resumed state, returnInputToOwner moves the owner's task to the front
 * so input goes back to it. Automatic returns are blocked once they repeat rapidly. close must be
 * called to unregister both listeners.
 */
package com.torvovik.totk.companion;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Owns and follows the best available built-in presentation display. */
public final class PresentationController implements DisplayManager.DisplayListener {
    private final Activity owner;
    private final DataSource source;
    private final int initialPage;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DisplayManager displays;
    private Presentation shown;
    /**
     * Id of the display the current presentation was created on, or -1 when nothing is shown.
     */
    private int displayId = -1;
    private boolean closed;
    private boolean stopped;
    private boolean reported;
    /**
     * Set while a report runnable is posted, so a burst of show and dismiss calls yields one
     * callback.
     */
    private boolean reportQueued;
    /**
     * Last shown state passed to the changed callback; a callback runs only when this flips.
     */
    private boolean resumed;
    private boolean topResumed;
    private boolean returnRequested;
    private long returnRequestedAt;
    private boolean returnQueued;
    private boolean touchInProgress;
    /**
     * Starts 1000 ms in the past so the first ownerTopResumed(false) never counts as a rapid
     * repeat.
     */
    private long autoReturnedAt = -1000L;
    private int rapidAutoReturns;
    private boolean autoReturnBlocked;
    /**
     * Cached once found by task id in returnInputToOwner and reused for later moves.
     */
    private ActivityManager.AppTask inputTask;
    /**
     * Posted with a delay by ownerTopResumed; skipped while blocked or while a finger is down, and
     * on success it stamps the time that the rapid-repeat counter measures against.
     */
    private final Runnable autoReturnInput = () -> {
        if (autoReturnBlocked || touchInProgress) return;
        Presentation current = shown;
        if (current == null || !current.isShowing()) return;
        if (returnInputToOwner()) autoReturnedAt = SystemClock.uptimeMillis();
    };
    /**
     * Posted after a touch ends; clearing returnQueued first lets the next touch queue another
     * return.
     */
    private final Runnable returnInput = () -> {
        returnQueued = false;
        returnInputToOwner();
    };
    /**
     * Each callback ignores activities other than the owner.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityStarted(Activity activity) {
            // Stopping dismissed the presentation, so a restart rebuilds it.
            if (activity == owner && stopped) { stopped = false; refresh(); }
        }
        @Override public void onActivityResumed(Activity activity) {
            // A fresh resume lifts any auto-return block and clears the rapid-repeat count.
            if (activity == owner) { resumed = true; resetAutoReturn(); }
        }
        @Override public void onActivityPaused(Activity activity) {
            // Clearing returnRequested drops the 250 ms guard so a later resume can return input
            // at once.
            if (activity == owner) { resumed = false; returnRequested = false; main.removeCallbacks(autoReturnInput); }
        }
        @Override public void onActivityStopped(Activity activity) {
            // Marking stopped before dismiss also makes refresh and pending reports do nothing
            // until restart.
            if (activity == owner) { stopped = true; dismiss(); }
        }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    /**
     * With a null callback report returns at once, so no change notifications are made.
     */
    public PresentationController(Activity owner, DataSource source) {
        this(owner, source, 0, null);
    }

    /** @param initialPage the page the presentation opens on. */
    public PresentationController(Activity owner, DataSource source, int initialPage, Runnable changed) {
        this.owner = owner;
        this.source = source;
        this.initialPage = initialPage;
        this.changed = changed;
        this.displays = (DisplayManager) owner.getSystemService(Context.DISPLAY_SERVICE);
        // Lifecycle callbacks are registered even without a DisplayManager; refresh then returns
        // at once anyway.
        owner.registerActivityLifecycleCallbacks(lifecycle);
        if (displays != null) {
            displays.registerDisplayListener(this, main);
            refresh();
        }
    }

    /**
     * Returns null when the selected id matches none of the candidates.
     */
    private static Display builtInDisplay(DisplayManager displays, Display reference) {
        Display[] candidates = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        int selected = DisplayClass.select(screens(candidates, reference), mainPnp(displays));
        for (Display display : candidates) if (display.getDisplayId() == selected) return display;
        return null;
    }

    private static DisplayClass.Screen[] screens(Display[] candidates, Display reference) {
        DisplayClass.Screen[] screens = new DisplayClass.Screen[candidates.length];
        for (int index = 0; index < candidates.length; index++) {
            Display display = candidates[index];
            DeviceProductInfo info = display.getDeviceProductInfo();
            // A screen is eligible only if it is valid, not private and not the reference display
            // the owner is on; without product info it gets connection type -1 and a null PnP id.
            screens[index] = new DisplayClass.Screen(display.getDisplayId(), display.isValid()
                    && (display.getFlags() & Display.FLAG_PRIVATE) == 0 && (reference == null
                    || display.getDisplayId() != reference.getDisplayId()),
                    info == null ? -1 : info.getConnectionToSinkType(),
                    info == null ? null : info.getManufacturerPnpId());
        }
        return screens;
    }

    /**
     * The default display's manufacturer PnP id, or null when that display or its product info is
     * unavailable.
     */
    private static String mainPnp(DisplayManager displays) {
        Display main = displays.getDisplay(Display.DEFAULT_DISPLAY);
        DeviceProductInfo info = main == null ? null : main.getDeviceProductInfo();
        return info == null ? null : info.getManufacturerPnpId();
    }

    /** Classifies the second screen as seen from the default display. */
    public static int deviceSecondScreen(Context context) {
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        if (displays == null) return DisplayClass.NONE;
        return secondScreen(context, displays.getDisplay(Display.DEFAULT_DISPLAY));
    }

    /**
     * Same candidate list as builtInDisplay, but classify summarises it instead of choosing one
     * display id.
     */
    public static int secondScreen(Context context, Display reference) {
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        // Both entry points return NONE when there is no DisplayManager.
        if (displays == null) return DisplayClass.NONE;
        Display[] candidates = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return DisplayClass.classify(screens(candidates, reference), mainPnp(displays));
    }

    /** Presents on the current built-in display or removes the current presentation. */
    private void refresh() {
        // Once closed, stopped, finishing or destroyed, display events leave the current state
        // untouched.
        if (closed || stopped || displays == null || owner.isFinishing() || owner.isDestroyed()) return;
        Display target = builtInDisplay(displays, owner.getDisplay());
        if (target == null) dismiss();
        else if (target.getDisplayId() != displayId || shown == null || !shown.isShowing()) {
            // dismiss clears the old presentation's dismiss listener first, so its closing does
            // not post another refresh.
            dismiss();
            Presentation next = new Presentation(owner, target) {
                private boolean touching;

                // ACTION_DOWN marks a touch in progress, which suppresses automatic returns; only
                // an ACTION_UP following a DOWN seen here queues a return, and ACTION_CANCEL just
                // clears the flags.
                @Override public boolean dispatchTouchEvent(MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        touching = true;
                        touchInProgress = true;
                        resetAutoReturn();
                    }
                    boolean handled = super.dispatchTouchEvent(event);
                    if (action == MotionEvent.ACTION_CANCEL) {
                        touching = false;
                        touchInProgress = false;
                    }
                    if (touching && action == MotionEvent.ACTION_UP) {
                        touching = false;
                        touchInProgress = false;
                        // The shown == this check stops a replaced presentation from queuing, and
                        // returnQueued keeps it to one posted return.
                        if (shown == this && isShowing() && !returnQueued) {
                            returnQueued = true;
                            main.post(returnInput);
                        }
                    }
                    return handled;
                }

                @Override protected void onCreate(Bundle state) {
                    super.onCreate(state);
                    // inputAccess true adds the not-focusable and not-touch-modal flags in
                    // immersive.
                    immersive(getWindow(), true);
                    CompanionView view = new CompanionView(getContext(), source);
                    view.setPage(initialPage);
                    setContentView(view);
                }
            };
            next.setOnDismissListener(dialog -> {
                // Fires only for the presentation still current, such as when the system dismisses
                // it; state is cleared and refresh is posted to pick a display again.
                if (shown == next) { shown = null; displayId = -1; report(); if (!closed) main.post(this::refresh); }
            });
            shown = next;
            displayId = target.getDisplayId();
            // show throws InvalidDisplayException if the display vanished; dismiss then resets the
            // fields set just above.
            try { next.show(); report(); }
            catch (WindowManager.InvalidDisplayException exception) { Log.w("TotkCompanion", "Presentation display disappeared", exception); dismiss(); }
        }
    }

    /**
     * Fields are cleared before previous.dismiss, and its listener is removed, so dismissing does
     * not re-enter refresh.
     */
    private void dismiss() {
        Presentation previous = shown;
        shown = null;
        displayId = -1;
        touchInProgress = false;
        main.removeCallbacks(autoReturnInput);
        if (previous != null) { previous.setOnDismissListener(null); previous.dismiss(); }
        report();
    }

    /**
     * The posted check compares the state at run time, so a show followed by a dismiss before it
     * runs leaves active equal to reported and makes no call.
     */
    private void report() {
        if (changed == null || reportQueued) return;
        reportQueued = true;
        main.post(() -> {
            reportQueued = false;
            boolean active = shown != null;
            if (!closed && !stopped && active != reported) { reported = active; changed.run(); }
        });
    }

    public boolean showing() { return shown != null; }

    /**
     * Drops every posted runnable; the report that dismiss posts afterwards sees closed and skips
     * the callback.
     */
    public void close() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        owner.unregisterActivityLifecycleCallbacks(lifecycle);
        if (displays != null) displays.unregisterDisplayListener(this);
        dismiss();
    }

    @Override public void onDisplayAdded(int displayId) { refresh(); }
    /**
     * Dismissing the current display's presentation first leaves shown null, so refresh builds a
     * new one, even on the same display.
     */
    @Override public void onDisplayRemoved(int displayId) { if (displayId == this.displayId) dismiss(); refresh(); }
    @Override public void onDisplayChanged(int displayId) { if (displayId == this.displayId) dismiss(); refresh(); }

    /** Tracks the owner's top-resumed state and schedules returning input to the owner task. */
    public void ownerTopResumed(boolean top) {
        topResumed = top;
        main.removeCallbacks(autoReturnInput);
        if (top) {
            returnRequested = false;
        } else {
            // Counts losses of top-resumed state within 1 s of the last automatic return; for
            // example, a return at 5000 ms and a loss at 5400 ms add one, and the third such loss
            // sets the block until resetAutoReturn.
            rapidAutoReturns = SystemClock.uptimeMillis() - autoReturnedAt < 1_000L
                    ? rapidAutoReturns + 1 : 0;
            if (rapidAutoReturns >= 3) autoReturnBlocked = true;
            if (!autoReturnBlocked && !touchInProgress) {
                // The 300 ms delay is cancelled by a later call or by pausing.
                main.postDelayed(autoReturnInput, 300L);
            }
        }
    }

    private void resetAutoReturn() {
        main.removeCallbacks(autoReturnInput);
        rapidAutoReturns = 0;
        autoReturnedAt = -1000L;
        autoReturnBlocked = false;
    }

    /**
     * Moves the owner's task to the front only while the owner is resumed, focused, not
     * top-resumed and the top activity of its own task; a second move within 250 ms of a request
     * is refused.
     */
    private boolean returnInputToOwner() {
        if (closed || stopped || !resumed || topResumed) return false;
        if (returnRequested && SystemClock.uptimeMillis() - returnRequestedAt < 250L) return false;
        if (!owner.hasWindowFocus() || owner.isFinishing() || owner.isDestroyed()) return false;
        try {
            if (inputTask == null) {
                ActivityManager activityManager = owner.getSystemService(ActivityManager.class);
                if (activityManager == null) return false;
                for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                    // The app task whose id equals the owner's task id is the one moved.
                    if (task.getTaskInfo().taskId == owner.getTaskId()) { inputTask = task; break; }
                }
            }
            if (inputTask == null || !owner.getComponentName().equals(inputTask.getTaskInfo().topActivity)) return false;
            returnRequested = true;
            returnRequestedAt = SystemClock.uptimeMillis();
            inputTask.moveToFront();
            return true;
        } catch (IllegalArgumentException | SecurityException exception) {
            returnRequested = false;
            Log.w("TotkCompanion", "Could not return controller focus to the owner task", exception);
            return false;
        }
    }

    /** Shared immersive presentation window setup. */
    public static void immersive(Window window, boolean inputAccess) {
        View decor = window.getDecorView();
        window.setFormat(PixelFormat.OPAQUE);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Not-focusable keeps key input with the owner's window, and not-touch-modal passes
        // touches outside this window to windows behind it.
        if (inputAccess) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Zero disables window transition animations.
        window.setWindowAnimations(0);
        // Sticky immersive mode hides the status and navigation bars, with layout sized as if they
        // were absent.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
