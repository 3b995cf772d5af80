/*
 * Runs the chosen action when the plugin host fires. onReceive reads the tasker_toggle preference
 * and the stored choice, then switches on the choice. ON starts KnockrActivity in a fresh task
 * with a custom animation. OFF broadcasts knockrClosed. TOGGLE broadcasts KnockrPocketed and, when
 * the preference is false, first shows the Knockr floating window. Any other value does nothing.
 */
package com.galsaza.taptaplock.tasker;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.galsaza.taptaplock.Knockr;
import com.galsaza.taptaplock.KnockrActivity;
import com.galsaza.taptaplock.R;

import wei.mark.standout.StandOutWindow;

public class FireReceiver extends BroadcastReceiver {

	int location;
	static final String KNOCKR_SETTS = "knockrsettings";
	boolean toggle;
	SharedPreferences settings;
	
	static final String KNOCKR_TASKER = "knockrtasker";
	static final int TASKER_ON = 11234;
	static final int TASKER_OFF = 21234;
	static final int TASKER_TOGGLE = 31234;
	static final int TASKER_ON_LOCK = 41234;
	static final int TASKER_OFF_LOCK = 51234;
	static final int TASKER_TOGGLE_LOCK = 61234;

	@Override
	public void onReceive(Context context, Intent intent) {
		settings = context.getSharedPreferences(KNOCKR_SETTS,
				Context.MODE_PRIVATE);
		
		// An absent preference reads as false, which takes the branch that shows the window.
		toggle = settings.getBoolean("tasker_toggle", false);
		Bundle localeBundle = intent.getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
		// Without the plugin bundle, location keeps its prior field value. For a new instance that
		// is 0, which falls to the default case.
		if (localeBundle != null) location = localeBundle.getInt(KNOCKR_TASKER);
		Intent start = new Intent(context, KnockrActivity.class);
		// NEW_TASK is needed because a receiver's context is not an Activity; CLEAR_TASK clears
		// any task the activity already has before it starts.
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
			    Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Bundle bndlAnimation = ActivityOptions.makeCustomAnimation(context, 
	            R.anim.camera, R.anim.camera).toBundle();
		
		switch (location) {
		case TASKER_ON:
			context.startActivity(start, bndlAnimation);
			break;
		case TASKER_OFF:
			context.sendBroadcast(new Intent("knockrClosed"));
			break;
		case TASKER_TOGGLE:
			Intent local = new Intent("KnockrPocketed");
			
			// When the preference is false, the window is shown with DEFAULT_ID and pocketed is
			// sent as false. When it is true, only the broadcast with pocketed true goes out and
			// the window is not touched.
			if (toggle==false) {
				Log.i("FIRE", "false");
				StandOutWindow.show(context, Knockr.class, StandOutWindow.DEFAULT_ID);
				local.putExtra("pocketed", false);
				context.sendBroadcast(local);
			} else {
				Log.i("FIRE", "else");
				local.putExtra("pocketed", true);
				context.sendBroadcast(local);
			}
			break;
		case TASKER_ON_LOCK:
			break;
		case TASKER_OFF_LOCK:
			break;
		case TASKER_TOGGLE_LOCK:
			break;
		default:
			break;
		}
	}

}
