/*
 * Stand-in for the StandOut floating-window library, which no package registry serves. Written
 * from this app's calls only: a Service that keeps one floating window per id, added, moved,
 * updated and removed through WindowManager, with the hooks that its subclasses override.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {

	/** The window id used when a caller names none; the callers use it and 0 alike. */
	public static final int DEFAULT_ID = 0;
	/** A sender id that names no window. */
	public static final int DISREGARD_ID = -2;

	static final String ACTION_SHOW = "wei.mark.standout.SHOW";
	static final String ACTION_CLOSE = "wei.mark.standout.CLOSE";
	static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
	static final String ACTION_SEND_DATA = "wei.mark.standout.SEND_DATA";

	private final Map<Integer, Window> windows = new HashMap<>();
	private final Handler handler = new Handler();

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id));
	}

	public static void close(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE).putExtra("id", id));
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
	}

	public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId,
			int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		context.startService(new Intent(context, toCls).setAction(ACTION_SEND_DATA)
				.putExtra("id", toId).putExtra("requestCode", requestCode).putExtra("data", data)
				.putExtra("fromCls", fromCls).putExtra("fromId", fromId));
	}

	public abstract String getAppName();

	public abstract int getAppIcon();

	public abstract void createAndAttachView(int id, FrameLayout frame);

	public abstract StandOutLayoutParams getParams(int id, Window window);

	public int getFlags(int id) {
		return 0;
	}

	/** Called before a window shows, also when it is already shown; true cancels the show. */
	public boolean onShow(int id, Window window) {
		return false;
	}

	/** Called before a window closes; true cancels the close. */
	public boolean onClose(int id, Window window) {
		return false;
	}

	public Animation getShowAnimation(int id) {
		// No show animation in this stub, unlike the StandOut library, which fades a window in by
		// default.
		return null;
	}

	public Animation getCloseAnimation(int id) {
		// No close animation here, so close removes the view at once; the StandOut library fades a
		// window out by default.
		return null;
	}

	public Notification getPersistentNotification(int id) {
		// Null here, so show never calls startForeground unless a subclass overrides this; the
		// StandOut library builds a persistent notification by default.
		return null;
	}

	public void onReceiveData(int id, int requestCode, Bundle data,
			Class<? extends StandOutWindow> fromCls, int fromId) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		int id = intent == null ? DEFAULT_ID : intent.getIntExtra("id", DEFAULT_ID);
		if (ACTION_SHOW.equals(action)) {
			show(id);
		} else if (ACTION_CLOSE.equals(action)) {
			close(id);
		} else if (ACTION_CLOSE_ALL.equals(action)) {
			for (int open : new ArrayList<>(windows.keySet())) {
				close(open);
			}
		} else if (ACTION_SEND_DATA.equals(action)) {
			onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("data"),
					(Class<? extends StandOutWindow>) intent.getSerializableExtra("fromCls"),
					intent.getIntExtra("fromId", DISREGARD_ID));
		}
		return START_NOT_STICKY;
	}

	public final boolean isExistingId(int id) {
		return windows.containsKey(id);
	}

	public final Window getWindow(int id) {
		return windows.get(id);
	}

	public final Window show(int id) {
		Window window = windows.get(id);
		boolean shown = window != null;
		if (!shown) {
			window = new Window(this, id);
		}
		if (onShow(id, window) || shown) {
			return window;
		}
		windows.put(id, window);
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, window.getLayoutParams());
		animate(window, getShowAnimation(id));
		Notification notification = getPersistentNotification(id);
		if (notification != null) {
			startForeground(getClass().getName().hashCode(), notification);
		}
		return window;
	}

	/** Forgets the window at once; its view leaves the screen when its close animation ends. */
	public final boolean close(int id) {
		final Window window = windows.get(id);
		if (window == null || onClose(id, window)) {
			return false;
		}
		windows.remove(id);
		Animation animation = getCloseAnimation(id);
		animate(window, animation);
		long delay = animation == null ? 0 : animation.getDuration();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(window);
			}
		}, delay);
		return true;
	}

	/** Animates the window's content, which fills its frame. */
	private static void animate(Window window, Animation animation) {
		if (animation != null && window.getChildCount() > 0) {
			window.getChildAt(0).startAnimation(animation);
		}
	}

	public final void updateViewLayout(int id, StandOutLayoutParams params) {
		Window window = windows.get(id);
		if (window != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).updateViewLayout(window, params);
		}
	}

	/** Window parameters: a floating window over other apps, placed from the top left. */
	public static class StandOutLayoutParams extends WindowManager.LayoutParams {

		@SuppressWarnings("deprecation")
		static final int TYPE = TYPE_PHONE;

		public StandOutLayoutParams(int id, int w, int h, int gravity) {
			this(id, w, h, gravity, FLAG_NOT_FOCUSABLE);
		}

		public StandOutLayoutParams(int id, int w, int h, int gravity, int flags) {
			this(id, w, h, gravity, flags, TYPE, 0, 0, PixelFormat.TRANSLUCENT);
		}

		public StandOutLayoutParams(int id, int w, int h, int x, int y, int flags) {
			this(id, w, h, Gravity.TOP | Gravity.LEFT, FLAG_NOT_FOCUSABLE | flags, TYPE, x, y,
					PixelFormat.TRANSLUCENT);
		}

		public StandOutLayoutParams(int id, int w, int h, int gravity, int flags, int type,
				int x, int y, int format) {
			super(w, h, type, flags, format);
			this.gravity = gravity;
			this.x = x;
			this.y = y;
		}
	}
}
