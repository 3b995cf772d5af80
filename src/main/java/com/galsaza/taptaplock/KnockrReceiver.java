/*
 * Keeps a screen-off receiver registered while the service runs and, on each screen-off, decides
 * whether to bring up a lock screen. onStartCommand loads the on/off, screen and screenLock
 * preferences and the locked extra into fields that the receiver reads later. When enabled and not
 * locked, it starts either KnockrActivity or the Lockscreen window with LockscreenOpener, chosen
 * by the screen preference. When disabled, it unregisters itself and stops the service.
 */
package com.galsaza.taptaplock;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import wei.mark.standout.StandOutWindow;

public class KnockrReceiver extends Service {
	SharedPreferences settings;
	KeyguardManager myKM;
	/**
	 * onOff, screen and screenLock are cached in onStartCommand, so preference changes take effect
	 * only on the next start; keyguard is recomputed on each screen-off.
	 */
	boolean onOff, screen, keyguard;

	static final String KNOCKR = "service", KNOCKR_SETTS = "knockrsettings",
            SCREEN = "screen";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    /**
     * locked comes from the start intent's extra, and while it is true no branch of the receiver
     * acts.
     */
    boolean locked, screenLock, everywhere;

    static final String SCREEN_LOCK = "screenLock", KNOCKR_EVERYWHERE = "everywhere";

	@Override
	public void onCreate() {
		super.onCreate();

        locked = false;

        // ACTION_SCREEN_OFF reaches only receivers registered in code, so it is registered here
        // rather than declared in the manifest.
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(final Context context, Intent intent) {
                myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // Defaults to true, so with screenLock off the lock screen starts on each
                // screen-off while enabled and not locked, whatever the real keyguard state.
                keyguard = true;

                // settings is assigned only in getSharedPrefs, so this needs onStartCommand to
                // have run before the first screen-off; unlike the other flags, everywhere is read
                // again on every event.
                everywhere = settings.getBoolean(KNOCKR_EVERYWHERE, false);
                if (everywhere) {
                    StandOutWindow.show(context, EverywhereLauncher.class, 0);
                    StandOutWindow.show(context, EverywhereLauncher.class, 12);
                }

                // With screenLock on, the lock screen waits until the system keyguard is engaged.
                if (screenLock) {
                    keyguard = myKM.inKeyguardRestrictedInputMode();
                }
                if (onOff && !locked && keyguard) {
                    if (!screen) {
                        Intent starter = new Intent(context, KnockrActivity.class);
                        // NEW_TASK is required to start an activity from a non-activity context
                        // such as this one; CLEAR_TASK replaces any existing task for it, and
                        // EXCLUDE_FROM_RECENTS keeps it out of recents.
                        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Bundle animations = ActivityOptions.makeCustomAnimation(context,
                                R.anim.camera, R.anim.camera).toBundle();
                        startActivity(starter, animations);
                    } else {
                        // The screen preference chooses a StandOut window shown together with its
                        // opener activity instead of the standalone activity.
                        StandOutWindow.show(context, Lockscreen.class, 0);
                        Intent lock = new Intent(context, LockscreenOpener.class);
                        lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Bundle animations = ActivityOptions.makeCustomAnimation(context,
                                R.anim.camera, R.anim.camera).toBundle();
                        startActivity(lock, animations);
                    }
                } else if (onOff && !locked && !keyguard) {
                   // Reached only when screenLock is on and the keyguard was not yet engaged. The
                   // thread waits 10 seconds off the main thread, checks again, and launches the
                   // same screens if the keyguard has engaged meanwhile; otherwise nothing happens
                   // until the next screen-off.
                   new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            KeyguardManager nmyKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);


                            keyguard = nmyKM.inKeyguardRestrictedInputMode();
                            if (keyguard) {
                                if (!screen) {
                                    Intent starter = new Intent(context, KnockrActivity.class);
                                    starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    Bundle animations = ActivityOptions.makeCustomAnimation(context,
                                            R.anim.camera, R.anim.camera).toBundle();
                                    startActivity(starter, animations);
                                } else {
                                    StandOutWindow.show(context, Lockscreen.class, 0);
                                    Intent lock = new Intent(context, LockscreenOpener.class);
                                    lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    Bundle animations = ActivityOptions.makeCustomAnimation(context,
                                            R.anim.camera, R.anim.camera).toBundle();
                                    startActivity(lock, animations);
                                }
                            }
                        }
                    }).start();
                } else if (!onOff && !locked) {
                    // this is the receiver itself; it is unregistered and the service stopped only
                    // when switched off and not locked.
                    context.unregisterReceiver(this);
                    stopSelf();
                }
            }
        }, screenStateFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Preferences are reloaded on every start. locked is overwritten only when extras exist,
		// so a start without extras keeps the previous value, while extras lacking the key set it
		// to false.
		getSharedPrefs(this);
        if (intent != null && intent.getExtras() != null) {
            locked = intent.getExtras().getBoolean("locked");
        }
		return super.onStartCommand(intent, flags, startId);
	}

	private void getSharedPrefs(Context context) {
		settings = context.getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
		// Defaults: enabled, activity mode rather than window mode, and no wait for the keyguard.
		onOff = settings.getBoolean(KNOCKR, true);
        screen = settings.getBoolean(SCREEN, false);
        screenLock = settings.getBoolean(SCREEN_LOCK, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
