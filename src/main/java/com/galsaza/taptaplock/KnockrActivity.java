/*
 * A full-screen lock activity, shown over the keyguard, that waits for one input and then unlocks,
 * launches a stored intent, or does nothing. Preferences read at creation pick the mode: when
 * actionType is 0 it recognises drawn shapes plus double tap, long press and fling; any other
 * value shows a 2x2 knock grid whose tap sequence is looked up in KnockDB. Most inputs become a
 * preference string passed to knockrAction, which may call opening(); opening waits briefly on a
 * worker thread, starts the intent with the enterAnim/exitAnim pair, and finishes. Broadcasts
 * about pocketing change the screen timeout, and onDestroy undoes that and the service and
 * preference changes made in onCreate.
 */
package com.galsaza.taptaplock;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStore;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The activity is its own overlay, tap and gesture listener; createGestureView registers it with
 * both the overlay and the GestureDetectorCompat.
 */
public class KnockrActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener,GestureDetector.OnDoubleTapListener,GestureDetector.OnGestureListener {
    /**
     * The 330 dp knock box, set only by addKnockBox in knock mode, so it stays unset in gesture
     * mode; timers and onConfigurationChanged reach the box through it.
     */
    RelativeLayout rlKB;
    /**
     * Starts true in getSharedPrefs and is then set by the Pocketed receiver; onPause finishes the
     * activity only while this is false.
     */
    boolean pocketed;
    boolean portrait;
    /**
     * The single pending knock countdown; createTimer cancels any earlier one before replacing it,
     * so at most one onFinish is pending.
     */
    CountDownTimer timer;
    /**
     * Pixel distance and pixels-per-second speed that onFling needs on the dominant axis; a 150 px
     * move at 80 px/s is ignored because both must exceed 100.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    /**
     * The knock sequence as quadrant digits joined by ", ", for example "1, 4, 2", with
     * knockLength holding the count of knocks.
     */
    String knockCode;
    int knockLength;
    /**
     * Animation resource ids that opening passes to makeCustomAnimation; getSharedPrefs sets
     * fades, and the swipe handlers and volume-up override them just before opening.
     */
    int enterAnim;
    int exitAnim;
    /**
     * The orientation seen at the last pause, compared in onPause to tell a rotation from a real
     * exit.
     */
    int orientation;
    /**
     * Created and started only when battery is true; onDestroy stops it under the same test.
     */
    Intent prox;
    boolean battery;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    /**
     * Each action field holds UNLOCK, NOTHING, SCREEN_ON or an intent URI string, and knockrAction
     * decides which by value.
     */
    String DT;
    String Left;
    String Right;
    String Up;
    String Down;
    String Long;
    String UpA;
    String DownA;
    String DoubleUp;
    String DoubleDown;
    String LeftA;
    String RightA;
    String Clock;
    String DClock;
    String Counter;
    String DCounter;
    private GestureLibrary gestureLib;
    boolean gestures;
    boolean screen;
    boolean capacitiveButtons;
    Context KnockrContext;
    /**
     * 0 selects gesture mode in onCreate; any other value selects knock mode.
     */
    int actionType;
    boolean touchFeed;
    /**
     * Stops more than one prediction of the same gesture from acting; onGesturePerformed sets it
     * and then clears it.
     */
    boolean gDetected;
    boolean knockCorners;
    private KnockDB db;
    String invalid;
    ViewGroup view;
    /**
     * Milliseconds written back to the system screen-off timeout when not pocketed and on destroy;
     * 180000 is 3 minutes.
     */
    long timeout;
    /**
     * True while the last pause came from a change of orientation, which keeps onPause from
     * finishing.
     */
    boolean configChange;
    RelativeLayout touchArea;
	float x;
	float y;

