/*
 * Runs the swipe tutorial step. A finger animation is replayed by a timer while touches on rlGest
 * are fed to a GestureDetectorCompat, which calls back this activity's OnGestureListener methods.
 * Of these, only onFling acts. A fling far and fast enough in the one direction allowed for the
 * current display rotation opens MainActivity with an open-up animation. onDestroy cancels the
 * timer.
 */
package com.galsaza.taptaplock.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsaza.taptaplock.MainActivity;
import com.galsaza.taptaplock.R;

public class Gesture extends ActionBarActivity implements
		GestureDetector.OnGestureListener {

	/**
	 * A fling must exceed both values along its dominant axis: distance in pixels and speed in
	 * pixels per second.
	 */
	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;
	private GestureDetectorCompat mDetector;
	Context context;
	static final String TOOLBAR = "toolbar";
	static final String EXTRA_IMAGE = "extraimage";
	Toolbar toolbar;
	CountDownTimer fingerTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_gesture);
		context = this;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewCompat.setTransitionName(toolbar, TOOLBAR);

		if (toolbar != null) {
			toolbar.setTitle(R.string.app_name);
		}
		
		final ImageView ivFinger = (ImageView) findViewById(R.id.ivTutFinger);
		ViewCompat.setTransitionName(ivFinger, EXTRA_IMAGE);

		final Animation up = AnimationUtils.loadAnimation(this, R.anim.finger_up); 

		// replays the finger animation repeatedly by restarting itself
		fingerTimer = new CountDownTimer(2000, 1500) {

			@Override
			public void onTick(long millisUntilFinished) {
				ivFinger.startAnimation(up);
			}

			@Override
			public void onFinish() {
				start();
			}
		}.start();

		RelativeLayout rlGest = (RelativeLayout) findViewById(R.id.rlTutGest);

		// This activity is both the context and the listener, so detected gestures arrive at the
		// overridden methods below.
		mDetector = new GestureDetectorCompat(this, this);

		rlGest.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDetector.onTouchEvent(event);
				// Returning true claims the whole touch stream. If it returned false on
				// ACTION_DOWN, later events would not reach the detector and no fling could be
				// seen.
				return true;
			}
		});

	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false here does not stop fling detection, because the touch listener above
		// already consumes every event and passes it to the detector.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// do nothing
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Only one direction counts for each rotation: negative diffY at ROTATION_0, negative
		// diffX at 90, positive diffY at 180, positive diffX at 270. Any other direction falls
		// through the switch and is ignored.
		int rotation = display.getRotation();
		try {
			float diffY = e2.getY() - e1.getY();
			float diffX = e2.getX() - e1.getX();
			// The larger displacement picks the axis. For example, diffX = -150 and diffY = -40 is
			// horizontal; if |velocityX| is over 100 at ROTATION_90, it counts as a swipe.
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_THRESHOLD
						&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffX > 0) {
						switch (rotation) {
						case Surface.ROTATION_270:
							onSwipeUp();
							break;
						}
					} else {
						switch (rotation) {
						case Surface.ROTATION_90:
							onSwipeUp();
							break;
						}
					}
				}
			} else {
				if (Math.abs(diffY) > SWIPE_THRESHOLD
						&& Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) {
						switch (rotation) {
						case Surface.ROTATION_180:
							onSwipeUp();
							break;
						}
					} else {
						switch (rotation) {
						case Surface.ROTATION_0:
							onSwipeUp();
							break;
						}
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Reports the fling as handled whether or not a swipe matched.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this cancel the timer would keep restarting itself from onFinish after the
		// activity is gone.
		fingerTimer.cancel();
	}

	private void onSwipeUp() {
		Intent start = new Intent(this, MainActivity.class);
		ActivityOptionsCompat options = ActivityOptionsCompat
				.makeCustomAnimation(context, R.anim.open_up, R.anim.close_up);
		startActivity(start, options.toBundle());
	}
}
