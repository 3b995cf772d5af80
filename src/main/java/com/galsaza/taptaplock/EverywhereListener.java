/*
 * Shows a full-screen floating window (via the StandOut library) that turns touch input into
 * user-configured actions. getSharedPrefs runs first in createAndAttachView, and its actionType
 * picks the mode: 0 builds a gesture overlay plus a tap, long-press and fling detector; any other
 * value builds a four-quadrant knock pad whose sequences are looked up in KnockDB. Both modes end
 * in knockrAction, which launches an intent URI through opening on a background thread, closes the
 * window, or does nothing. The swipe handlers set enterAnim and exitAnim, which opening and
 * getCloseAnimation later read, so those handlers must run before knockrAction.
 */
package com.galsaza.taptaplock;

import android.app.ActivityOptions;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStore;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.GestureDetectorCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class EverywhereListener extends StandOutWindow implements GestureOverlayView.OnGesturePerformedListener,
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    /**
     * Minimum fling travel and speed, compared in onFling against MotionEvent coordinates (pixels)
     * and fling velocity (pixels per second); both must be exceeded.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    /**
     * Preference keys under which the chosen action for each input is stored, read in
     * getSharedPrefs.
     */
    static final String DOUBLE_TAP = "doubletap";
    static final String LONG = "long";
    static final String LEFT = "left";
    static final String RIGHT = "right";
    static final String UP = "up";
    static final String DOWN = "down";
    static final String SCREEN = "screen";
    static final String CAPACITIVE_BUTTONS = "capactiveButtons";
    static final String DOWN_ARROW = "downarrow";
    static final String UP_ARROW = "uparrow";
    static final String LEFT_ARROW = "leftarrow";
    static final String RIGHT_ARROW = "rightarrow";
    static final String CLOCK_CIRCLE = "clockcircle";
    static final String COUNTER_CIRCLE = "countercircle";
    static final String DOUBLE_DOWN_ARROW = "doubledownarrow";
    static final String DOUBLE_UP_ARROW = "doubleuparrow";
    static final String DOUBLE_COUNTER_CIRCLE = "doublecountercircle";
    static final String DOUBLE_CLOCK_CIRCLE = "doubleclockcircle";
    /**
     * Entry names in the raw gesture library, matched in gestureDecider; they differ from the
     * preference keys above by their spaces, so the two sets cannot be swapped.
     */
    static final String G_DOWN_ARROW = "down arrow";
    static final String G_UP_ARROW = "up arrow";
    static final String G_LEFT_ARROW = "left arrow";
    static final String G_RIGHT_ARROW = "right arrow";
    static final String G_CLOCK_CIRCLE = "clock circle";
    static final String G_COUNTER_CIRCLE = "counter circle";
    static final String G_DOUBLE_DOWN_ARROW = "double down arrow";
    static final String G_DOUBLE_UP_ARROW = "double up arrow";
    static final String G_DOUBLE_COUNTER_CIRCLE = "double counter circle";
    static final String G_DOUBLE_CLOCK_CIRCLE = "double clock circle";
    static final String BATTERY = "battery";
    /**
     * UNLOCK, SCREEN_ON and NOTHING are action values that knockrAction treats specially; any
     * other stored value is taken as an intent URI.
     */
    static final String UNLOCK = "unlock";
    static final String SCREEN_ON = "screenOn";
    static final String NOTHING = "nothing";
    /**
     * KNOCKR_EVERYWHERE_ACTION holds the mode, where 0 means gestures and any other value means
     * knocks.
     */
    static final String KNOCKR_SETTS = "knockrsettings";
    static final String KNOCKR_EVERYWHERE_ACTION = "everywhereaction";
    static final String TIMEOUT = "timeout";
    /**
     * Set to this service in createAndAttachView and used for toasts, the database, activity
     * options and static window closing.
     */
    Context lockscreenContext;
    float x, y;
    /**
     * Action strings loaded by getSharedPrefs; knockCode accumulates the quadrant digits of the
     * current knock sequence.
     */
    String DT, Left, Right, Up, Down, DownA, UpA, LeftA, RightA, Clock, DClock, Counter,
            DCounter, Long, DoubleUp, DoubleDown, knockCode;
    /**
     * knockLength counts the knocks in the current sequence, and 0 means the next knock starts a
     * new sequence.
     */
    int enterAnim, exitAnim, orientation, knockLength, actionType;
    /**
     * gDetected keeps a single recognised gesture from triggering more than one action.
     */
    boolean battery, configChange, pocketed, capacitiveButtons, screen, gDetected;
    long timeout;
    RelativeLayout touchArea;
    SharedPreferences settings;
    /**
     * The pending end-of-sequence countdown; each knock replaces it.
     */
    CountDownTimer timer;
    private KnockDB db;
    private GestureLibrary gestureLib;
    private GestureDetectorCompat mlDetector;

    @Override
    public String getAppName() {
        return "Knockr";
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_launcher;
    }

    /**
     * Loads settings before building a view, because actionType decides which view is created.
     */
    @Override
    public void createAndAttachView(final int id, FrameLayout frame) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getSharedPrefs();
        lockscreenContext = this;
        if (actionType == 0) {
            createGestureView(inflater, frame, id);
        } else {
            createKnockView(inflater, frame, id);
        }
    }

    /**
     * Each call opens a fresh KnockDB and clears any half-entered sequence before the pad is
     * inflated into the frame.
     */
    private void createKnockView(LayoutInflater inflater, FrameLayout frame, final int thisID) {
        db = new KnockDB(lockscreenContext);
        knockLength = 0;
        knockCode = "";
        final View view = inflater.inflate(R.layout.everywhere_listen, frame, true);
        touchArea = (RelativeLayout) view.findViewById(R.id.llETouchArea);
        // Alpha 200 of 255 gives a black overlay that is about 78% opaque, dimming whatever lies
        // beneath.
        touchArea.setBackgroundColor(Color.argb(200, 0, 0, 0));
        RelativeLayout rlKB = (RelativeLayout) view
                .findViewById(R.id.rlEverywhereKnocks);
        if (rlKB != null) {
            rlKB.setBackground(getResources().getDrawable(R.drawable.knock_corners));
        }
        setQuadrants(view);
        final ImageView close = (ImageView) view.findViewById(R.id.ivEverywhereClose);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close(thisID);
                // Detaching the listener stops a second tap from calling close again while the
                // window animates out.
                close.setOnClickListener(null);
            }
        });
    }

    /**
     * Gives the four quadrant views touch feedback and wires each one to append its digit to the
     * knock sequence.
     */
    private void setQuadrants(final View view) {
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
            /* Obtain a styled attributes container */
        TypedArray a = obtainStyledAttributes(attrs);
            /* Get the Drawables from our styled attrs */
        Drawable selectedKnockDrawable1 = a.getDrawable(0);
        // The drawable is fetched four times so that each quadrant has its own object and pressed
        // state is not shared between views.
        Drawable selectedKnockDrawable2 = a.getDrawable(0);
        Drawable selectedKnockDrawable3 = a.getDrawable(0);
        Drawable selectedKnockDrawable4 = a.getDrawable(0);
            /* Don't forget to recycle the TypedArray */
        a.recycle();
        LinearLayout llk1 = (LinearLayout) view
                .findViewById(R.id.llEverywhereKnock1);
            llk1.setBackground(selectedKnockDrawable1);
        llk1.setOnClickListener(new View.OnClickListener() {

            // The first knock opens a 1000 ms window; each later knock cancels the running timer
            // and starts a 400 ms one. Example: tapping 1, 3, 2 quickly leaves knockCode "1, 3, 2"
            // and knockLength 3, and the lookup runs 400 ms after the last tap.
            @Override
            public void onClick(View v) {
                long time = 1000;
                if (knockLength == 0) {
                    knockCode = "1";
                    knockLength += 1;
                    createTimer(time);
                } else {
                    time = 400;
                    timer.cancel();
                    knockCode += ", 1";
                    knockLength += 1;
                    createTimer(time);
                }
            }
        });
        // Same logic as quadrant 1, appending digit 2.
        LinearLayout llk2 = (LinearLayout) view
                .findViewById(R.id.llEverywhereKnock2);
        llk2.setBackground(selectedKnockDrawable2);
        llk2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long time = 1000;
                if (knockLength == 0) {
                    knockCode = "2";
                    knockLength += 1;
                    createTimer(time);
                } else {
                    time = 400;
                    timer.cancel();
                    knockCode += ", 2";
                    knockLength += 1;
                    createTimer(time);
                }
            }
        });
        // Same logic as quadrant 1, appending digit 3.
        LinearLayout llk3 = (LinearLayout) view
                .findViewById(R.id.llEverywhereKnock3);
        llk3.setBackground(selectedKnockDrawable3);
        llk3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long time = 1000;
                if (knockLength == 0) {
                    knockCode = "3";
                    knockLength += 1;
                    createTimer(time);
                } else {
                    time = 400;
                    timer.cancel();
                    knockCode += ", 3";
                    knockLength += 1;
                    createTimer(time);
                }
            }
        });
        // Same logic as quadrant 1, appending digit 4.
        LinearLayout llk4 = (LinearLayout) view
                .findViewById(R.id.llEverywhereKnock4);
        llk4.setBackground(selectedKnockDrawable4);
        llk4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long time = 1000;
                if (knockLength == 0) {
                    knockCode = "4";
                    knockLength += 1;
                    createTimer(time);
                } else {
                    time = 400;
                    timer.cancel();
                    knockCode += ", 4";
                    knockLength += 1;
                    createTimer(time);
                }
            }
        });
    }

    /**
     * Tick interval equals the total time, so only onFinish matters; it runs once when no further
     * knock arrives in time.
     */
    private void createTimer(long time) {
        timer = new CountDownTimer(time, time) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Sequences of one or two knocks are dropped without a lookup. Example: tapping 2,
                // 4 and then waiting resets knockLength with no toast.
                if (knockLength >= 3) {
                    try {
                        db.open();
                        // A non-null result from the database is the action stored for this code
                        // and is passed to knockrAction.
                        String app = db
                                .KnockEntered(knockCode);
                        if (app != null) {
                            knockrAction(app);
                        } else {
                            // The invalid-code toast is shown only when no StandOut window with id
                            // 12 exists.
                            if (!isExistingId(12)) {
                                String noKnock = getResources().getString(R.string.invalid_knock) + " " +
                                        knockCode;
                                Toast.makeText(lockscreenContext, noKnock,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        db.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Reset on every finish, so the next tap starts a new knockCode rather than
                // appending to the old one.
                knockLength = 0;
            }
        }.start();
    }

    /**
     * The inflated layout is attached inside the gesture overlay, and the overlay, not the layout,
     * is added to the frame.
     */
    private void createGestureView(LayoutInflater inflater, FrameLayout frame, final int thisID) {
        GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
        View view = inflater.inflate(R.layout.everywhere_listen, gestureOverlayView);
        gestureOverlayView.addOnGesturePerformedListener(this);
        // An angle threshold of 0 lets straight strokes count as gestures, which the arrow shapes
        // need.
        gestureOverlayView.setGestureStrokeAngleThreshold(0.0f);
        // A gesture may consist of several strokes, as the double arrows and circles need.
        gestureOverlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        gestureOverlayView.setFadeEnabled(true);
        // The drawn stroke fades 500 ms after drawing ends.
        gestureOverlayView.setFadeOffset(500);
        gestureOverlayView.setGestureColor(Color.WHITE);
        // Strokes are drawn white only once they count as a gesture.
        gestureOverlayView.setUncertainGestureColor(Color.TRANSPARENT);
        // Loads the recogniser's templates from the raw resource once per view creation.
        gestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
        gestureLib.load();
        // Rotated or re-ordered strokes do not match the same entry.
        gestureLib.setOrientationStyle(GestureStore.ORIENTATION_SENSITIVE);
        gestureLib.setSequenceType(GestureStore.SEQUENCE_SENSITIVE);
        frame.addView(gestureOverlayView);
        touchArea = (RelativeLayout) view.findViewById(R.id.llETouchArea);
        touchArea.setBackgroundColor(Color.argb(200, 0, 0, 0));
        // One detector per instance; the last gesture view created replaces it.
        mlDetector = new GestureDetectorCompat(this, this);
        mlDetector.setOnDoubleTapListener(this);
        // Every touch on the dimmed area is fed to the tap and fling detector and consumed.
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mlDetector.onTouchEvent(event);
                return true;
            }
        });
        // Unlike the knock view, this close listener stays attached after the window closes.
        final ImageView close = (ImageView) view.findViewById(R.id.ivEverywhereClose);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close(thisID);
            }
        });
    }

    /**
     * Re-read on every view creation, so changed settings apply the next time the window is shown.
     * By default a double tap unlocks and every other input does nothing.
     */
    private void getSharedPrefs() {
        settings = getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
        DT = settings.getString(DOUBLE_TAP, UNLOCK);
        Left = settings.getString(LEFT, NOTHING);
        Right = settings.getString(RIGHT, NOTHING);
        Up = settings.getString(UP, NOTHING);
        Down = settings.getString(DOWN, NOTHING);
        Long = settings.getString(LONG, NOTHING);
        UpA = settings.getString(UP_ARROW, NOTHING);
        DownA = settings.getString(DOWN_ARROW, NOTHING);
        DoubleUp = settings.getString(DOUBLE_UP_ARROW, NOTHING);
        DoubleDown = settings.getString(DOUBLE_DOWN_ARROW, NOTHING);
        LeftA = settings.getString(LEFT_ARROW, NOTHING);
        RightA = settings.getString(RIGHT_ARROW, NOTHING);
        Clock = settings.getString(CLOCK_CIRCLE, NOTHING);
        DClock = settings.getString(DOUBLE_CLOCK_CIRCLE, NOTHING);
        Counter = settings.getString(COUNTER_CIRCLE, NOTHING);
        DCounter = settings.getString(DOUBLE_COUNTER_CIRCLE, NOTHING);
        battery = settings.getBoolean(BATTERY, true);
        screen = settings.getBoolean(SCREEN, false);
        capacitiveButtons = settings.getBoolean(CAPACITIVE_BUTTONS, false);
        // The timeout defaults to 180000 ms, that is three minutes.
        timeout = settings.getLong(TIMEOUT, 180000);
        pocketed = true;
        configChange = true;
        gDetected = false;
        orientation = this.getResources().getConfiguration().orientation;
        // Plain fades are the default transition; a swipe handler may replace them before an
        // action runs.
        enterAnim = android.R.anim.fade_in;
        exitAnim = android.R.anim.fade_out;
        actionType = settings.getInt(KNOCKR_EVERYWHERE_ACTION, 0);
    }

    /**
     * Runs off the UI thread after a 150 ms pause. A null action just closes window 0. Otherwise
     * the string is parsed as an intent URI; if parsing fails, nothing is launched and the window
     * stays open.
     */
    private void opening(final String action) {
        (new Thread(new Runnable() {
            public void run() {
                Intent intent = null;
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (action != null) {
                    try {
                        intent = Intent.parseUri(action, 0);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else {
                    StandOutWindow.close(lockscreenContext, EverywhereListener.class, 0);
                }
                // If intent not null, start the activity with the chosen animations and close the window
                if (intent != null) {
                    // The animations are whatever enterAnim and exitAnim hold at this moment,
                    // either the fades or the pair set by the last swipe.
                    Bundle bndlanimation =
                            ActivityOptions.makeCustomAnimation(lockscreenContext, enterAnim, exitAnim).toBundle();
                    startActivity(intent, bndlanimation);
                    StandOutWindow.close(lockscreenContext, EverywhereListener.class, 0);
                }
            }
        })).start();
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Every prediction is scanned, but the gDetected guard lets only the first qualifying one
        // reach gestureDecider.
        ArrayList<Prediction> predictions = gestureLib.recognize(gesture);
        for (Prediction prediction : predictions) {
            // The first prediction above 2.5 wins, and recognize lists the best match first.
            // gDetected is reset after each gesture, so a gesture fires at most one action.
            if (prediction.score > 2.5 && !gDetected) {
                gDetected = true;
                gestureDecider(prediction.name);

            }
        }
        gDetected = false;
    }

    /**
     * Maps a library entry name to the action string loaded for it; an unrecognised name matches
     * no case and does nothing.
     */
    private void gestureDecider(String name) {
        switch (name) {
            case G_DOWN_ARROW:
                knockrAction(DownA);
                break;
            case G_UP_ARROW:
                knockrAction(UpA);
                break;
            case G_LEFT_ARROW:
                knockrAction(LeftA);
                break;
            case G_RIGHT_ARROW:
                knockrAction(RightA);
                break;
            case G_CLOCK_CIRCLE:
                knockrAction(Clock);
                break;
            case G_COUNTER_CIRCLE:
                knockrAction(Counter);
                break;
            case G_DOUBLE_DOWN_ARROW:
                knockrAction(DoubleDown);
                break;
            case G_DOUBLE_UP_ARROW:
                knockrAction(DoubleUp);
                break;
            case G_DOUBLE_CLOCK_CIRCLE:
                knockrAction(DClock);
                break;
            case G_DOUBLE_COUNTER_CIRCLE:
                knockrAction(DCounter);
                break;
        }
    }

    /**
     * Handlers return true to tell the detector the event was consumed.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    /**
     * Acting only on ACTION_UP fires the double-tap action once, when the second tap lifts, rather
     * than on its down and move events as well.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            knockrAction(DT);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /**
     * Stores the latest scroll distances in x and y.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        x = distanceX;
        y = distanceY;
        return true;
    }

    /**
     * Runs the action stored under LONG.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        knockrAction(Long);
    }

    /**
     * The axis with the larger travel decides the direction. Example: diffX 150, diffY 40 and
     * velocityX 300 make a horizontal swipe, which is a right swipe because diffX is positive;
     * with diffX 80 nothing fires.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        final int rotation = mDisplay.getRotation();
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        // Maps the on-screen direction to the device's natural orientation using
                        // the display rotation. For example, at ROTATION_90 a rightward fling
                        // counts as a down swipe.
                        switch (rotation) {
                            case Surface.ROTATION_0:
                                onSwipeRight(rotation);
                                break;
                            case Surface.ROTATION_90:
                                onSwipeDown(rotation);
                                break;
                            case Surface.ROTATION_180:
                                onSwipeLeft(rotation);
                                break;
                            case Surface.ROTATION_270:
                                onSwipeUp(rotation);
                                break;
                        }
                    } else {
                        // At ROTATION_0 a leftward fling is a left swipe; at ROTATION_90 it counts
                        // as an up swipe.
                        switch (rotation) {
                            case Surface.ROTATION_0:
                                onSwipeLeft(rotation);
                                break;
                            case Surface.ROTATION_90:
                                onSwipeUp(rotation);
                                break;
                            case Surface.ROTATION_180:
                                onSwipeRight(rotation);
                                break;
                            case Surface.ROTATION_270:
                                onSwipeDown(rotation);
                                break;
                        }
                    }
                }
            } else {
                // The vertical branch uses the same thresholds, applied to diffY and velocityY.
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        switch (rotation) {
                            case Surface.ROTATION_0:
                                onSwipeDown(rotation);
                                break;
                            case Surface.ROTATION_90:
                                onSwipeLeft(rotation);
                                break;
                            case Surface.ROTATION_180:
                                onSwipeUp(rotation);
                                break;
                            case Surface.ROTATION_270:
                                onSwipeRight(rotation);
                                break;
                        }
                    } else {
                        // Upward flings map through rotation in the same way; for example, at
                        // ROTATION_270 an upward fling counts as a left swipe.
                        switch (rotation) {
                            case Surface.ROTATION_0:
                                onSwipeUp(rotation);
                                break;
                            case Surface.ROTATION_90:
                                onSwipeRight(rotation);
                                break;
                            case Surface.ROTATION_180:
                                onSwipeDown(rotation);
                                break;
                            case Surface.ROTATION_270:
                                onSwipeLeft(rotation);
                                break;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    /**
     * Both gestures and knocks end here. UNLOCK closes the window after the delay in opening,
     * SCREEN_ON closes window 0 at once, NOTHING does nothing, and any other string is launched as
     * an intent URI.
     */
    private void knockrAction(String action) {
        if (!action.equals(UNLOCK) && !action.equals(NOTHING) && !action.equals(SCREEN_ON)) {
            opening(action);
        } else if (action.equals(UNLOCK)) {
            opening(null);
        } else if (action.equals(SCREEN_ON)) {
            close(0);
        }
    }

    /**
     * Picks the activity transition for the current rotation before calling knockrAction, so that
     * opening and getCloseAnimation read the new values. At ROTATION_0 a distinct open and close
     * pair is used.
     */
    private void onSwipeLeft(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                enterAnim = R.anim.open_left;
                exitAnim = R.anim.close_left;
                break;
            case Surface.ROTATION_90:
                enterAnim = R.anim.open_down;
                exitAnim = R.anim.open_down;
                break;
            case Surface.ROTATION_180:
                enterAnim = R.anim.open_right;
                exitAnim = R.anim.open_right;
                break;
            case Surface.ROTATION_270:
                enterAnim = R.anim.open_up;
                exitAnim = R.anim.open_up;
                break;
        }
        knockrAction(Left);
    }

    /**
     * Same pattern as onSwipeLeft, ending in the action stored under RIGHT.
     */
    private void onSwipeRight(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                enterAnim = R.anim.open_right;
                exitAnim = R.anim.close_right;
                break;
            case Surface.ROTATION_90:
                enterAnim = R.anim.open_up;
                exitAnim = R.anim.open_up;
                break;
            case Surface.ROTATION_180:
                enterAnim = R.anim.open_left;
                exitAnim = R.anim.open_left;
                break;
            case Surface.ROTATION_270:
                enterAnim = R.anim.open_down;
                exitAnim = R.anim.open_down;
                break;
        }
        knockrAction(Right);
    }

    /**
     * Same pattern as onSwipeLeft, ending in the action stored under UP.
     */
    private void onSwipeUp(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                enterAnim = R.anim.open_up;
                exitAnim = R.anim.close_up;
                break;
            case Surface.ROTATION_90:
                enterAnim = R.anim.open_left;
                exitAnim = R.anim.open_left;
                break;
            case Surface.ROTATION_180:
                enterAnim = R.anim.open_down;
                exitAnim = R.anim.open_down;
                break;
            case Surface.ROTATION_270:
                enterAnim = R.anim.open_right;
                exitAnim = R.anim.open_right;
                break;
        }
        knockrAction(Up);
    }

    /**
     * Same pattern as onSwipeLeft, ending in the action stored under DOWN.
     */
    private void onSwipeDown(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                enterAnim = R.anim.open_down;
                exitAnim = R.anim.close_down;
                break;
            case Surface.ROTATION_90:
                enterAnim = R.anim.open_right;
                exitAnim = R.anim.open_right;
                break;
            case Surface.ROTATION_180:
                enterAnim = R.anim.open_up;
                exitAnim = R.anim.open_up;
                break;
            case Surface.ROTATION_270:
                enterAnim = R.anim.open_left;
                exitAnim = R.anim.open_left;
                break;
        }
        knockrAction(Down);
    }

    /**
     * The window fills the screen, anchored top-left, so the whole display receives input.
     */
    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        return new StandOutWindow.StandOutLayoutParams(id,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.LEFT);
    }

    /**
     * Turns off the library's focus highlight and keeps the window inside the screen edges.
     */
    @Override
    public int getFlags(int id) {
        return StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE |
                StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
    }

    @Override
    public boolean onShow(int id, Window window) {
        return super.onShow(id, window);
    }

    /**
     * Returning null gives the window no show animation.
     */
    @Override
    public Animation getShowAnimation(int id) {
        return null;
    }

    /**
     * Returns no persistent notification for this window.
     */
    @Override
    public Notification getPersistentNotification(int id) {
        return null;
    }

    /**
     * Uses the same exitAnim as the launched activity, so a swipe-triggered close slides the
     * window in the swipe's direction; otherwise it fades out.
     */
    @Override
    public Animation getCloseAnimation(int id) {
        if (exitAnim != 0) {
            return AnimationUtils.loadAnimation(lockscreenContext, exitAnim);
        }
        return null;
    }

    @Override
    public boolean onClose(int id, Window window) {
        return super.onClose(id, window);
    }
}
