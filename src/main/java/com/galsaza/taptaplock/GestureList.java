/*
 * Fragment that reads each gesture's stored action from the shared preferences file and builds two
 * parallel lists, localized gesture labels and action strings, in a fixed order. It hands both
 * lists to GestureAdapter for display in a RecyclerView. When its activity is created, it also
 * copies the system screen-off timeout into the same preferences. The list order must match
 * GestureAdapter.gestureDecider's cases, because the adapter maps a row index straight to a
 * preference key.
 */
package com.galsaza.taptaplock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GestureList extends Fragment {

    static final String KNOCKR_SETTS = "knockrsettings";
    static final String DOUBLE_TAP = "doubletap";
    static final String LEFT = "left";
    static final String RIGHT = "right";
    static final String UP = "up";
    static final String DOWN = "down";
    static final String LONG = "long";
    static final String UNLOCK = "unlock";
    static final String NOTHING = "nothing";
    static final String TIMEOUT = "timeout";
    static final String DOUBLE_UP_ARROW = "doubleuparrow";
    static final String DOUBLE_DOWN_ARROW = "doubledownarrow";
    static final String DOUBLE_CLOCK_CIRCLE = "doubleclockcircle";
    static final String COUNTER_CIRCLE = "countercircle";
    static final String DOUBLE_COUNTER_CIRCLE = "doublecountercircle";
    static final String LEFT_ARROW = "leftarrow";
    static final String RIGHT_ARROW = "rightarrow";
    static final String DOWN_ARROW = "downarrow";
    static final String UP_ARROW = "uparrow";
    static final String CLOCK_CIRCLE = "clockcircle";
    /**
     * Boolean key that turns on the preview animation for shape gestures; it reads as true when
     * absent.
     */
    static final String GESTURE_ANIMATION = "gestureanimation";

    Context context;

    View view;

    /**
     * Action string for each gesture, read once in getSharedPrefs: "nothing", "unlock", "screenOn"
     * or an intent URI.
     */
    String DT;
    String Left;
    String Right;
    String Up;
    String Down;
    String Long;


    String UpArrow;
    String DownArrow;
    String DoubleUpArrow;
    String DoubleDownArrow;
    String LeftArrow;
    String RightArrow;
    String Clock;
    String DClock;
    String Counter;
    String DCounter;

    boolean gAnimate;

    /**
     * Parallel lists of the same length and order; GestureAdapter keeps these references and edits
     * GESTURES_APP in place.
     */
    ArrayList<String> GESTURES;
    ArrayList<String> GESTURES_APP;

    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView.Adapter mAdapter;

    public RecyclerView gestureList;

    SharedPreferences settings;
    SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.gesture_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getSharedPrefs must run first, because setTimeout uses the editor it creates and setList
        // needs the lists it fills.
        context = getActivity();
        getSharedPrefs();
        setTimeout();
        setList();
    }

    private void setList() {
        gestureList = (RecyclerView) view.findViewById(R.id.lvGestures);
        mLayoutManager = new LinearLayoutManager(context);
        gestureList.setLayoutManager(mLayoutManager);
        mAdapter = new GestureAdapter(context, GESTURES, GESTURES_APP, gAnimate);
        gestureList.setAdapter(mAdapter);
        gestureList.addItemDecoration(new DividerDecorationItem(context, LinearLayoutManager.VERTICAL));
        gestureList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Stores the system screen-off timeout, in milliseconds, under "timeout"; if the setting is
     * missing it uses 180000 ms, which is three minutes.
     */
    private void setTimeout() {
        long timeout;
        try {
            timeout = Settings.System.getLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            timeout = 180000;
            e.printStackTrace();
        }
        editor.putLong(TIMEOUT, timeout);
        editor.apply();
    }

    private void getSharedPrefs() {
        settings = context.getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
        editor = settings.edit();

        DT = settings.getString(DOUBLE_TAP, UNLOCK);
        Left = settings.getString(LEFT, NOTHING);
        Right = settings.getString(RIGHT, NOTHING);
        // Double tap unlocks by default; every other gesture does nothing until one is chosen.
        Up = settings.getString(UP, NOTHING);
        Down = settings.getString(DOWN, NOTHING);
        Long = settings.getString(LONG, NOTHING);

        UpArrow = settings.getString(UP_ARROW, NOTHING);
        DownArrow = settings.getString(DOWN_ARROW, NOTHING);
        DoubleUpArrow = settings.getString(DOUBLE_UP_ARROW, NOTHING);
        DoubleDownArrow = settings.getString(DOUBLE_DOWN_ARROW, NOTHING);
        LeftArrow = settings.getString(LEFT_ARROW, NOTHING);
        RightArrow = settings.getString(RIGHT_ARROW, NOTHING);

        Clock = settings.getString(CLOCK_CIRCLE, NOTHING);
        DClock = settings.getString(DOUBLE_CLOCK_CIRCLE, NOTHING);
        Counter = settings.getString(COUNTER_CIRCLE, NOTHING);
        DCounter = settings.getString(DOUBLE_COUNTER_CIRCLE, NOTHING);

        gAnimate = settings.getBoolean(GESTURE_ANIMATION, true);


        GESTURES = new ArrayList<>();
        GESTURES_APP = new ArrayList<>();
        getArrays();
    }

    /**
     * Appends labels and actions in matching order, so index i of both lists describes the same
     * gesture; the arrow order is up, double up, down, double down.
     */
    private void getArrays() {
        GESTURES.clear();
        GESTURES.add(getResources().getString(R.string.double_tap));
        GESTURES.add(getResources().getString(R.string.swipe_left));
        GESTURES.add(getResources().getString(R.string.swipe_right));
        GESTURES.add(getResources().getString(R.string.swipe_up));
        GESTURES.add(getResources().getString(R.string.swipe_down));
        GESTURES.add(getResources().getString(R.string.long_press));
        GESTURES.add(getResources().getString(R.string.upArrow));
        GESTURES.add(getResources().getString(R.string.doubleupArrow));
        GESTURES.add(getResources().getString(R.string.downArrow));
        GESTURES.add(getResources().getString(R.string.doubledownArrow));
        GESTURES.add(getResources().getString(R.string.leftArrow));
        GESTURES.add(getResources().getString(R.string.rightArrow));
        GESTURES.add(getResources().getString(R.string.clockCircle));
        GESTURES.add(getResources().getString(R.string.doubleclockCircle));
        GESTURES.add(getResources().getString(R.string.counterCircle));
        GESTURES.add(getResources().getString(R.string.doublecounterCircle));

        GESTURES_APP.clear();
        // This order mirrors the labels above; for example, index 7 is DoubleUpArrow, matching
        // R.string.doubleupArrow and gestureDecider case 7.
        GESTURES_APP.add(DT);
        GESTURES_APP.add(Left);
        GESTURES_APP.add(Right);
        GESTURES_APP.add(Up);
        GESTURES_APP.add(Down);
        GESTURES_APP.add(Long);
        GESTURES_APP.add(UpArrow);
        GESTURES_APP.add(DoubleUpArrow);
        GESTURES_APP.add(DownArrow);
        GESTURES_APP.add(DoubleDownArrow);
        GESTURES_APP.add(LeftArrow);
        GESTURES_APP.add(RightArrow);
        GESTURES_APP.add(Clock);
        GESTURES_APP.add(DClock);
        GESTURES_APP.add(Counter);
        GESTURES_APP.add(DCounter);
    }
}
