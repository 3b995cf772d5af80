/*
 * Runs a StandOut floating window that covers the whole screen with a black, non-touchable view.
 * The window asks the system to turn the screen on, keep it on, and show over the lock screen.
 * When a new window is shown, onShow starts a thread that closes window 0 after 500 ms, and
 * onClose then stops the service. Each such show is therefore a brief flash that ends the service.
 */
package com.galsaza.taptaplock;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class Knockr extends StandOutWindow {

	@Override
	public String getAppName() {
        return "Knockr";
	}

	@Override
	public int getAppIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fragment_main, frame, true);
        view.setBackgroundColor(Color.BLACK);
	}

	@SuppressWarnings("deprecation")
	@Override
	public StandOutWindow.StandOutLayoutParams getParams(int id, Window window) {
		// FILL_PARENT both ways at the top-left corner. FLAG_NOT_TOUCHABLE lets touches pass
		// through to what lies beneath, and TYPE_SYSTEM_ERROR puts the view in a system window
		// layer above ordinary app windows.
		return new StandOutLayoutParams(id, StandOutWindow.StandOutLayoutParams.FILL_PARENT,
				StandOutWindow.StandOutLayoutParams.FILL_PARENT,
                Gravity.LEFT | Gravity.TOP, StandOutLayoutParams.FLAG_LAYOUT_IN_SCREEN|
                StandOutLayoutParams.FLAG_KEEP_SCREEN_ON|StandOutLayoutParams.FLAG_NOT_TOUCHABLE|
                StandOutLayoutParams.FLAG_SHOW_WHEN_LOCKED|StandOutLayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 0, 0, 0);
	}

    @Override
    public int getFlags(int id) {
        return StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE | StandOutFlags.FLAG_BODY_MOVE_ENABLE;
    }
	
	@Override
    public boolean onShow(int id, Window window) {
        // Only a first show starts the timer; showing an id that is already open returns false and
        // changes nothing.
        if (!isExistingId(id)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Runs on the background thread after the delay and closes id 0 whichever id
                    // was shown.
                    close(Knockr.this, Knockr.class, 0);
                }
            }).start();
            return super.onShow(id, window);
        }
        return false;
    }
	
	@Override
	public Animation getShowAnimation(int id) {
		return null;
	}

	@Override
	public Notification getPersistentNotification(int id) {
		return null;
	}

	@Override
	public Animation getCloseAnimation(int id) {
		return null;
	}
	
	@Override
	public boolean onClose(int id, Window window) {
		// Stops the service when the window closes, so the service does not outlive its window.
		stopSelf();
		return super.onClose(id, window);
	}
}
