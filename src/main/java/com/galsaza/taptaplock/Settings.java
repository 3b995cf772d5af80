/*
 * Settings screen that loads the "knockrsettings" preferences into fields, binds them to an on/off
 * switch, a set of checkboxes and two spinners, and saves each change at once through one shared
 * editor. onActivityCreated fixes the order: preferences are read first so every widget starts
 * from its stored value, and setCheck runs before setSpinners because the spinner listeners enable
 * and disable the checkboxes. The screen spinner is stored as a boolean rather than a position,
 * and picking its second option on Lollipop or later can prompt the user to grant notification
 * listener access.
 */
package com.galsaza.taptaplock;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

public class Settings extends Fragment{
	/**
	 * Keys in the "knockrsettings" preferences file; StartUp reads the same file and the same
	 * "everywhere" key.
	 */
	static final String NOTIFICATION = "notify";
	static final String MEDIA_ART = "mediaart";
	static final String CAMERA_BUTTON = "camerabutton";
	static final String BATTERY = "battery";
	static final String SCREEN = "screen";
	static final String CAPACITIVE_BUTTONS = "capactiveButtons";
	static final String SCREEN_LOCK = "screenLock";
	static final String GESTURE_LINES = "gestureLines";
	static final String PORTRAIT_LOCK = "portraitLock";
	static final String KNOCKR = "service";
	static final String KNOCKR_SETTS = "knockrsettings";
	static final String KNOCKR_EVERYWHERE = "everywhere";
	static final String TOUCH_FEEDBACK = "touchfeedback";
	static final String KNOCK_CORNERS = "knockCorners";
	static final String ACTION_TYPE = "action";
	
	
	/**
	 * In-memory copies of the stored values; each listener updates its field and writes it back
	 * under the matching key.
	 */
	boolean onOff, portrait, battery, screen, capacitiveButtons, screenLock, gestures, everywhere, touchFeed, knockCorners, mediaArt, camera;
	/**
	 * screenType is derived from the stored screen boolean (false gives 0, true gives 1);
	 * actionType is the stored spinner position itself.
	 */
	int actionType, screenType;
	Context context;
	SharedPreferences settings;
	SwitchCompat sOnOff;
	SharedPreferences.Editor editor;
	CheckBox cbUnlock, cbCapacitive, cbScreenLock, cbGestures, cbKnockCorners, cbTouchFeed, cbMediaArt, cbPortrait, cbCamera;
	Spinner spScreenType, spActionType;
	ComponentName compName;
	DevicePolicyManager deviceManager;
	ActivityManager activityManager;

	public Settings() {
		// Empty constructor required for fragment subclasses
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    // attachToRoot is false because the fragment manager adds the returned view to the
		    // container itself.
		    return inflater.inflate(R.layout.settings_knockr, container, false);
	}
	