    /**
     * Preference keys and stored action values; knockrAction gives special meaning only to UNLOCK,
     * NOTHING and SCREEN_ON, and treats any other value as an intent URI.
     */
    static final String ACTION_TYPE = "action";
    static final String KNOCK_CORNERS = "knockCorners";
    static final String TOUCH_FEEDBACK = "touchfeedback";
    static final String BATTERY = "battery";
    static final String UNLOCK = "unlock";
    static final String NOTHING = "nothing";
    static final String DOUBLE_TAP = "doubletap";
    static final String LEFT = "left";
    static final String RIGHT = "right";
    static final String UP = "up";
    static final String DOWN = "down";
    static final String LONG = "long";
    static final String DOUBLE_DOWN_ARROW = "doubledownarrow";
    static final String DOWN_ARROW = "downarrow";
    static final String DOUBLE_UP_ARROW = "doubleuparrow";
    static final String UP_ARROW = "uparrow";
    static final String DOUBLE_CLOCK_CIRCLE = "doubleclockcircle";
    static final String DOUBLE_COUNTER_CIRCLE ="doublecountercircle";
    static final String CLOCK_CIRCLE = "clockcircle";
    static final String COUNTER_CIRCLE = "countercircle";
    static final String LEFT_ARROW = "leftarrow";
    static final String RIGHT_ARROW = "rightarrow";
    static final String GESTURE_LINES = "gestureLines";
    static final String CAPACITIVE_BUTTONS = "capactiveButtons";
    static final String SCREEN = "screen";
    static final String PORTRAIT_LOCK = "portraitLock";
    static final String KNOCKR_SETTS = "knockrsettings";
    static final String TIMEOUT = "timeout";

    /**
     * These must equal the gesture names in the raw gesture library; gestureDecider switches on
     * them, and a prediction with another name does nothing.
     */
    static final String G_CLOCK_CIRCLE = "clock circle";
    static final String G_COUNTER_CIRCLE = "counter circle";
    static final String G_DOWN_ARROW = "down arrow";
    static final String G_UP_ARROW = "up arrow";
    static final String G_LEFT_ARROW = "left arrow";
    static final String G_RIGHT_ARROW = "right arrow";
    static final String G_DOUBLE_CLOCK_CIRCLE = "double clock circle";
    static final String G_DOUBLE_COUNTER_CIRCLE = "double counter circle";
    static final String G_DOUBLE_DOWN_ARROW = "double down arrow";
    static final String G_DOUBLE_UP_ARROW = "double up arrow";
    static final String SCREEN_ON = "screenOn";

    private GestureDetectorCompat mDetector;
    /**
     * Preferences are loaded first because the orientation lock, button light, mode choice and
     * proximity service below all read fields that getSharedPrefs sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KnockrContext = this;

        getSharedPrefs();

        if(portrait){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        WindowManager.LayoutParams wm = getWindow().getAttributes();
        if(capacitiveButtons) {
            // A button brightness of 0 turns off the capacitive key backlight while the lock
            // shows.
            wm.buttonBrightness = 0;
        }
        // Assigning rather than OR-ing replaces every existing window flag; the Pocketed receiver
        // later clears and re-adds only FLAG_KEEP_SCREEN_ON.
        wm.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(wm);
        LayoutInflater inflater = getLayoutInflater();
        // The inflated tree is used only in gesture mode, where the overlay wraps it; knock mode
        // calls setContentView with the layout id and so gets a fresh copy.
        View itemView = inflater.inflate(R.layout.fragment_main, view);
        if(actionType == 0){
            createGestureView(itemView);
        }else{
            createKnockView();
        }

        // Tells the KnockrReceiver service the lock is showing; onDestroy sends the same intent
        // with locked false.
        Intent starter = new Intent(this, KnockrReceiver.class);
        starter.putExtra("locked",true);
        this.startService(starter);
        // The proximity service runs only when the battery setting is on, and onDestroy stops it
        // under the same test.
        if(battery){
            prox = new Intent(this, KnockrProximity.class);
            this.startService(prox);
        }
        // Both receivers are unregistered in onDestroy; Pocketed expects a boolean "pocketed"
        // extra on each broadcast.
        IntentFilter filter = new IntentFilter("KnockrPocketed");
        this.registerReceiver(this.Pocketed, filter);
        this.registerReceiver(this.closeKnockr,new IntentFilter("knockrClosed"));
    }
    /**
     * Builds the knock UI: the layout's touch area, a translucent padded dimmer inside it, and the
     * knock box inside that; it also resets the knock state and opens a KnockDB for createTimer.
     */
    private void createKnockView(){
        db = new KnockDB(KnockrContext);
        knockLength = 0;
        knockCode = "";
        setContentView(R.layout.fragment_main);
        touchArea = (RelativeLayout) findViewById(R.id.llTouchArea);

        float scale = getResources().getDisplayMetrics().density;
        // Converts 16 dp to pixels and rounds; at density 2.0 that is 32.5 truncated to 32.
        int dpAsPixels = (int) (16*scale + 0.5f);

        RelativeLayout dimmer = new RelativeLayout(this);
        RelativeLayout.LayoutParams dimmerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // The extra 100 on the bottom is raw pixels, not dp, so it shrinks on denser screens.
        dimmer.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels + 100);
        // Alpha 25 of 255 black gives about a 10% dim.
        dimmer.setBackgroundColor(Color.argb(25,0,0,0));
        touchArea.addView(dimmer,dimmerLP);

