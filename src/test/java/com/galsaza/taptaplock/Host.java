/*
 * Test harness that plays the system's part for services. Robolectric records startService and
 * stopService calls, and run replays them into one ServiceController per class name. A controller
 * is created on the first start and destroyed on stop or stopSelf. The constructor binds a
 * BillingStandIn to the billing bind intent and sets a solid 90x160 wallpaper bitmap. The touch
 * helpers build MotionEvent streams with explicit timestamps, and waitFor interleaves sleeping
 * with run.
 */
package com.galsaza.taptaplock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android would do it: delivers started and stopped services to one instance
 * per service class, binds the billing stand-in for the billing intent and sets a wallpaper.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Live services keyed by class name. An entry exists from first start until stop, and
     * service() returns null for any class not present here.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    Host() {
        bindBilling(new BillingStandIn(app));
        Bitmap wallpaper = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.rgb(30, 90, 160));
        try {
            WallpaperManager.getInstance(app).setBitmap(wallpaper);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A later call replaces the binder registered for this intent, which is how a test swaps in
     * its own billing before opening an activity.
     */
    void bindBilling(IInAppBillingService.Stub billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Runs the main looper and the services until nothing more is pending. */
    void run() {
        boolean busy = true;
        // Loops until a whole pass finds nothing to start or stop, since a service may post looper
        // work or start and stop others.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Intents without a component are drained but not delivered, yet they still force
                // another pass.
                if (intent.getComponent() != null) {
                    start(intent);
                }
                busy = true;
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                stop(intent.getComponent().getClassName());
                busy = true;
            }
            // Iterates over a copy because stop removes entries from services.
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    stop(name);
                    busy = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            // The first start creates the service. Later starts reuse it and only deliver another
            // onStartCommand.
            if (controller == null) {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void stop(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        // Stopping a service that was never started, or was already destroyed, does nothing.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Waits up to 3 s for work that the app hands to a background thread. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean finished = done.getAsBoolean();
        // At most 60 rounds of 50 ms, about 3 s, with run after each sleep. The assertion fails if
        // done never becomes true.
        for (int i = 0; i < 60 && !finished; i++) {
            Thread.sleep(50);
            run();
            finished = done.getAsBoolean();
        }
        assertTrue(finished);
    }

    /** A finger touching down and lifting, at the given time since the event stream began. */
    static void tap(View view, float x, float y, long start, long at) {
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + at, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + at + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void doubleTap(View view) {
        long start = SystemClock.uptimeMillis();
        tap(view, 100, 100, start, 0);
        // The second tap goes down 150 ms after the first, 120 ms after the first lift, at the
        // same point (100, 100).
        tap(view, 100, 100, start, 150);
    }

    /** A quick swipe in five steps, 10 ms apart. */
    static void fling(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            // Move i lies i/5 of the way along the line. For example, from (0, 0) to (100, 50) the
            // moves fall at (20, 10), (40, 20), (60, 30) and (80, 40).
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** A finger drawing through the given points, 10 ms apart. */
    static void draw(View view, float[][] points) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is the down, the last is the up and the rest are moves. A one-point
            // array yields only a down, with no up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, points[i][0], points[i][1], 0));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }
}
