/*
 * Shows a full-screen activity over the keyguard with the wallpaper as background, then dims the
 * screen and locks the device after inactivity, or opens an app when asked by broadcast. onCreate
 * reads preferences, sets the window flags, colors the system bars from the wallpaper or the
 * current media art, and registers three receivers. onResume starts a 15 s dim timer that chains
 * into a 10 s lock timer. Touch broadcasts restore brightness and restart the dim timer. A launch
 * broadcast cancels both timers and starts the requested intent. The timers only exist once
 * onResume has run, and timerCancel uses both.
 */
package com.galsaza.taptaplock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.URISyntaxException;
import java.util.List;

import wei.mark.standout.StandOutWindow;

public class LockscreenOpener extends Activity {

	/**
	 * Opened in onCreate from the same file MainActivity writes; only read here.
	 */
	SharedPreferences settings;
	static final String KNOCKR_SETTS = "knockrsettings";
	static final String PORTRAIT_LOCK = "portraitLock";
	static final String MEDIA_ART = "mediaart";
	static final String MEDIA_CONTROLS = "mediacontrols";
	static final String LOCKSCREEN_PERMISSION = "com.galsaza.taptaplock.permission.LOCKSCREEN";

	/**
	 * Static reference to the most recently created instance, assigned at the start of onCreate.
	 */
	static Context ctx;
	/**
	 * Window brightness saved so timerCancel can put it back after the dim timer set it to 0;
	 * first taken in onCreate, refreshed just before dimming.
	 */
	float brightness;
	/**
	 * unlocked becomes true only in launch, so onPause skips the paused broadcast when leaving
	 * through a launched app.
	 */
	boolean unlocked, portrait, mediaControl, mediaArt;
	/**
	 * timer is the 15 s inactivity countdown to dimming; timer2 is the 10 s countdown from dimming
	 * to lockNow.
	 */
	CountDownTimer timer;
	CountDownTimer timer2;
	Bitmap icon;
	DevicePolicyManager deviceManager;
	ActivityManager activityManager;
	ComponentName compName;
	ImageView background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		// Lollipop and later only: tints the recents entry with the app's dark primary color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setTaskDescription(new ActivityManager.TaskDescription(null, null,
					getResources().getColor(R.color.knockr_primary_dark)));
		}

		getSharedPrefs();
		if (portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Pre-Lollipop flag set; on Lollipop it is replaced, not extended, so only system-bar
		// background drawing, keyguard dismissal and in-screen layout remain there.
		int flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			flags = (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		}
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Assigning rather than OR-ing overwrites whatever flags the window already had.
		params.flags = flags;
		getWindow().setAttributes(params);

		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		Drawable wallPaper = wallpaperManager.getFastDrawable();

		// Media art is tried only when both media preferences are on, the device is Lollipop or
		// later and the notification listener is connected; otherwise the wallpaper is used. The
		// bitmap only feeds the palette; the background view always shows the wallpaper.
		if (mediaControl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NotifyListener
				.isListenerConnected && mediaArt) {
			icon = getMediaBitmap(wallPaper);
		} else {
			icon = getBitmap(wallPaper);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The palette is computed off the main thread. Vibrant goes to the navigation bar and
			// muted to the status bar, each falling back to a translucent color with alpha 100 of
			// 255.
			Palette
					.generateAsync(icon, new Palette.PaletteAsyncListener() {
						@Override public void onGenerated(Palette palette) {
							int bgColor =
									Color.argb(100, 96, 125, 139);
							int vibrant = palette.getVibrantColor(bgColor);
							int muted = palette.getMutedColor(bgColor);

							getWindow().setNavigationBarColor(vibrant);
							getWindow().setStatusBarColor(muted);
						}
					});
		}

		setContentView(R.layout.fragment_main);
		// The wallpaper view is added before the transparent dimmer, so the dimmer lies on top of
		// it.
		RelativeLayout bg = (RelativeLayout) findViewById(R.id.llTouchArea);
		background = new ImageView(this);
		RelativeLayout.LayoutParams bgParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
						.MATCH_PARENT, RelativeLayout.LayoutParams
						.MATCH_PARENT);
		bg.addView(background, bgParams);
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		background.setImageDrawable(wallPaper);

		LinearLayout dimmer = new LinearLayout(this);
		dimmer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams dimmerParams = new LinearLayout
				.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		dimmer.setBackgroundColor(Color.TRANSPARENT);
		bg.addView(dimmer, dimmerParams);
		IntentFilter filter = new IntentFilter("KnockrAppLaunch");
		// Only senders holding LOCKSCREEN_PERMISSION can trigger a launch; the touch and color
		// receivers below take no permission.
		registerReceiver(appLaunch, filter, LOCKSCREEN_PERMISSION, null);

		deviceManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		compName = new ComponentName(this, MyAdmin.class);
		// The brightness the window starts with; restoring it later puts the window back to this
		// value.
		brightness = params.screenBrightness;

		IntentFilter touchFilter = new IntentFilter("KnockrTouched");
		registerReceiver(screenTouch, touchFilter);

		IntentFilter colorFilter = new IntentFilter(
				"Knockr_Metadata_Color");
		registerReceiver(metaChanged, colorFilter);
	}

	/**
	 * Starts from the wallpaper bitmap and asks for active media sessions through the
	 * NotifyListener component. It reads metadata from the first controller only. With no session
	 * or no metadata, the wallpaper is returned. If both album art and art keys exist, whichever
	 * comes later in key order wins.
	 */
	private Bitmap getMediaBitmap(Drawable wallPaper) {
		Bitmap art = getBitmap(wallPaper);
		MediaSessionManager msManager =
				(MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
		ComponentName cmp = new ComponentName(this, NotifyListener.class);
		List<MediaController> mediaControllersList =
				msManager.getActiveSessions(cmp);
		if (mediaControllersList.size() > 0) {
			MediaController mCC = mediaControllersList.get(0);
			MediaMetadata metadata = mCC.getMetadata();
			for (int i = 0; metadata != null && i < metadata.size(); i++) {
				// The key array is rebuilt on every pass and indexed by i, the same range as
				// metadata.size().
				String[] keys = metadata.keySet().toArray(new String[metadata.keySet().size()]);
				switch (keys[i]) {
					case MediaMetadata.METADATA_KEY_ALBUM_ART:
						art =
								metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
						break;
					case MediaMetadata.METADATA_KEY_ART:
						art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
						break;
				}
			}
		}
		return art;
	}

	/**
	 * Cancels both timers and restores brightness before launching, so the screen cannot dim or
	 * lock while the app opens.
	 */
	private BroadcastReceiver appLaunch = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			timerCancel(false);
			Bundle launchInfo = intent.getExtras();
			launch(launchInfo);
		}
	};

	/**
	 * Sets the navigation bar from the "navColor" extra, defaulting to black when the extra is
	 * absent.
	 */
	private BroadcastReceiver metaChanged = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			int navColor = intent.getIntExtra("navColor", Color.BLACK);
			getWindow().setNavigationBarColor(navColor);
		}
	};

	/**
	 * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
	 * bitmap at its intrinsic size, e.g. 1080×1920 intrinsic gives a 1080×1920 bitmap.
	 */
	private Bitmap getBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}


	/**
	 * Defaults when unset: no portrait lock, media controls on, media art on.
	 */
	private void getSharedPrefs() {
		settings = getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
		portrait = settings.getBoolean(PORTRAIT_LOCK, false);
		mediaControl = settings.getBoolean(MEDIA_CONTROLS, true);
		mediaArt = settings.getBoolean(MEDIA_ART, true);
	}

	/**
	 * Reads enter and exit animations, both defaulting to R.anim.camera, and an intent URI in
	 * "action". unlocked is set before the thread starts, so the onPause caused by finishing sees
	 * it. After 150 ms the thread parses the URI and starts it with the animations. If "action" is
	 * missing or does not parse, the activity just finishes.
	 */
	private void launch(Bundle launchInfo) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		final int enter = launchInfo.getInt("enter", R.anim.camera);
		final int leave = launchInfo.getInt("exit", R.anim.camera);
		final String action = launchInfo.getString("action");
		unlocked = true;
		final Activity opener = this;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Intent currentIntent = null;
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (action != null) {
					try {
						currentIntent = Intent.parseUri(action, 0);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
				if (currentIntent != null) {
					Bundle animations = ActivityOptions.makeCustomAnimation(opener, enter,
							leave).toBundle();
					startActivity(currentIntent, animations);
					finish();
				} else {
					finish();
				}
			}

		};
		new Thread(runnable).start();
	}

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		boolean consumed;
		int keyCode = event.getKeyCode();
		// Volume up in landscape is consumed on both down and up, so volume never changes. Only
		// ACTION_DOWN spawns the camera thread, which closes Lockscreen window 0, waits 100 ms,
		// then starts the still-image camera in a new task and finishes. In portrait the key
		// passes to super. Back is always consumed, so it never closes this screen.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// In landscape, volume up opens the camera
				if (getResources().
						getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					final Intent camera = new Intent();
					camera.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
					camera.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					final Context opener = this;
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							StandOutWindow.close(opener, Lockscreen.class, 0);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (camera != null) {
								Bundle animations = ActivityOptions.makeCustomAnimation(opener,
										R.anim.camera,
										R.anim.camera).toBundle();
								startActivity(camera, animations);
								finish();
							}
						}

					};
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						new Thread(runnable).start();
					}
					consumed = true;
					break;
				}
				consumed = super.dispatchKeyEvent(event);
				break;
			case KeyEvent.KEYCODE_BACK:
				consumed = true;
				break;
			default:
				consumed = super.dispatchKeyEvent(event);
		}
		return consumed;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fires 10 s after dimming; locks only if the MyAdmin device admin is active, otherwise
		// the screen just stays dark.
		timer2 = new CountDownTimer(10000, 1000) {

			@Override
			public void onFinish() {
				boolean active =
						deviceManager.isAdminActive(compName);
				if (active) {
					deviceManager.lockNow();
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}

		};
		// After 15 s without a touch, saves the current brightness, sets it to 0 and starts the
		// lock countdown, so an untouched screen locks at about 25 s.
		timer = new CountDownTimer(15000, 1000) {

			@Override
			public void onFinish() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				brightness = params.screenBrightness;
				params.screenBrightness = 0;
				getWindow().setAttributes(params);
				timer2.start();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}

		};
		// Both timers are recreated on every resume, so a resume restarts the full 15 s.
		timer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling here also restores brightness. The paused broadcast requires receivers to
		// hold LOCKSCREEN_PERMISSION.
		timerCancel(false);
		Intent lockPause = new Intent("KnockrLockPaused");
		if (!unlocked) {
			sendBroadcast(lockPause, LOCKSCREEN_PERMISSION);
		}
	}

	/**
	 * Stops both countdowns and restores the saved brightness. With touched, only the 15 s timer
	 * restarts; e.g. a touch at 20 s cancels the pending lock, dims again at 35 s and locks at 45
	 * s.
	 */
	private void timerCancel(boolean touched) {
		timer.cancel();
		timer2.cancel();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = brightness;
		getWindow().setAttributes(params);
		if (touched) {
			timer.start();
		}
	}

	private BroadcastReceiver screenTouch = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			timerCancel(true);
		}
	};

	/**
	 * Unregisters the three receivers registered in onCreate; timers are cancelled first so no
	 * callback fires after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timerCancel(false);
		unregisterReceiver(appLaunch);
		unregisterReceiver(screenTouch);
		unregisterReceiver(metaChanged);
	}
}