        final Drawable icon = getResources().getDrawable(R.drawable.knock_corners);

        // A touch outside the quadrants before any knock shows the corner guide, and the 1000 ms
        // timer clears it again; returning false lets the event carry on.
        touchArea.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(knockLength == 0 && knockCorners) {
                            rlKB.setBackground(icon);
                            createTimer(1000,rlKB);
                        }
                        return false;
                    }
                });
        addKnockBox(dimmer, icon);
    }

    /**
     * Builds a 330 dp square, centred at the bottom in portrait and at the right in landscape;
     * onConfigurationChanged repeats these rules, so both must change together.
     */
    private void addKnockBox(RelativeLayout dimmer, final Drawable icon){
        RelativeLayout rlKnockBox = new RelativeLayout(this);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330, getResources()
                .getDisplayMetrics());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(px,px);
        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }
        // Each quadrant is 165 dp, half of 330, so four tile the box exactly: 1 top-left, 2
        // top-right, 3 bottom-left and 4 bottom-right, and the digit is what goes into knockCode.
        addQuadrant(1,rlKnockBox,icon);
        addQuadrant(2,rlKnockBox,icon);
        addQuadrant(3,rlKnockBox,icon);
        addQuadrant(4,rlKnockBox,icon);


        // Kept in a field so that timers and onConfigurationChanged can reach the box.
        rlKB = rlKnockBox;
        dimmer.addView(rlKnockBox,lp);
    }
    private void addQuadrant(final int quad,RelativeLayout rlKnockBox,final Drawable icon ){
        final LinearLayout quadrant = new LinearLayout(this);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources()
                .getDisplayMetrics());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(px,px);
        switch(quad){
            case 1:lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                break;
            case 2:lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                break;
            case 3:lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                break;
            case 4:lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                break;
        }
        // Uses the theme's selectableItemBackground as press feedback; the TypedArray is recycled
        // once the drawable is read.
        if(touchFeed) {
            int[] attrs = new int[] {android.R.attr.selectableItemBackground};
            TypedArray ta = obtainStyledAttributes(attrs);
            Drawable drawableFromTheme = ta.getDrawable(0);
            ta.recycle();
            quadrant.setBackground(drawableFromTheme);
        }

        rlKnockBox.addView(quadrant,lp);
        // On finger-down it shows the corner guide before the first knock with a 500 ms clear
        // timer and broadcasts "KnockrTouched"; returning false lets the click listener still
        // fire.
        quadrant.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(knockLength == 0 && knockCorners) {
                            rlKnockBox.setBackground(icon);
                            createTimer(500,rlKB);
                        }
                        Intent screenTouch = new Intent("KnockrTouched");
                        sendBroadcast(screenTouch);
                        break;
                }
                return false;
            }});

        // The first knock starts a code and gives 1000 ms for the next knock; each later knock
        // appends and restarts a 400 ms window. Taps 1, 4, 2 give "1, 4, 2" with length 3, checked
        // 400 ms after the last tap.
        quadrant.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long time;
                if(knockLength == 0){
                    time = 1000L;
                    if (timer != null) {
                        timer.cancel();}
                    knockCode = "" + quad;
                    knockLength++;
                    createTimer(time,rlKnockBox);
                }else {
                    time = 400L;
                    // No null check is needed here because knockLength above 0 means the first
                    // knock already created timer.
                    timer.cancel();
                    knockCode = knockCode +", "+ quad;
                    knockLength++;
                    createTimer(time,rlKnockBox);
                }
            }
        });
    }
    /**
     * The interval equals the duration, so only onFinish does work; it checks a finished sequence
     * and then resets the knock state.
     */
    private void createTimer(long time, final RelativeLayout rlKnockBox){
        if (timer != null) {
            timer.cancel();}
        timer = new CountDownTimer(time,time) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                // Sequences shorter than 3 knocks are dropped silently and only the guide
                // background and count are reset.
                if(knockLength >= 3){
                    try {
                        db.open();
                        // A non-null result is an action string for knockrAction; null means no
                        // stored code matched, and the toast shows the entered code.
                        String app = db.KnockEntered(knockCode);
                        if(app != null){
                            knockrAction(app);
                        }else{
                            invalid = getResources().getString(R.string.invalid_knock) +" "+ knockCode;
                            Toast.makeText(KnockrContext,invalid,Toast.LENGTH_SHORT).show();
                        }
                        db.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                rlKnockBox.setBackground(null);
                // knockCode is left as it is; the next first knock overwrites it.
                knockLength = 0;
            }
        }.start();
    }
    /**
     * Wraps the inflated layout in a GestureOverlayView for drawn shapes, while the touch area
     * also feeds a GestureDetectorCompat for double tap, long press and fling.
     */
    private void createGestureView(View itemView){
        GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
        gestureOverlayView.addView(itemView);
        gestureOverlayView.addOnGesturePerformedListener(this);
        // An angle threshold of 0 keeps straight strokes from being rejected for lack of
        // curvature.
        gestureOverlayView.setGestureStrokeAngleThreshold(0);
        // Strokes drawn in succession join into one gesture, which is recognised 500 ms after the
        // last stroke ends.
        gestureOverlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        gestureOverlayView.setFadeEnabled(true);
        gestureOverlayView.setFadeOffset(500);

        // The setting changes only whether the trail is visible; recognition runs either way.
        if(gestures){
            gestureOverlayView.setGestureColor(Color.WHITE);}
        else{
            gestureOverlayView.setGestureColor(Color.TRANSPARENT);}
        gestureOverlayView.setUncertainGestureColor(Color.TRANSPARENT);

        gestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
        gestureLib.load();
        // Orientation- and sequence-sensitive matching means a rotated shape or a different stroke
        // order counts as a different gesture.
        gestureLib.setOrientationStyle(GestureStore.ORIENTATION_SENSITIVE);
        gestureLib.setSequenceType(GestureStore.SEQUENCE_SENSITIVE);

        setContentView(gestureOverlayView);

        KnockrContext = this;
        touchArea = (RelativeLayout) itemView.findViewById(R.id.llTouchArea);
        mDetector = new GestureDetectorCompat(this,this);
        mDetector.setOnDoubleTapListener(this);
        // Returning true claims the touch stream so the detector receives each down, move and up.
        touchArea.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mDetector.onTouchEvent(event);
                        return true;
                    }
                });
    }

    /**
     * Each time focus returns it hides the status and navigation bars; from KitKat on, sticky
     * immersive mode hides bars again after a swipe reveals them.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(0);
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    /**
     * Loads every setting with a default: a fresh install unlocks on double tap only, starts in
     * gesture mode, and restores a 3-minute timeout.
     */
    private void getSharedPrefs(){
        settings= getSharedPreferences(KNOCKR_SETTS, MODE_PRIVATE);
        editor = settings.edit();
        //Get the settings from shared prefs
        this.DT=settings.getString(DOUBLE_TAP, UNLOCK);
        this.Left=settings.getString(LEFT, NOTHING);
        this.Right=settings.getString(RIGHT, NOTHING);
        this.Up=settings.getString(UP, NOTHING);
        this.Down=settings.getString(DOWN, NOTHING);
        this.Long=settings.getString(LONG, NOTHING);
        this.UpA=settings.getString(UP_ARROW, NOTHING);
        this.DownA=settings.getString(DOWN_ARROW, NOTHING);
        this.DoubleUp=settings.getString(DOUBLE_UP_ARROW, NOTHING);
        this.DoubleDown=settings.getString(DOUBLE_DOWN_ARROW, NOTHING);
        this.LeftA=settings.getString(LEFT_ARROW, NOTHING);
        this.RightA=settings.getString(RIGHT_ARROW, NOTHING);
        this.Clock=settings.getString(CLOCK_CIRCLE, NOTHING);
        this.DClock=settings.getString(DOUBLE_CLOCK_CIRCLE, NOTHING);
        this.Counter=settings.getString(COUNTER_CIRCLE, NOTHING);
        this.DCounter=settings.getString(DOUBLE_COUNTER_CIRCLE, NOTHING);
        this.battery = settings.getBoolean(BATTERY,true);
        this.screen = settings.getBoolean(SCREEN,false);
        this.capacitiveButtons = settings.getBoolean(CAPACITIVE_BUTTONS ,false);
        this.gestures =settings.getBoolean(GESTURE_LINES ,true);
        this.portrait =settings.getBoolean(PORTRAIT_LOCK ,false);
        this.actionType = settings.getInt(ACTION_TYPE,0);
        this.knockCorners = settings.getBoolean(KNOCK_CORNERS,true);
        this.timeout = settings.getLong(TIMEOUT,180000);
        this.touchFeed = settings.getBoolean(TOUCH_FEEDBACK,true);

        //Set our variables
        pocketed = true;
        configChange = true;
        gDetected = false;
        orientation = getResources().getConfiguration().orientation;
        enterAnim = android.R.anim.fade_in;
        exitAnim = android.R.anim.fade_out;
        // Flags for other components: tasker_on is cleared in onDestroy and tasker_toggle follows
        // the pocket state.
        editor.putBoolean("tasker_toggle", true);
        editor.putBoolean("tasker_on",true);
        editor.apply();
    }
    /**
     * Drops the show-when-locked flag and asks for keyguard dismissal, then after 175 ms on a
     * worker thread starts the intent, if any, and finishes; a null intent just unlocks.
     */
    private void opening(final Intent intent){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        final Context context = this;
        new Thread(new Runnable() {

            public void run() {
                try {Thread.sleep(175);} catch (InterruptedException e) {e.printStackTrace();
                }
                if (intent != null) {
                    // The animation fields are read only now, so callers must set them before
                    // calling opening.
                    Bundle animations = ActivityOptions.makeCustomAnimation(context, enterAnim, exitAnim).toBundle();
                    startActivity(intent, animations);
                }
                finish();
            }
        }).start();
    }

    /**
     * When pocketed it lets the screen sleep by clearing keep-on and setting the system timeout to
     * 1000 ms; when not, it restores the saved timeout and keep-on. It reads extras without a null
     * check, so each sender must include them.
     */
    final private BroadcastReceiver Pocketed = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            pocketed = intent.getExtras().getBoolean("pocketed");
            if(pocketed){
                editor.putBoolean("tasker_toggle", false);
                editor.apply();
                KnockrActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Settings.System.putLong(KnockrContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
            }else{
                editor.putBoolean("tasker_toggle", true);
                editor.apply();
                Settings.System.putLong(KnockrContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
                KnockrActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };
    /**
     * Any "knockrClosed" broadcast closes the lock screen.
     */
    final private BroadcastReceiver closeKnockr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KnockrActivity.this.finish();
        }
    };
    /**
     * Only the first prediction in list order scoring above 2.5 acts; with "up arrow" at 3.1 and
     * then "double up arrow" at 2.7, only the up-arrow action runs. Clearing gDetected afterwards
     * lets the next gesture act.
     */
    public void onGesturePerformed(GestureOverlayView overlayView,Gesture gesture) {
        ArrayList<Prediction> predictions = gestureLib.recognize(gesture);
        for(Prediction prediction : predictions){
            if(prediction.score > 2.5 && !gDetected){
                gDetected = true;
                gestureDecider(prediction.name);
            }
        }
        gDetected = false;
    }
    /**
     * Maps a library gesture name to its stored action; names with no case are ignored.
     */
    private void gestureDecider(String gName){
        switch (gName){
            case G_CLOCK_CIRCLE:
                knockrAction(Clock);
                break;
            case G_DOUBLE_CLOCK_CIRCLE:
                knockrAction(DClock);
                break;
            case G_COUNTER_CIRCLE:
                knockrAction(Counter);
                break;
            case G_DOUBLE_COUNTER_CIRCLE:
                knockrAction(DCounter);
                break;
            case G_UP_ARROW:
                knockrAction(UpA);
                break;
            case G_DOUBLE_UP_ARROW:
                knockrAction(DoubleUp);
                break;
            case G_DOWN_ARROW:
                knockrAction(DownA);
                break;
            case G_DOUBLE_DOWN_ARROW:
                knockrAction(DoubleDown);
                break;
            case G_LEFT_ARROW:
                knockrAction(LeftA);
                break;
            case G_RIGHT_ARROW:
                knockrAction(RightA);
                break;
        }
    }
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    /**
     * This fires for each event of the second tap; acting only on ACTION_UP runs the action once,
     * after the finger lifts.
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
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		x = distanceX;
        y = distanceY;
        return true;
    }

    /**
     * getSize is a normalised contact size, so only small contacts below 0.05 trigger the
     * long-press action and broader ones are ignored.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if(e.getSize() < 0.05f){
            knockrAction(Long);
        }
    }

    /**
     * Takes the axis with the larger movement, requires both the distance and speed thresholds,
     * and then remaps the on-screen direction by display rotation. For example, at ROTATION_90 a
     * rightward screen fling calls onSwipeDown.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        switch (rotation) {
                            case (Surface.ROTATION_0): onSwipeRight(rotation); break;
                            case (Surface.ROTATION_90): onSwipeDown(rotation); break;
                            case (Surface.ROTATION_180): onSwipeLeft(rotation); break;
                            case (Surface.ROTATION_270): onSwipeUp(rotation); break;
                        }// right
                    } else {
                        switch (rotation) {
                            case (Surface.ROTATION_0): onSwipeLeft(rotation); break;
                            case (Surface.ROTATION_90): onSwipeUp(rotation); break;
                            case (Surface.ROTATION_180): onSwipeRight(rotation); break;
                            case (Surface.ROTATION_270): onSwipeDown(rotation); break;
                        }// left
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        switch (rotation) {
                            case (Surface.ROTATION_0): onSwipeDown(rotation); break;
                            case (Surface.ROTATION_90): onSwipeLeft(rotation); break;
                            case (Surface.ROTATION_180): onSwipeUp(rotation); break;
                            case (Surface.ROTATION_270): onSwipeRight(rotation); break;
                        }// down
                    } else {
                        switch (rotation) {
                            case (Surface.ROTATION_0): onSwipeUp(rotation); break;
                            case (Surface.ROTATION_90): onSwipeRight(rotation); break;
                            case (Surface.ROTATION_180): onSwipeDown(rotation); break;
                            case (Surface.ROTATION_270): onSwipeLeft(rotation); break;
                        }// up
                    }
                }
            }
        }catch(Exception exception){
            exception.printStackTrace();
        }
        return true;
    }
    /**
     * UNLOCK dismisses and finishes, SCREEN_ON finishes without asking for dismissal, and NOTHING
     * does nothing. Any other value is parsed as an intent URI; if parsing fails the intent stays
     * null, so opening acts as a plain unlock.
     */
    private void knockrAction(String string){
        if(string.equals(UNLOCK) || string.equals(NOTHING) || string.equals(SCREEN_ON)){
            if(string.equals(UNLOCK)){
                opening(null);
            }else if(string.equals(SCREEN_ON)){
                finish();
            }
        }else{
            Intent intent = null;
            try {intent = Intent.parseUri(string, 0);
            } catch ( URISyntaxException e) {e.printStackTrace();}
            opening(intent);
        }
    }
    /**
     * Chooses the animation pair for this direction under the current rotation (only ROTATION_0
     * uses a separate close animation) and then runs the left-swipe action; the other three swipe
     * handlers follow the same pattern.
     */
    private void onSwipeLeft(int rotation){
        switch (rotation){
            case (Surface.ROTATION_0): enterAnim = R.anim.open_left; exitAnim = R.anim.close_left; break;
            case (Surface.ROTATION_90): enterAnim = R.anim.open_down; exitAnim = R.anim.open_down; break;
            case (Surface.ROTATION_180): enterAnim = R.anim.open_right; exitAnim = R.anim.open_right; break;
            case (Surface.ROTATION_270): enterAnim = R.anim.open_up; exitAnim = R.anim.open_up; break;
        }//our action
        knockrAction(Left);
    }
    private void onSwipeRight(int rotation) {
        switch (rotation){
            case (Surface.ROTATION_0): enterAnim = R.anim.open_right; exitAnim = R.anim.close_right; break;
            case (Surface.ROTATION_90): enterAnim = R.anim.open_up; exitAnim = R.anim.open_up; break;
            case (Surface.ROTATION_180): enterAnim = R.anim.open_left; exitAnim = R.anim.open_left; break;
            case (Surface.ROTATION_270): enterAnim = R.anim.open_down; exitAnim = R.anim.open_down; break;
        }//our action
        knockrAction(Right);
    }
    private void onSwipeUp(int rotation) {
        switch (rotation){
            case (Surface.ROTATION_0): enterAnim = R.anim.open_up; exitAnim = R.anim.close_up; break;
            case (Surface.ROTATION_90): enterAnim = R.anim.open_left; exitAnim = R.anim.open_left; break;
            case (Surface.ROTATION_180): enterAnim = R.anim.open_down; exitAnim = R.anim.open_down; break;
            case (Surface.ROTATION_270): enterAnim = R.anim.open_right; exitAnim = R.anim.open_right; break;
        }//our action
        knockrAction(Up);
    }
    private void onSwipeDown(int rotation) {
        switch (rotation){
            case (Surface.ROTATION_0): enterAnim = R.anim.open_down; exitAnim = R.anim.close_down; break;
            case (Surface.ROTATION_90): enterAnim = R.anim.open_right; exitAnim = R.anim.open_right; break;
            case (Surface.ROTATION_180): enterAnim = R.anim.open_up; exitAnim = R.anim.open_up; break;
            case (Surface.ROTATION_270): enterAnim = R.anim.open_left; exitAnim = R.anim.open_left; break;
        }//our action
        knockrAction(Down);
    }

    /**
     * Back is swallowed with handled true, so it cannot close the lock. Volume up in landscape
     * opens the still-image camera on key-down, and its key-up is swallowed too; in portrait,
     * volume up and every other key take the default path.
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event){
        int keyCode = event.getKeyCode();
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: break;
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Intent intent = new Intent();
                    intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    enterAnim = R.anim.camera;
                    exitAnim = R.anim.camera;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        opening(intent);}
                }else{
                    handled = super.dispatchKeyEvent(event);
                }
                break;
            }
            default: handled = super.dispatchKeyEvent(event); break;
        }
        return handled;
    }
    /**
     * Repositions the knock box with the same rules as addKnockBox, and applies them only when
     * actionType is 1.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(px,px);
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }
        if(actionType == 1){
            rlKB.setLayoutParams(lp);
        }
    }
    /**
     * Finishes when the pause is neither pocket-caused nor a rotation; for example, leaving out of
     * pocket in the same orientation closes the lock, while a rotation keeps it open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        configChange = false;
        int newOrientation = getResources().getConfiguration().orientation;
        if(newOrientation != orientation ){
            configChange = true;
        }
        if(!pocketed && !configChange){
            finish();
        }
        orientation = newOrientation;
    }

    /**
     * Undoes onCreate: clears tasker_on, restores the screen timeout, tells KnockrReceiver the
     * lock is gone, stops the proximity service if it was started, and unregisters both receivers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        editor.putBoolean("tasker_on", false);
        editor.apply();
        Settings.System.putLong(KnockrContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        Intent starter = new Intent(this, KnockrReceiver.class);
        starter.putExtra("locked",false);
        this.startService(starter);
        if(battery){
            stopService(prox);
        }
        this.unregisterReceiver(this.Pocketed);
        this.unregisterReceiver(this.closeKnockr);
    }
}
