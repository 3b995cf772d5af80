/*
 * One-shot start-up service: it reads the "everywhere" flag from the shared settings, starts
 * KnockrReceiver in the unlocked state, shows the EverywhereLauncher floating window when the flag
 * is set, and then stops itself.
 */
package com.galsaza.taptaplock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import wei.mark.standout.StandOutWindow;

public class StartUp extends Service {
	static final String KNOCKR_SETTS = "knockrsettings";
	static final String KNOCKR_EVERYWHERE = "everywhere";	
	Context context;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		context =this;
		SharedPreferences settings = context.getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
		boolean everywhere = settings.getBoolean(KNOCKR_EVERYWHERE, false);
		
		Intent startIntent = new Intent(context, KnockrReceiver.class);
		startIntent.putExtra("locked", false);
		context.startService(startIntent);			
		if(everywhere)	
			StandOutWindow.show(context, EverywhereLauncher.class, StandOutWindow.DEFAULT_ID);
		// The service does its work inside this single call and does not stay running afterwards.
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
	
}
