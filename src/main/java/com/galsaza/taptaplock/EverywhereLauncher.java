/*
 * Runs a floating overlay button as a StandOutWindow service that can be dragged around the screen
 * and locks the device on a long press or double tap. onCreate loads the saved position as screen
 * fractions plus the opacity, lock and landscape flags; getParams and onConfigurationChanged turn
 * those fractions into pixels for the current display size. onScroll moves the window and stores
 * the new fractions. onReceiveData takes setting changes from other windows while the service
 * runs. A window with id 12 takes a separate, non-interactive branch in the view, params and flags
 * methods.
 */
package com.galsaza.taptaplock;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Knockr
 * Defines the movable drag-and-drop button
 * which can be launched from the notification
 * or the overlay window when the app is
 * "backgrounded".
 */
public class EverywhereLauncher extends StandOutWindow implements
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
  // *****  vars
  Context context;
  /**
   * Opened from the private "knockrsettings" file in onCreate. The editor below is created once
   * and reused by onScroll to save the position.
   */
  SharedPreferences settings; // better access to SharedPreferences
  SharedPreferences.Editor editor;
  private GestureDetectorCompat mlDetector;
  DevicePolicyManager deviceManager;
  ActivityManager activityManager;
  ComponentName compName;
  WindowManager wm;
  View view;
  Display display;
  /**
   * land is read only by onConfigurationChanged and lock only by onScroll. everywhere is read once
   * in onCreate and decides in onDestroy whether the service asks to be shown again.
   */
  boolean lock, land, everywhere;
  int x, y;
  /**
   * Position as fractions of the display width and height, so it survives rotation. For example,
   * 0.5 of a 1080-pixel width gives x = 540.
   */
  double xPercent, yPercent;
  /**
   * Alpha from 0 to 255 passed to ImageView.setAlpha; 255 means fully opaque.
   */
  int opacity;
  ImageView button;

  // Other Defaults *****************
  static final String KNOCKR_EVERYWHERE = "everywhere";
  static final String KNOCKR_EVERYWHERE_LAND = "everywhereland";
  static final String KNOCKR_EVERYWHERE_OPACITY = "everywhereopacity";
  static final String KNOCKR_EVERYWHERE_LOCK = "everywherelock";
  static final String KNOCKR_SETTS = "knockrsettings";


  // *****  stuff ********************************** //

  @Override
  public void onCreate() {
    context = this;
    /*****************************  INITIALIZE SETTINGS *****************************/

    settings = context.getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
    editor = settings.edit();
    editor.apply();

    // defaults *************
    xPercent = Double.longBitsToDouble(settings.getLong("xPercent", 0));
    yPercent = Double.longBitsToDouble(settings.getLong("yPercent", 0));
    opacity = settings.getInt(KNOCKR_EVERYWHERE_OPACITY, 255);
    lock = settings.getBoolean(KNOCKR_EVERYWHERE_LOCK, false); // lock position
    land = settings.getBoolean(KNOCKR_EVERYWHERE_LAND, false); // landscape on?
    everywhere = settings.getBoolean(KNOCKR_EVERYWHERE, false); // drag button enabled?
    // Asks the service to show its default window whenever the drag button is enabled.
    if (everywhere == true) {
      StandOutWindow.show(context, EverywhereLauncher.class,
              StandOutWindow.DEFAULT_ID);
    }

    wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    display = wm.getDefaultDisplay();

    Point size = new Point();
    display.getSize(size);
    int width = size.x;
    int height = size.y;

    // Pixel position is the fraction times the current size, truncated to int.
    x = (int) ((width) * xPercent);
    y = (int) ((height) * yPercent);

    super.onCreate();
  }

  @Override
  public String getAppName() {
    return "Knockr Everywhere";
  }

  @Override
  public int getAppIcon() {
    return R.drawable.notify;
  }

  @Override
  public void createAndAttachView(int id, FrameLayout frame) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Id 12 gets a transparent layout with no input handling. Every other id gets the draggable
    // button and its gesture wiring.
    if (id == 12) {

      view = inflater.inflate(R.layout.fragment_main, frame);

      view.setBackgroundColor(Color.TRANSPARENT);

    } else {

      deviceManager = (DevicePolicyManager) context
              .getSystemService(Context.DEVICE_POLICY_SERVICE);
      activityManager = (ActivityManager) context
              .getSystemService(Context.ACTIVITY_SERVICE);
      // Admin component checked before each lockNow call in the gesture handlers.
      compName = new ComponentName(context, MyAdmin.class);

      view = inflater.inflate(R.layout.everywhere_launch, frame);
      button = (ImageView) view.findViewById(R.id.ivEverywhere);
      // Applies the opacity loaded in onCreate or last received through onReceiveData.
      button.setAlpha(opacity);

      mlDetector = new GestureDetectorCompat(this, this);
      mlDetector.setOnDoubleTapListener(this);

      // Every touch is fed to the gesture detector. Returning true consumes the down event, so the
      // view keeps receiving the moves that drive onScroll.
      view.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          mlDetector.onTouchEvent(event);
          return true;
        }
      });
    }
  }

  @Override
  public StandOutLayoutParams getParams(int id, Window window) {
    StandOutLayoutParams params;
    if (id == 12) {
      // A 1x1 window that can take neither focus nor touches.
      params = new StandOutLayoutParams(id, 1, 1, Gravity.TOP | Gravity.LEFT,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    } else {
      int width;
      int height;
      Point size = new Point();
      display.getSize(size);
      width = size.x;
      height = size.y;

      // Recomputed on each call, so rotation moves the button proportionally. For example, 0.25 of
      // width gives 270 on a 1080 width and 480 on a 1920 width.
      x = (int) ((width) * xPercent);
      y = (int) ((height) * yPercent);

      params = new StandOutLayoutParams(id, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, x, y, 0);

    }
    return params;
  }

  @Override
  // configure floating behavior here
  public int getFlags(int id) {
    int flags;
    if (id == 12) { // never interactable
      flags = StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;

      // Both flag constants are combined for id 12.
      flags += StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE;
    } else {
      flags = StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;

    }

    return flags;
  }

  // ****************  Gesture overrides

  @Override
  public boolean onDoubleTap(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e) {
    // GestureDetector calls this for the down, moves and up of the second tap, so lockNow can run
    // more than once per double tap. It runs only when the admin component is active.
    if (deviceManager.isAdminActive(compName)) {
      deviceManager.lockNow();
    }
    return false;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    // A confirmed single tap opens the EverywhereListener window with its default id.
    StandOutWindow.show(context, EverywhereListener.class,
            StandOutWindow.DEFAULT_ID);
    return false;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    if (deviceManager.isAdminActive(compName)) {
      deviceManager.lockNow();
    }
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    // When position lock is on, drags are ignored entirely.
    if (lock == false) {
      int width, height;
      Window window = getWindow(DEFAULT_ID); // get window's parameters

      // Raw coordinates are screen-relative, so the window's top-left follows the finger rather
      // than an offset inside the view.
      int rawX = (int) e2.getRawX();
      int rawY = (int) e2.getRawY();

      Point size = new Point();
      display.getSize(size);
      width = size.x;
      height = size.y;

      // For example, a touch at rawX 540 on a 1080-pixel width gives xPercent 0.5.
      xPercent = (double) rawX / width;
      yPercent = (double) rawY / height;

      if (e2.getPointerCount() == 1) {
        editor.putLong("xPercent", Double.doubleToRawLongBits(xPercent));
        editor.putLong("yPercent", Double.doubleToRawLongBits(yPercent));
        editor.apply();
      }

      // Converting the fractions back to pixels keeps x and y consistent with what getParams would
      // compute.
      x = (int) ((width) * xPercent);
      y = (int) ((height) * yPercent);

      StandOutLayoutParams params = window.getLayoutParams(); // handles overlay params
      // With more than one finger down, the window is re-committed at its old position, and the
      // fractions above are not saved.
      if (e2.getPointerCount() == 1) { // only one finger touching screen
        params.x = x; // x position
        params.y = y; // y position
      }
      window.edit().setPosition(params.x, params.y).commit();
    }
    return false;
  }

  @Override
  public void onShowPress(MotionEvent e) { // Unused

  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) { // Unused
    return false;
  }

  // **************** More service stuff
  @Override
  // makes sure notification doesn't get cleared
  public Notification getPersistentNotification(int id) {
    String title;
    int icon = getAppIcon();
    title = getAppName();

    Notification.Builder notify = new Notification.Builder(this);
    // Minimum priority with empty text keeps the required ongoing notification unobtrusive.
    notify.setPriority(Notification.PRIORITY_MIN);
    notify.setSmallIcon(icon);
    notify.setContentTitle(title);
    notify.setContentText("");

    // setColor and setCategory exist only from API 21, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      notify.setColor(getResources().getColor(R.color.knockr_accent));
      notify.setCategory(Notification.CATEGORY_SERVICE);
    }

    return notify.build();
  }

  @Override
  // recieve communication from Everywhere Settings
  public void onReceiveData(int id, int request, Bundle data,
                            Class<? extends StandOutWindow> fromCls, int fromId) {
    // None of these values are saved here. They change only the running instance: onScroll reads
    // lock and onConfigurationChanged reads land.
    if (request == 2) { // set position
      lock = data.getBoolean(KNOCKR_EVERYWHERE_LOCK);
    } else if (request == 3) { // set opacity
      opacity = data.getInt(KNOCKR_EVERYWHERE_OPACITY);
      // Applies immediately to the button created in createAndAttachView.
      button.setAlpha(opacity);
    } else if (request == 4) { // set landscape
      land = data.getBoolean(KNOCKR_EVERYWHERE_LAND);
    }

    super.onReceiveData(id, request, data, fromCls, fromId);
  }

  // handles land mostly
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // With landscape hiding on, the window is closed in landscape and re-shown in portrait. The
    // existence checks avoid closing or showing the window twice.
    if (land == true) {
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        if (isExistingId(DEFAULT_ID)) { // close the window on land
          close(DEFAULT_ID);
        }
      } else {
        if (!isExistingId(DEFAULT_ID)) { // show the window on portrait
          show(DEFAULT_ID);
        }
      }
    }
    // The display is fetched again so getParams reads the rotated size.
    wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    display = wm.getDefaultDisplay();

    if (isExistingId(DEFAULT_ID)) { // need to update position after rotation!
      Window window = getWindow(DEFAULT_ID); // get window's parameters
      // getParams recomputes pixels from the saved fractions against the new display size.
      updateViewLayout(DEFAULT_ID, getParams(DEFAULT_ID, window));
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // If the button is enabled, the service asks to be shown again after being destroyed, using
    // the flag read in onCreate.
    if (everywhere == true) {
      StandOutWindow.show(context, EverywhereLauncher.class,
              StandOutWindow.DEFAULT_ID);
    }
  }
}