	/**
	 * Runs after the view exists, so the findViewById calls in the set-up methods below can find
	 * their widgets.
	 */
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		deviceManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);	
		// Component for the MyAdmin device admin, paired with the DevicePolicyManager fetched
		// above.
		compName = new ComponentName(context, MyAdmin.class);
		getSharedPrefs();
		setSwitch();
		setCheck();
		setSpinners();
	}	
	
	//Set up the screen type and action type spinners
	private void setSpinners(){
		spScreenType = (Spinner)getView().findViewById(R.id.spScreen);
			
		// Selection is set before the listener is attached, but Spinner still reports the initial
		// selection once it is laid out, so the enabled states below are also applied on first
		// display.
		spScreenType.setSelection(screenType);
    	spScreenType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				screenType = position;
				
				// Position 0 is saved as screen=false: capacitive and unlock options apply, camera
				// and media art do not.
				if(screenType == 0){
					screen = false;
					cbCapacitive.setEnabled(true);
					cbUnlock.setEnabled(true);
					cbCamera.setEnabled(false);
					// cbMediaArt is only assigned on Lollipop and later (see setCheck), so this
					// guard keeps it from being touched while null.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						cbMediaArt.setEnabled(false);
					}
				}
				else{
					screen = true;
					cbCapacitive.setEnabled(false);
					cbUnlock.setEnabled(false);
					cbCamera.setEnabled(true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						cbMediaArt.setEnabled(true);
						
						// The prompt appears only when the notification listener is not connected
						// and this fragment is the one the user is viewing.
						if(!NotifyListener.isListenerConnected && getUserVisibleHint()){
							
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(getResources().getString(R.string.media_controls));
							builder.setMessage(getResources().getString(R.string.notification_listener));
							builder.setPositiveButton(getResources().getString(android.R.string.ok), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Both buttons store NOTIFICATION=true; only OK goes
											// on to open the system notification listener
											// settings.
											editor.putBoolean(NOTIFICATION, true);
											editor.apply();
											
											startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
									}
								});
							
							builder.setNegativeButton(android.R.string.cancel, 
										new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which) {
									        	dialog.dismiss();
									        	editor.putBoolean(NOTIFICATION, true);
												editor.apply();
									        }
								});
							
							builder.create();
							builder.show();						
						}
					}
				}
				// Example: choosing position 1 stores screen=true, which getSharedPrefs later
				// turns back into screenType 1.
				editor.putBoolean(SCREEN, screen);
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
    	});
    	
    	spActionType = (Spinner)getView().findViewById(R.id.spAction);
    	
    	spActionType.setSelection(actionType);
    	spActionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored directly: 0 enables gesture lines, any other position
				// enables knock corners and touch feedback instead.
				actionType = position;
				if(actionType == 0){
					cbGestures.setEnabled(true);
					cbKnockCorners.setEnabled(false);
					cbTouchFeed.setEnabled(false);
				}
				else{	
					cbGestures.setEnabled(false);
					cbKnockCorners.setEnabled(true);
					cbTouchFeed.setEnabled(true);
				}
				
				editor.putInt(ACTION_TYPE, actionType);
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
    	});
	}
	
	/**
	 * Each checkbox is set from its field before its listener is attached, so the initial
	 * setChecked does not write the value back.
	 */
	private void setCheck(){
		cbUnlock = (CheckBox)getView().findViewById(R.id.cbUnlock);
		cbUnlock.setChecked(battery);
		cbUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					battery = isChecked;
					editor.putBoolean(BATTERY, battery);
					editor.apply();
				}
		    });
		
		cbCapacitive = (CheckBox)getView().findViewById(R.id.cbCapacitive);
		cbCapacitive.setChecked(capacitiveButtons);
		cbCapacitive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					capacitiveButtons = isChecked;
					editor.putBoolean(CAPACITIVE_BUTTONS, capacitiveButtons);
					editor.apply();
				}
		    });
		
		cbScreenLock = (CheckBox)getView().findViewById(R.id.cbScreenLock);
		cbScreenLock.setChecked(screenLock);
		cbScreenLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					screenLock = isChecked;
					editor.putBoolean(SCREEN_LOCK, screenLock);
					editor.apply();
				}
		    });
		
		cbPortrait = (CheckBox)getView().findViewById(R.id.cbPortraitLock);
		cbPortrait.setChecked(portrait);
		cbPortrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					portrait = isChecked;
					editor.putBoolean(PORTRAIT_LOCK, portrait);
					editor.apply();
				}
		    });
		
		cbCamera= (CheckBox)getView().findViewById(R.id.cbCameraButton);
		cbCamera.setChecked(camera);
		cbCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					camera = isChecked;
					editor.putBoolean(CAMERA_BUTTON, camera);
					editor.apply();
				}
		    });
		
		cbGestures = (CheckBox)getView().findViewById(R.id.cbGestureLines);
		cbGestures.setChecked(gestures);
		cbGestures.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					gestures = isChecked;
					editor.putBoolean(GESTURE_LINES, gestures);
					editor.apply();
				}
		    });
		
		cbKnockCorners = (CheckBox)getView().findViewById(R.id.cbKnockCorners);
		cbKnockCorners.setChecked(knockCorners);
		cbKnockCorners.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					knockCorners = isChecked;
					editor.putBoolean(KNOCK_CORNERS, knockCorners);
					editor.apply();
				}
		    });
		
		cbTouchFeed = (CheckBox)getView().findViewById(R.id.cbTouchFeedback);
		cbTouchFeed.setChecked(touchFeed);
		cbTouchFeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					touchFeed = isChecked;
					editor.putBoolean(TOUCH_FEEDBACK, touchFeed);
					editor.apply();
				}
		    });
		
		// The media art option is wired up only on Lollipop and later; below that cbMediaArt stays
		// null and the spinner code skips it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cbMediaArt = (CheckBox)getView().findViewById(R.id.cbMediaArt);
			cbMediaArt.setChecked(mediaArt);
			cbMediaArt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mediaArt = isChecked;
						editor.putBoolean(MEDIA_ART, mediaArt);
						editor.apply();
					}
			    });
		}
	}

	/*Set the switch listener. When the switch is toggled the service on/off setting is saved*/
	private void setSwitch(){
		// The switch controls the "service" key, which defaults to on.
		sOnOff = (SwitchCompat)getView().findViewById(R.id.sOnOff);
		sOnOff.setChecked(onOff);
		
		sOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				onOff = isChecked;
				
				editor.putBoolean(KNOCKR, onOff);
				editor.apply();
			}	

		});
	}
	
	/**
	 * Opens the preferences and creates the single editor that every listener in this fragment
	 * writes through with apply().
	 */
	private void getSharedPrefs(){
		settings = context.getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.apply();
		
		// Defaults used when a key was never written: service, battery, gesture lines, knock
		// corners, touch feedback, camera and media art are on; the rest are off.
		onOff = settings.getBoolean(KNOCKR, true);
		battery = settings.getBoolean(BATTERY, true);
		screen = settings.getBoolean(SCREEN, false);
		// Maps the stored boolean back to a screen spinner position.
		if(!screen)
			screenType = 0;
		else
			screenType = 1;
		capacitiveButtons = settings.getBoolean(CAPACITIVE_BUTTONS, false);
		screenLock = settings.getBoolean(SCREEN_LOCK, false);
		gestures = settings.getBoolean(GESTURE_LINES, true);
		portrait = settings.getBoolean(PORTRAIT_LOCK, false);
		everywhere = settings.getBoolean(KNOCKR_EVERYWHERE, false);
		
		actionType = settings.getInt(ACTION_TYPE, 0);
		knockCorners = settings.getBoolean(KNOCK_CORNERS, true);
		touchFeed = settings.getBoolean(TOUCH_FEEDBACK, true);
		camera = settings.getBoolean(CAMERA_BUTTON, true);
		mediaArt = settings.getBoolean(MEDIA_ART, true);
	}
}
