/*
 * Runs a full-screen floating lock window, built on StandOutWindow, that unlocks or launches an
 * action when the user enters a tap code on four quadrants or draws a gesture. When the main
 * window is created, settings are read from shared preferences and one of two views is built over
 * the wallpaper: a gesture overlay or a knock box, each with a clock, an optional camera button
 * and optional media controls. Knock taps build a comma-separated code that a countdown timer
 * checks against KnockDB, and drawn gestures, flings, double taps and long presses map to stored
 * action strings. Every chosen action goes through knockrAction, which either broadcasts a launch
 * request and closes the window, or only closes it. Window id 12 is a separate short-lived toast
 * for a wrong code. Listeners share mutable fields (knockCode, knockLength, timer, animations,
 * palette colors, mediaShowing), so preferences must be loaded before any view is built.
 */
package com.galsaza.taptaplock;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStore;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Palette.PaletteAsyncListener;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DigitalClock;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * The class is its own listener for the gesture overlay, for the GestureDetectorCompat that
 * handles taps and flings, and for its double-tap callbacks.
 */
public class Lockscreen extends StandOutWindow implements GestureOverlayView.OnGesturePerformedListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
	
	@Override
	public String getAppName() {
		return "Knockr";
	}
	
	@Override
	public int getAppIcon() {
		return R.drawable.ic_launcher;
	}
	
	/**
	 * StandOut calls this once per window id. Id 12 builds only the invalid-knock toast, and any
	 * other id builds the full lockscreen.
	 */
	@Override
	public void createAndAttachView(int id, FrameLayout frame){
	
		//Usual inflater initializer
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(id == 12){
					
			//Inflate the custom invalid knock toast.
			View windowView = inflater.inflate(R.layout.knock_toast, frame, true);
			
			//Create the custom invalid knock text view
			TextView tvToast = (TextView) windowView.findViewById(R.id.tvKnockToast);
			// createTimer fills in this text just before it calls show(12), so the toast shows the
			// code that was rejected.
			tvToast.setText(invalid);
			
			//Close the toast automatically.
			CountDownTimer invalidTimer = new CountDownTimer(2000,2000)
			{
				public void onTick(long millisUntilFinished)
				{
				}
				
				public void onFinish()
				{
					// This closes only the toast window and leaves the lockscreen window open. The
					// timer's interval equals its duration, so this runs once, two seconds after
					// the toast appears.
					close(12);
				}
			};
			invalidTimer.start();
		}
		else{
		
			// This has to run first, because actionType, camera, mediaControl, mediaArt,
			// knockCorners and the gesture action strings decide what gets built below.
			getSharedPrefs();
			// Set this before isTablet, which reads its resources through this field and would
			// find it null otherwise.
			lockscreenContext = this;
			//This  is meant to return the size of the device
		    screenSize = isTablet();
			
		    //Decicde which view to create based on the set action.
		    if(actionType == 0)
			{
		    	// actionType 0 is the default in getSharedPrefs. Any other value builds the knock
		    	// view, although onConfigurationChanged only re-lays out the knock box when the
		    	// value is 1.
		    	createGestureView(frame, inflater);
			}
			else{
				createKnockView(frame, inflater);
			}
			
			// set the filter to determine which broadcasts to receive
	        IntentFilter intentFilter = new IntentFilter("KnockrLockPaused");
	        // register the receiver
	        registerReceiver(lockPaused, intentFilter, LockscreenOpener.LOCKSCREEN_PERMISSION, null);
	        
	        // This receiver, unlike lockPaused, is registered without a permission. Both receivers
	        // are unregistered in onClose for every window except the toast.
	        IntentFilter intentFilter2 = new IntentFilter("KnockrMediaAdded");
	        registerReceiver(mediaAdded, intentFilter2);
		}
	}
	
	/**
	 * Builds the tap-code screen. It makes sure a code exists, inflates the touch area, layers the
	 * background image, the dimmer, the clock and the knock box, then adds media controls and the
	 * camera button if they are enabled.
	 */
	private void createKnockView(FrameLayout frame, LayoutInflater inflater) {
				
		//Make sure the knock database holds at least one knock.
		db = new KnockDB(lockscreenContext);
		try{
	        db.open();
	        Cursor mCursor = db.getKnocks();
	        if(mCursor.getCount() == 0){
	        	// The stored code uses the same ", " separator that addQuadrant puts between
	        	// digits, so tapping quadrants 1, 2, 3, 4 in order builds exactly "1, 2, 3, 4".
	        	db.insertKnock("1234", "1, 2, 3, 4", UNLOCK); // Default knock is "1234"
	        }
	        mCursor.close();
	        db.close();
		}catch(SQLException e)
		{
			e.printStackTrace();
		}
		
		// Starts each new window with no knock in progress, so a partial code from an earlier
		// window cannot carry over.
		knockLength = 0;
		knockCode = "";
		
		//Inflate the touch area.
		View windowView = inflater.inflate(R.layout.fragment_main, frame, true);
		
		//Set the touch area that reports screen touches when clicked.
		touchArea = (RelativeLayout) windowView.findViewById(R.id.llTouchArea);
		// Taps that land on the touch area outside the quadrants still send the "KnockrTouched"
		// broadcast.
		touchArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent screenTouch = new Intent("KnockrTouched");
				sendBroadcast(screenTouch);
			}
		});
		
		//This adjusts the knock box and dimmer based on devuce density.
        scale = getResources().getDisplayMetrics().density;
        //This sets the modifier for large tablets.
        multiplier = 1;
	    // The multiplier doubles the clock text size and the landscape margin of the media
	    // controls on large screens.
	    if(screenSize){multiplier = 2;}
        
	    //This makes a 16 dp space for padding around the knock box
        int pixels = (int) (16 * scale + 0.5f);
        
        //This gets the wallpaper.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		// This wallpaper drawable supplies both the background image and, through getBitmap, the
		// bitmap kept for later restores.
		Drawable wallPaper = wallpaperManager.getFastDrawable();
		bgWallpaper = getBitmap(wallPaper);
		background = new ImageView(this);
		//This sets the background to the wallpaper.
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    touchArea.addView(background, bgParams);
	    background.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    Bitmap icon = null;
	    // The background is the current media artwork only on Lollipop or later, with the
	    // notification listener connected and both media preferences on. icon holds whichever
	    // image is shown, and the camera button and knock corners take their palette colors from
	    // it.
	    if(mediaControl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NotifyListener.isListenerConnected && mediaArt){
	    	icon = getMediaArt(wallPaper);
	    	background.setImageBitmap(icon);
	    }
	    else{
	    	background.setImageDrawable(wallPaper);
	    	icon = getBitmap(wallPaper);
	    }
	    
	    //This creates a dimmer for the background picture.
	   dimmer = new RelativeLayout(this);
		RelativeLayout.LayoutParams dimmerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Padding is 16 dp, converted with rounding, plus 100 extra pixels at the bottom. For
		// example, density 2.0 gives (int)(32 + 0.5) = 32, so the bottom padding is 132. getParams
		// also makes the window 100 pixels taller than the display.
		dimmer.setPadding(pixels, pixels, pixels, pixels + 100);
		// An alpha of 25 out of 255 lays a faint black tint over the background image.
		dimmer.setBackgroundColor(Color.argb(25,0,0,0));
		touchArea.addView(dimmer, dimmerParams);
		
		//This calls the method to adda clock to the dimmer.
		addClock(touchArea, dimmer, multiplier);
		
		//This calls the method to add the knock box to the dimmer.
		addKnockBox(dimmer, icon);
		
		//This to add the media controls
		if(mediaControl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NotifyListener.isListenerConnected){
			// It passes the plain wallpaper bitmap, not icon, so that onSessionDestroyed can put
			// the wallpaper back when the media session ends.
			addMediaControls(multiplier, bgWallpaper);
		}
		
		//This calls the method to add the camera button
		if(camera){
			// The button is tinted from icon, so it matches whatever image is in the background.
			addCamera(dimmer, icon);
		}
		
	}
	
	/**
	 * Makes a 330 dp square that is bottom-centred in portrait and right-centred in landscape.
	 * Four 165 dp quadrants fill it exactly as a 2 by 2 grid. onConfigurationChanged repeats the
	 * same placement rules when the orientation changes.
	 */
	private void addKnockBox(RelativeLayout dimmer, Bitmap icon) {
		//This creates the knock box object.
		RelativeLayout rlKnockBox = new RelativeLayout(this);
		
		//This sets the knock box's height and width.
		int boxSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330,
				this.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(boxSize, boxSize);
		
		//This sets the knock box's position.
		int orient = this.getResources().getConfiguration().orientation;
		if(orient == Configuration.ORIENTATION_PORTRAIT)
			{
			boxParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			boxParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
		else
			{
			boxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			boxParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			}
		
		//This checks if knock corners are on
		if(knockCorners){
			// Palette works asynchronously, so the corner background and colorActive/colorInactive
			// are set only when this callback runs, not when this method returns.
			Palette.generateAsync(icon, new PaletteAsyncListener() {
			    public void onGenerated(Palette palette) {
			        // This opaque color is the fallback used when the palette has no muted or
			        // vibrant swatch.
			        int colorBlue = Color.argb(255, 255, 125, 139);
			        // The muted swatch colors the corners while a knock is in progress, and the
			        // vibrant swatch colors them at rest. addTitleArt and onSessionDestroyed later
			        // recompute both from new artwork.
			        colorActive = palette.getMutedColor(colorBlue);
			        colorInactive = palette.getVibrantColor(colorBlue);
			        rlKnockBox.setBackground(getResources().getDrawable(R.drawable.knock_corners));
			        rlKnockBox.getBackground().setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
			    }
			});
		}
		
		//Add the individual quadrants to the knock box
		addQuadrant(1, rlKnockBox);
		addQuadrant(2, rlKnockBox);
		addQuadrant(3, rlKnockBox);
		addQuadrant(4, rlKnockBox);
		
		// Kept in a field so that onConfigurationChanged and the media palette callbacks can reach
		// the knock box later.
		rlKB = rlKnockBox;
		
		//This adds the knock box to the dimmer.
		dimmer.addView(rlKnockBox, boxParams);
	}

	/**
	 * quad is both the corner position and the digit appended to knockCode: 1 is top-left, 2
	 * top-right, 3 bottom-left, 4 bottom-right.
	 */
	private void addQuadrant(final int quad, final RelativeLayout rlKnockBox) {
		//Set the LinearLayout object for each quadrant
		final LinearLayout quadrant = new LinearLayout (this);
		
		//This sets the quadrant's height and width.
		int quadSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165,
				this.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams quadParams = new RelativeLayout.LayoutParams(quadSize, quadSize);
		
		switch(quad){
		case 1:
			quadParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			quadParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			break;
		case 2:
			quadParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			quadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;
		case 3:
			quadParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			quadParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			break;
		case 4:
			quadParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			quadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;
		}
		
		//This adds a touch feedback ripple if set.
		if(touchFeed){
			// Reads the theme's selectableItemBackground so quadrants show the standard touch
			// feedback. The TypedArray is recycled once the drawable has been read.
			int[] attrs = new int[] { android.R.attr.selectableItemBackground };
			TypedArray ta = obtainStyledAttributes(attrs);
			Drawable drawableFromTheme = ta.getDrawable(0);
			ta.recycle();
			quadrant.setBackground(drawableFromTheme);
		}
		
		//Adds the view to the knock box
		rlKnockBox.addView(quadrant, quadParams);
		
		//When touched this will fire an event to set the touch area to active.
		quadrant.setOnTouchListener(new View.OnTouchListener() {
			
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	            // Only ACTION_DOWN sends the broadcast. Returning false leaves the event
	            // unconsumed, so the click listener below still fires.
	            switch (event.getAction())
	            {
	                case MotionEvent.ACTION_DOWN:
	                	Intent screenTouch = new Intent("KnockrTouched");
						sendBroadcast(screenTouch);
	                    break;
	            }
	            return false;
	        }
	    });
		
		//Perform actions when the quadrant is clicked.
		quadrant.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				long time;
			    // The first tap opens a 1000 ms window. Each later tap cancels the running timer
			    // and starts a 400 ms one, so a code ends 400 ms after its last tap. For example,
			    // tapping 2, 4, 1 quickly gives knockCode "2, 4, 1" and knockLength 3, which is
			    // then checked.
			    if(knockLength == 0){
			    	time = 1000;
			    	if(knockCorners){
			    		rlKnockBox.getBackground().setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
			    	}
			    	// The first tap replaces knockCode rather than appending to it, which clears
			    	// whatever the last finished code left behind.
			    	knockCode = quad+"";
			    	knockLength++;
			    	createTimer(time, rlKnockBox);
			    }
			    else{
			    	time = 400;
			    	// timer is not null here, because knockLength only rises above zero after
			    	// createTimer has run on the first tap.
			    	timer.cancel();
			    	knockCode = knockCode + ", " + quad;
			    	knockLength++;
			    	createTimer(time, rlKnockBox);
			    }
			}
	    });
		
	}
	
	/**
	 * The interval equals the duration, so onTick never does anything useful and onFinish runs
	 * once, after time milliseconds, unless a new tap cancels the timer.
	 */
	private void createTimer(long time, final RelativeLayout rlKnockBox) {
		
		timer = new CountDownTimer(time,time)
		{
			public void onTick(long millisUntilFinished)
			{
			  
			}
			
			public void onFinish()
			{
				// Codes with fewer than three taps are dropped without a lookup or a toast. For
				// example, "1, 2" just resets.
				if(knockLength >= 3){
					
					try{
						db.open();
						// A non-null result is used as the action string for knockrAction, and
						// null means the code did not match.
						String app = db.KnockEntered(knockCode);
						if(app != null){
							knockrAction(app);
						}
						else if(!isExistingId(12)){
							invalid = getResources().getString(R.string.invalid_knock) + " " + knockCode;
	                        show(12);
	                    }
						db.close();
					}catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// Only the counter is reset here. knockCode keeps its old value until the next
				// first tap overwrites it.
				knockLength = 0;
				if(knockCorners){
		    		rlKnockBox.getBackground().setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		    	}
			}
		};
		timer.start();
	}

	/**
	 * Builds the gesture screen. A GestureOverlayView wraps the inflated layout so drawn shapes go
	 * to onGesturePerformed, while touches on the inner touch area feed a GestureDetector for
	 * double taps, flings and long presses. The background, dimmer, clock, media and camera layers
	 * match the knock view, but there is no knock box.
	 */
	private void createGestureView(FrameLayout frame, LayoutInflater inflater){
		//Create the gesture overlay and add the appropriate listeners to it
		GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
		View view = inflater.inflate(R.layout.fragment_main, gestureOverlayView);
		gestureOverlayView.addOnGesturePerformedListener(this);
		// An angle threshold of 0 means a stroke does not need to curve to count as a gesture, so
		// straight arrows are recognised. Multiple-stroke mode allows shapes drawn with more than
		// one stroke.
		gestureOverlayView.setGestureStrokeAngleThreshold(0);
	    gestureOverlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
	    gestureOverlayView.setFadeEnabled(true);
	    gestureOverlayView.setFadeOffset(500);
	    // The gestures preference only controls whether strokes are drawn visibly. Recognition
	    // works the same when the color is transparent.
	    if(gestures){gestureOverlayView.setGestureColor(Color.WHITE);}
	    else{gestureOverlayView.setGestureColor(Color.TRANSPARENT);}
	    gestureOverlayView.setUncertainGestureColor(Color.TRANSPARENT);
		
		//Initialize the gesture library and load in the default gestures.
		gestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// The library must be loaded before recognize is called in onGesturePerformed. Orientation
		// and sequence sensitivity make stroke direction and stroke order matter, which is what
		// separates clock from counter circles.
		gestureLib.load();
	    gestureLib.setOrientationStyle(GestureStore.ORIENTATION_SENSITIVE);
	    gestureLib.setSequenceType(GestureStore.SEQUENCE_SENSITIVE);
      
		frame.addView(gestureOverlayView);
		
		//Add the multi-touch listener to the overlay to receive gesture and double tap events.
		touchArea = (RelativeLayout) view.findViewById(R.id.llTouchArea);
		// The detector reports to this class's onFling, onLongPress and onDoubleTapEvent. The
		// second call also enables the double-tap callbacks.
		mlDetector = new GestureDetectorCompat(this, this);
		mlDetector.setOnDoubleTapListener(this);
		touchArea.setOnTouchListener(new View.OnTouchListener() {
	        
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	        	// Every event, moves included, is passed to the detector and also sends
	        	// "KnockrTouched". Returning true keeps the rest of each touch sequence coming to
	        	// this listener.
	        	mlDetector.onTouchEvent(event);
	        	Intent screenTouch = new Intent("KnockrTouched");
				sendBroadcast(screenTouch);
	            return true;
	        }
	    });
		
        //This adjusts the knock box and dimmer based on devuce density.
        scale = this.getResources().getDisplayMetrics().density;
        //This sets the modifier for large tablets.
        multiplier = 1;
	    if(screenSize){multiplier = 2;}
        
	    //This makes a 16 dp space for padding around the knock box
        int pixels = (int) (16 * scale + 0.5f);
        
        //This gets the wallpaper.
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		Drawable wallPaper = wallpaperManager.getFastDrawable();
		bgWallpaper = getBitmap(wallPaper);
		background = new ImageView(this);
		//This sets the background to the wallpaper.
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    touchArea.addView(background, bgParams);
	    background.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    Bitmap icon = null;
	    if(mediaControl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NotifyListener.isListenerConnected && mediaArt){
	    	icon = getMediaArt(wallPaper);
	    	background.setImageBitmap(icon);
	    }
	    else{
	    	background.setImageDrawable(wallPaper);
	    	icon = getBitmap(wallPaper);
	    }
	    
	    //This creates a dimmer for the background picture.
	    dimmer = new RelativeLayout(this);
		RelativeLayout.LayoutParams dimmerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dimmer.setPadding(pixels, pixels, pixels, pixels + 100);
		dimmer.setBackgroundColor(Color.argb(25,0,0,0));
		touchArea.addView(dimmer, dimmerParams);
		
		//This calls the method to adda clock to the dimmer.
		addClock(touchArea, dimmer, multiplier);
		
		// Same conditions as the knock view. The media controls are placed in the dimmer below the
		// date clock.
		if(mediaControl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NotifyListener.isListenerConnected){
			addMediaControls(multiplier, bgWallpaper);
		}
		
		if(camera){
			addCamera(dimmer, icon);
		}
		
	}
	
	 /**
	  * Text sizes scale with density and the multiplier and are rounded. For example, density 3.0
	  * with multiplier 1 gives a clock size of (int)(90.5) = 90, a date size of 24, and a date
	  * left margin of 60.
	  */
	 private void addClock(RelativeLayout touchArea, RelativeLayout dimmer, int multiplier){
         int pixels = (int) (30 * multiplier * scale + 0.5f); //This is the clock text size.
         int pixels2 = (int) (8 * multiplier * scale + 0.5f); //This is the date text size.
         int pixelsLeft = (int) (20 * scale + 0.5f); //This is the date text's left margin.
         
         // TextClock needs API 17, so older devices get a single DigitalClock without a date or a
         // separate AM/PM.
         if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
                 //Split the clock into a Time(Clock + AM/PM) & Date.
                 LinearLayout time = new LinearLayout(this);
                 RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                 timeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                 timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                 // A fixed id lets the date be placed with a BELOW rule relative to this row.
                 time.setId(111);
                 time.setOrientation(LinearLayout.HORIZONTAL);
                
                  //Create and format Clock & AM/PM.
                 TextClock clock = new TextClock(this);
             clock.setTextAppearance(getApplicationContext(), R.style.ClockStyle);
                 LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                 clock.setTextSize(pixels);
                 clock.setTextColor(Color.WHITE);
                 // The 12-hour format leaves out the marker, which the smaller amPM clock shows
                 // beside it. No 24-hour format is set for this clock, so TextClock uses its own
                 // default in 24-hour mode.
                 clock.setFormat12Hour("h:mm");
                 
                 TextClock amPM = new TextClock(this);
                 amPM.setTextAppearance(getApplicationContext(), R.style.ClockStyle);
                 amPM.setTextSize(pixels2);
                 amPM.setTextColor(Color.WHITE);
                 amPM.setFormat12Hour("aa");
                 
                 //Create & format date clock under time.
                 TextClock date = new TextClock(this);
                 date.setId(112);
                 // addMediaControls and onConfigurationChanged place the media view BELOW this id.
                 // Media controls are only added on Lollipop or later, where this branch always
                 // runs, so the id always refers to this date view.
                 dateID = date.getId();
                 date.setTextAppearance(getApplicationContext(), R.style.ClockStyle);
                 RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                 dateParams.addRule(RelativeLayout.BELOW, time.getId());
                 dateParams.setMargins(pixelsLeft, 0, 0, 0);
                 date.setTextSize(pixels2);
                 date.setTextColor(Color.WHITE);
                 date.setFormat12Hour("EEE, MMM dd");
                 date.setFormat24Hour("EEE, MMM dd");
                 
                 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                	 float e = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
             				this.getResources().getDisplayMetrics());
                	 clock.setElevation(e);
                	 date.setElevation(e);
                	 amPM.setElevation(e);
                 }
                 
                 //Add the TextClocks to the layouts.
                 time.addView(clock, clockParams);
                 // The AM/PM clock is attached only in 12-hour mode. In 24-hour mode it is created
                 // but never added.
                 if(!DateFormat.is24HourFormat(this))
                         time.addView(amPM, clockParams);
                 dimmer.addView(time, timeParams);
                 dimmer.addView(date, dateParams); 
                
                 }
         else{
                 //If API Level is less than JB MR1 a DigitalClock will be used.
                 DigitalClock clock = new DigitalClock (this);
                 clock.setTextSize(pixels);
                 clock.setTextColor(Color.WHITE);
                 // This goes straight into touchArea, not the dimmer, so it gets no padding and no
                 // position rules.
                 touchArea.addView(clock);
                 }
 }
	
	/**
	 * Adds a round camera button to the bottom-right of the dimmer. It is tinted asynchronously
	 * from icon, with the vibrant swatch on the glyph and the muted swatch on the circle. Only a
	 * long press opens the camera.
	 */
	private void addCamera(RelativeLayout dimmer, final Bitmap icon) {
		cameraButton = new ImageButton(this);
		cameraButton.setImageResource(R.drawable.ic_camera_alt_white);
		Drawable circle_button = getResources().getDrawable(R.drawable.circle_button);
		cameraButton.setBackground(circle_button);
		
		Palette.generateAsync(icon, new PaletteAsyncListener() {
		    public void onGenerated(Palette palette) {
		        int colorBlue = Color.argb(255, 255, 125, 139);
		        int colorVibrant = palette.getVibrantColor(colorBlue);
		        int colorMuted = palette.getMutedColor(colorBlue);
		        cameraButton.setColorFilter(colorVibrant);
		        cameraButton.getBackground().setColorFilter(colorMuted, PorterDuff.Mode.SRC_IN);
		    }
		});
        
		int imageSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
				this.getResources().getDisplayMetrics());
		// On Lollipop and later the button is 66 dp instead of 56 dp, with a 2 dp elevation, and
		// it is clipped to its outline so the shadow follows the circle.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			imageSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66,
					this.getResources().getDisplayMetrics());
			cameraButton.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
					this.getResources().getDisplayMetrics()));
			cameraButton.setClipToOutline(true);
		}
		
		RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
		cameraParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		cameraParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	    
		dimmer.addView(cameraButton, cameraParams);
		
		cameraButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				Intent cameraIntent = new Intent();
                cameraIntent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                // The intent is turned into a URI string so it can go through knockrAction as an
                // action string, like the stored actions.
                String intentDescription = cameraIntent.toUri(0);
                knockrAction(intentDescription);
			    return true;
			}
        });
	}
	
	/**
	 * Adds previous, play/pause and next controls for the first active media session, if there is
	 * one. It sets mediaShowing and registers a callback that keeps the title, artwork and play
	 * icon current and removes the view when the session ends. Nothing happens when no session is
	 * active.
	 */
	private void addMediaControls(int multiplier, Bitmap wallPaper){
		MediaSessionManager msManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        ComponentName cmp = new ComponentName(this, NotifyListener.class);
    	List <MediaController> mediaControllersList = msManager.getActiveSessions(cmp);
    	if(mediaControllersList.size() > 0){
    		playing = false;
    		mediaShowing = true;
    	//This sets the media view's margin and size based on device density.
        int pixels = (int) (10 * multiplier * scale + 0.5f);
        // Phones get 275 by 75 dp. Large screens get 250 by 300 dp, taller than wide.
        int pixelsHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
				this.getResources().getDisplayMetrics());
        int pixelsWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275,
				this.getResources().getDisplayMetrics());
        
        if(screenSize){
        	pixelsHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
    				this.getResources().getDisplayMetrics());
        	pixelsWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
    				this.getResources().getDisplayMetrics());
        }
        RelativeLayout.LayoutParams mediaParams = new RelativeLayout.LayoutParams(pixelsWidth, pixelsHeight);
        // Placed under the date clock, centred in portrait or left-aligned with a margin in
        // landscape. onConfigurationChanged rebuilds these same rules.
        mediaParams.addRule(RelativeLayout.BELOW, dateID);
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
        	mediaParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            }
            else{
            	mediaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            	mediaParams.setMargins(pixels, 0, 0, 0);
            }
        
        // Only the first controller in the list is used, and the same one receives every button
        // press and callback.
        final MediaController mCC = mediaControllersList.get(0);
        PlaybackState state = mCC.getPlaybackState();
        // A null state counts as not playing, so the button starts with its default icon.
        if(state != null && state.getState() == PlaybackState.STATE_PLAYING){
        	playing = true;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so mediaParams set its size and position when it is added to
		// the dimmer.
		vMediaControls = inflater.inflate(R.layout.media_view, null);
        
		ImageButton previous = (ImageButton) vMediaControls.findViewById(R.id.ibPrevious);
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCC.getTransportControls().skipToPrevious();
				Intent screenTouch = new Intent("KnockrTouched");
				sendBroadcast(screenTouch);
			}
	    });
		
		final ImageButton play = (ImageButton) vMediaControls.findViewById(R.id.ibPlay);
		if(playing){play.setImageResource(R.drawable.pause);}
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The toggle relies on the shared playing flag, which the playback callback also
				// updates, so the button follows changes made from outside the lockscreen.
				if(playing){
					mCC.getTransportControls().pause();
					play.setImageResource(R.drawable.play_arrow);
					playing = false;
				}
				else{
					mCC.getTransportControls().play();
					play.setImageResource(R.drawable.pause);
					playing = true;
				}
				Intent screenTouch = new Intent("KnockrTouched");
				sendBroadcast(screenTouch);
			}
	    });
		
		ImageButton next = (ImageButton) vMediaControls.findViewById(R.id.ibNext);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCC.getTransportControls().skipToNext();
				Intent screenTouch = new Intent("KnockrTouched");
				sendBroadcast(screenTouch);
			}
	    });
		
		// Fills the title and artwork from the current metadata before the view is shown. The
		// callback refreshes them later.
		addTitleArt(vMediaControls, mCC.getMetadata());
         
         dimmer.addView(vMediaControls, mediaParams);
    		
    		//This registers a callback
            mediaController = mCC;
            // The controller and callback are stored so onClose can unregister the callback when
            // the lockscreen closes.
            mCC.registerCallback(mediaCallback = new MediaController.Callback(){

				public void onMetadataChanged(MediaMetadata metadata) {
					super.onMetadataChanged(metadata);
					addTitleArt(vMediaControls, metadata);
				}
				
				public void onPlaybackStateChanged(PlaybackState state){
		        	super.onPlaybackStateChanged(state);
		        	// Any state other than PLAYING, such as paused, stopped or buffering, shows
		        	// the play icon and clears the flag.
		        	if(state.getState() == PlaybackState.STATE_PLAYING){
		        		play.setImageResource(R.drawable.pause);
		        		playing = true;
		        	}
		        	else{
		        		play.setImageResource(R.drawable.play_arrow);
		        		playing = false;
		        	}
		        }
		        
		        public void onSessionDestroyed(){
		        	super.onSessionDestroyed();
		        	// Removing the view and clearing mediaShowing lets a later "KnockrMediaAdded"
		        	// broadcast add the controls again. If media art was the background, the
		        	// wallpaper comes back and the colors are recomputed from it.
		        	dimmer.removeView(vMediaControls);
		        	mediaShowing = false;
		        	if(mediaArt)
					{
		        		background.setImageBitmap(wallPaper);
						Palette.generateAsync(wallPaper, new PaletteAsyncListener() {
						    public void onGenerated(Palette palette) {
						        int colorBlue = Color.argb(255, 255, 125, 139);
						        colorActive = palette.getMutedColor(colorBlue);
						        colorInactive = palette.getVibrantColor(colorBlue);
						        if(camera && cameraButton != null)
								{
						        	cameraButton.setColorFilter(colorInactive);
						        	cameraButton.getBackground().setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
								}
						        if(knockCorners && rlKB != null)
						        {
						        	rlKB.getBackground().setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
						        }
						        // The new vibrant color is broadcast under the "navColor" extra
						        // each time the palette is recomputed.
						        Intent colorIntent = new Intent("Knockr_Metadata_Color");
								colorIntent.putExtra("navColor", colorInactive);
								sendBroadcast(colorIntent);
						    }
						});
					}
		        }
            });
    	}
	}
	
	/**
	 * Goes through every metadata key and handles album art, art and title. Null metadata changes
	 * nothing. If both art keys are present, the view keeps whichever comes last in the key set's
	 * order. With mediaArt on, each image also becomes the background and sets new palette colors
	 * for the camera button and knock corners.
	 */
	private void addTitleArt(View vMediaControls, MediaMetadata metadata) {
		if(metadata != null){
			albumArt = (ImageView) vMediaControls.findViewById(R.id.ivAlbum);
			mediaTitle = (TextView) vMediaControls.findViewById(R.id.tvAlbumTitle);
			for (int i = 0; i <metadata.size(); i++){
				// The key array is rebuilt on every pass, and index i follows the same key-set
				// order that metadata.size() counts.
				String keys[] = metadata.keySet().toArray(new String[metadata.keySet().size()]);
				switch(keys[i]){
				case MediaMetadata.METADATA_KEY_ALBUM_ART:
					Bitmap album = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
					albumArt.setImageBitmap(album);
					if(mediaArt){
					background.setImageBitmap(album);
					Palette.generateAsync(album, new PaletteAsyncListener() {
					    public void onGenerated(Palette palette) {
					        int colorBlue = Color.argb(255, 255, 125, 139);
					        colorActive = palette.getMutedColor(colorBlue);
					        colorInactive = palette.getVibrantColor(colorBlue);
					        if(camera && cameraButton != null)
							{
					        	cameraButton.setColorFilter(colorInactive);
					        	cameraButton.getBackground().setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
							}
					        if(knockCorners && rlKB != null)
					        {
					        	rlKB.getBackground().setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
					        }
					        Intent colorIntent = new Intent("Knockr_Metadata_Color");
							colorIntent.putExtra("navColor", colorInactive);
							sendBroadcast(colorIntent);
					    }
					});
					}
					break;
				case MediaMetadata.METADATA_KEY_ART:
					Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
					albumArt.setImageBitmap(art);
					if(mediaArt){
						background.setImageBitmap(art);
						Palette.generateAsync(art, new PaletteAsyncListener() {
						    public void onGenerated(Palette palette) {
						        int colorBlue = Color.argb(255, 255, 125, 139);
						        colorActive = palette.getMutedColor(colorBlue);
						        colorInactive = palette.getVibrantColor(colorBlue);
						        if(camera && cameraButton != null)
								{
						        	cameraButton.setColorFilter(colorInactive);
						        	cameraButton.getBackground().setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
								}
						        if(knockCorners && rlKB != null)
						        {
						        	rlKB.getBackground().setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
						        }
						        Intent colorIntent = new Intent("Knockr_Metadata_Color");
								colorIntent.putExtra("navColor", colorInactive);
								sendBroadcast(colorIntent);
						    }
						});
					}
					break;
				case MediaMetadata.METADATA_KEY_TITLE:
					String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
					// The scrolling movement method lets a title longer than the view scroll
					// inside the TextView.
					mediaTitle.setMovementMethod(new ScrollingMovementMethod());
					mediaTitle.setText(title);
					break;
				}
			}
		}
	}
	
	/**
	 * A BitmapDrawable gives back its own bitmap. Any other drawable is drawn into a new ARGB_8888
	 * bitmap at its intrinsic width and height.
	 */
	private Bitmap getBitmap(Drawable drawable) {
	    Bitmap bitmap;
	    if (drawable instanceof BitmapDrawable)
	        bitmap = ((BitmapDrawable) drawable).getBitmap();
	    else {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	    }        
	    return bitmap;
	}
	
	/**
	 * Returns artwork from the first active session's metadata, stopping at whichever art key is
	 * found first. If there is no session, no metadata or no art key, it returns the wallpaper as
	 * a bitmap.
	 */
	private Bitmap getMediaArt(Drawable wallPaper){
		Bitmap art = getBitmap(wallPaper);
		MediaSessionManager msManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        ComponentName cmp = new ComponentName(this, NotifyListener.class);
	 	List <MediaController> mediaControllersList = msManager.getActiveSessions(cmp);
	 	MediaController mCC;
	 	if(mediaControllersList.size() > 0){
	 		mCC = mediaControllersList.get(0);
	 		MediaMetadata metadata = mCC.getMetadata();
	 		if(metadata != null){
	 			for (int i = 0; i <metadata.size(); i++){
	 				String keys[] = metadata.keySet().toArray(new String[metadata.keySet().size()]);
	 				switch(keys[i]){
	 				case MediaMetadata.METADATA_KEY_ALBUM_ART:
	 					art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
	 					return art;
	 				case MediaMetadata.METADATA_KEY_ART:
	 					art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
	 					return art;
	 				}
	 			}
	 		}
	 	}
	 	return art;
	}
	
	/**
	 * True for both the LARGE and XLARGE screen layout size classes, since the masked size is
	 * compared with >=.
	 */
	private boolean isTablet(){
    	return (lockscreenContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	
	/**
	 * Loads every preference into fields, with defaults: double tap unlocks, every other gesture
	 * does nothing, the timeout is 180000 ms (three minutes), and actionType 0 selects the gesture
	 * view. It also resets per-window flags and sets the default fade animations.
	 */
	private void getSharedPrefs(){
		// Retrieve configuration preferences
	    settings = getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
	    DT = settings.getString(DOUBLE_TAP, UNLOCK);
	    Left = settings.getString(LEFT, NOTHING);
	    Right = settings.getString(RIGHT, NOTHING);
	    Up = settings.getString(UP, NOTHING);
	    Down = settings.getString(DOWN, NOTHING);
	    Long = settings.getString(LONG, NOTHING);
	    UpA = settings.getString(UP_ARROW, NOTHING);
	    DownA = settings.getString(DOWN_ARROW, NOTHING);
	    DoubleUp = settings.getString(DOUBLE_UP_ARROW, NOTHING);
	    DoubleDown = settings.getString(DOUBLE_DOWN_ARROW, NOTHING);
	    LeftA = settings.getString(LEFT_ARROW, NOTHING);
	    RightA = settings.getString(RIGHT_ARROW, NOTHING);
	    Clock = settings.getString(CLOCK_CIRCLE, NOTHING);
	    DClock = settings.getString(DOUBLE_CLOCK_CIRCLE, NOTHING);
	    Counter = settings.getString(COUNTER_CIRCLE, NOTHING);
	    DCounter = settings.getString(DOUBLE_COUNTER_CIRCLE, NOTHING);
	    battery = settings.getBoolean(BATTERY, true);
	    screen = settings.getBoolean(SCREEN, false);
	    capacitiveButtons = settings.getBoolean(CAPACITIVE_BUTTONS, false);
	    gestures = settings.getBoolean(GESTURE_LINES, true);
	    timeout = settings.getLong(TIMEOUT, 180000);
	    portrait = settings.getBoolean(PORTRAIT_LOCK, false);
	    actionType = settings.getInt(ACTION_TYPE, 0);
	    knockCorners = settings.getBoolean(KNOCK_CORNERS, true);
	    touchFeed = settings.getBoolean(TOUCH_FEEDBACK, true);
	    camera = settings.getBoolean(CAMERA_BUTTON, true);
	    mediaControl = settings.getBoolean(MEDIA_CONTROLS, true);
	    mediaArt = settings.getBoolean(MEDIA_ART, true);
	    
	    // These flags are reset each time the main window is created, so state from an earlier
	    // window does not remain.
	    pocketed = true;
	    configChange = true;
		gDetected = false;
		mediaShowing = false;
	    orientation = this.getResources().getConfiguration().orientation;
	    //This sets the default enter and exit animations if it is in-app
	    enterAnim = android.R.anim.fade_in;
		exitAnim = android.R.anim.fade_out;
	}
	
	//Launches the app assigned to the knock and closes the activity/service
	private void opening(final String action){
		CountDownTimer stopTimer = new CountDownTimer(175,170)
		{
			public void onTick(long millisUntilFinished)
			{
			}
			
			public void onFinish()
			{
				touchArea.removeAllViews();
			}
		};
		stopTimer.start();
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				//Send the animation information to the LockscreenOpener activity prior to launching it.
				Intent appLaunch = new Intent("KnockrAppLaunch");
				// The package restriction and the permission on sendBroadcast limit delivery to
				// this app's receivers that hold LockscreenOpener.LOCKSCREEN_PERMISSION.
				appLaunch.setPackage(getPackageName());
				appLaunch.putExtra("enter",enterAnim);
				appLaunch.putExtra("exit",exitAnim);
				appLaunch.putExtra("action", action);
				sendBroadcast(appLaunch, LockscreenOpener.LOCKSCREEN_PERMISSION);
				try {
					// The pause gives the broadcast time to reach its receiver before the window
					// is closed.
					Thread.sleep(200);
					close(lockscreenContext, Lockscreen.class, DEFAULT_ID);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
	
	//Called when a gesture is drawn on the overlay.
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
	{
		// recognize returns predictions ordered from highest score down.
		ArrayList<Prediction> predictions = gestureLib.recognize(gesture);
	    
		//Loop through predictions and filter out low confidence gestures.
		for (Prediction prediction : predictions)
	    {
	        // Predictions scoring 2.5 or less are ignored. gDetected lets only the first
	        // prediction above the threshold act, so one stroke triggers at most one action, and
	        // the flag is cleared after the loop for the next gesture.
	        if (prediction.score > 2.5)
	        {
	        	if(!gDetected)
	        	{
	        		gDetected = true;
	        		gestureDecider(prediction.name);
	        	}
	        	
	        }
	    }
		gDetected = false;
	}
	
	/**
	 * Names must match the entries stored in the raw gestures resource. Any name not listed here
	 * does nothing.
	 */
	private void gestureDecider(String name) {
		//Choose action based on gesture detected.
		switch(name)
		{
		case G_CLOCK_CIRCLE:
        	knockrAction(Clock);
        	break;
        case G_DOUBLE_CLOCK_CIRCLE:
        	knockrAction(DClock);
        	break;
        case G_COUNTER_CIRCLE:
        	knockrAction(Counter);
        	break;
        case G_DOUBLE_COUNTER_CIRCLE:
        	knockrAction(DCounter);
        	break;
        case G_UP_ARROW:
        	knockrAction(UpA);
        	break;
        case G_DOUBLE_UP_ARROW:
        	knockrAction(DoubleUp);
        	break;
        case G_DOWN_ARROW:
        	knockrAction(DownA);
        	break;
        case G_DOUBLE_DOWN_ARROW:
        	knockrAction(DoubleDown);
        	break;
        case G_LEFT_ARROW:
        	knockrAction(LeftA);
        	break;
        case G_RIGHT_ARROW:
        	knockrAction(RightA);
        	break;
		}
	}

	/**
	 * Set up in createGestureView, so it exists only in the gesture view.
	 */
	private GestureDetectorCompat mlDetector;
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return true;
	}
	
	@Override //Called when a double tap occurs.
	public boolean onDoubleTapEvent(MotionEvent e) {
		// onDoubleTapEvent is called for the down, move and up events of the second tap. Acting
		// only on ACTION_UP runs the double-tap action once per double tap.
		if(e.getAction() == MotionEvent.ACTION_UP){
			knockrAction(DT);
		}
		return true;
	}
	public boolean onDown(MotionEvent event) {
		return true;
	}
	public void onShowPress(MotionEvent event) {
		
	}
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Stores only the most recent scroll step, not the total distance.
		x = distanceX;
		y = distanceY;
		return true;
	}
	/**
	 * Long presses with a reported touch size of 0.05 or more are ignored, so a broad contact does
	 * not trigger the Long action.
	 */
	public void onLongPress(MotionEvent event) {
		//Long press action	
		if(event.getSize() < 0.05f)
		{
			knockrAction(Long);
		}
	}
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		
        // rotation is always ROTATION_0, so only the first case of each switch below runs, and
        // every swipe uses the plain open/close animation pair.
        int rotation = Surface.ROTATION_0;

        try {
            float diffY = event2.getY() - event1.getY();
            float diffX = event2.getX() - event1.getX();
            // The larger of the two displacements picks the axis. The swipe must also travel more
            // than 100 px and move faster than 100 px/s along that axis. For example, diffX =
            // -250, diffY = 40 and velocityX = -900 gives a left swipe.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        switch(rotation)
                        {
                        case Surface.ROTATION_0:
                            onSwipeRight(rotation); break;
                        case Surface.ROTATION_90: 
                        	onSwipeRight(rotation); break;
                        case Surface.ROTATION_180: 
                        	onSwipeRight(rotation); break;
                        case Surface.ROTATION_270: 
                        	onSwipeRight(rotation); break;
                        }
                        //right
                    } else {
                        switch(rotation)
                        {
                        case Surface.ROTATION_0:
                            onSwipeLeft(rotation); break;
                        case Surface.ROTATION_90: 
                        	onSwipeLeft(rotation); break;
                        case Surface.ROTATION_180: 
                        	onSwipeLeft(rotation); break;
                        case Surface.ROTATION_270: 
                        	onSwipeLeft(rotation); break;
                        }
                        //left
                    }

                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        switch(rotation)
                        {
                        case Surface.ROTATION_0:
                            onSwipeDown(rotation); break;
                        case Surface.ROTATION_90: 
                        	onSwipeDown(rotation); break;
                        case Surface.ROTATION_180: 
                        	onSwipeDown(rotation); break;
                        case Surface.ROTATION_270: 
                        	onSwipeDown(rotation); break;
                        }
                      //down
                    } else {
                        switch(rotation)
                        {
                        case Surface.ROTATION_0:
                            onSwipeUp(rotation); break;
                        case Surface.ROTATION_90: 
                        	onSwipeUp(rotation); break;
                        case Surface.ROTATION_180: 
                        	onSwipeUp(rotation); break;
                        case Surface.ROTATION_270: 
                        	onSwipeUp(rotation); break;
                        }
                        //up
                    }

                }
            }
        } catch (Exception exception) {
            // Any exception while working out a swipe is printed, and the fling still counts as
            // handled.
            exception.printStackTrace();
        }
        return true;
	}
	
	
	//Performs the action assigned to a gesture or knock.
	private void knockrAction(String action){
		if(!action.equals(UNLOCK) && !action.equals(NOTHING) && !action.equals(SCREEN_ON)){
			opening(action);
		} else if (action.equals(UNLOCK)) {
			opening(null);
		} else if (action.equals(SCREEN_ON)) {
			close(DEFAULT_ID);
		}
	}
	
	/**
	 * Each swipe handler sets the enter and exit animations for the rotation and then runs the
	 * action stored for that direction. The 90, 180 and 270 cases use the same animation for both
	 * enter and exit.
	 */
	private void onSwipeLeft(int rotation){
		
        switch(rotation)
        {
        case Surface.ROTATION_0:
            enterAnim = R.anim.open_left;
            exitAnim = R.anim.close_left;
            break;
        case Surface.ROTATION_90: 
        	enterAnim = R.anim.open_down;
            exitAnim = R.anim.open_down;
            break;
        case Surface.ROTATION_180: 
        	enterAnim = R.anim.open_right;
            exitAnim = R.anim.open_right;
            break;
        case Surface.ROTATION_270: 
        	enterAnim = R.anim.open_up;
            exitAnim = R.anim.open_up;
            break;
        }
        knockrAction(Left);
	}
	
	private void onSwipeRight(int rotation){
		
        switch(rotation)
        {
        case Surface.ROTATION_0:
            enterAnim = R.anim.open_right;
            exitAnim = R.anim.close_right;
            break;
        case Surface.ROTATION_90: 
        	enterAnim = R.anim.open_up;
            exitAnim = R.anim.open_up;
            break;
        case Surface.ROTATION_180: 
        	enterAnim = R.anim.open_left;
            exitAnim = R.anim.open_left;
            break;
        case Surface.ROTATION_270: 
        	enterAnim = R.anim.open_down;
            exitAnim = R.anim.open_down;
            break;
        }
        knockrAction(Right);
	}
	
	private void onSwipeUp(int rotation){

        switch(rotation)
        {
        case Surface.ROTATION_0:
            enterAnim = R.anim.open_up;
            exitAnim = R.anim.close_up;
            break;
        case Surface.ROTATION_90: 
        	enterAnim = R.anim.open_left;
            exitAnim = R.anim.open_left;
            break;
        case Surface.ROTATION_180: 
        	enterAnim = R.anim.open_down;
            exitAnim = R.anim.open_down;
            break;
        case Surface.ROTATION_270: 
        	enterAnim = R.anim.open_right;
            exitAnim = R.anim.open_right;
            break;
        }
        knockrAction(Up);
	}
	
	private void onSwipeDown(int rotation){
		
        switch(rotation)
        {
        case Surface.ROTATION_0:
            enterAnim = R.anim.open_down;
            exitAnim = R.anim.close_down;
            break;
        case Surface.ROTATION_90: 
        	enterAnim = R.anim.open_right;
            exitAnim = R.anim.open_right;
            break;
        case Surface.ROTATION_180: 
        	enterAnim = R.anim.open_up;
            exitAnim = R.anim.open_up;
            break;
        case Surface.ROTATION_270: 
        	enterAnim = R.anim.open_left;
            exitAnim = R.anim.open_left;
            break;
        }
        knockrAction(Down);
	}
	
	/**
	 * Toast id 12 is full width, wraps its content and sits at the bottom. The main window is
	 * pinned top-left, full width, and 100 pixels taller than the display; for example, a 1920 px
	 * tall display gives 2020. Both windows are system alerts flagged to show over the keyguard.
	 */
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		StandOutLayoutParams params;
		//Depending on the window, dictates where the window will appear and how much space the window uses.
        if (id == 12) {
                params = new StandOutLayoutParams(id, ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 
                                Gravity.BOTTOM | Gravity.CENTER,
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 0, 0, 0);
                
        } else {
        	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenHeight = size.y;
        	screenHeight += 100;
            params = new StandOutLayoutParams(id, ViewGroup.LayoutParams.MATCH_PARENT, screenHeight,
                    Gravity.TOP | Gravity.LEFT,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 0, 0, 0);
        }
        
        return params;
	}
	
	//If the orientation changes
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(isExistingId(DEFAULT_ID)){
			Window window = getWindow(DEFAULT_ID);
			StandOutLayoutParams params = getParams(DEFAULT_ID, window);
			updateViewLayout(DEFAULT_ID, params);
		
			//Update the knock box layout
			int boxSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330,
					this.getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(boxSize, boxSize);
			
			int pixelsHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
					this.getResources().getDisplayMetrics());
	        int pixelsWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275,
					this.getResources().getDisplayMetrics());
	        int pixelsLeft = (int) (10 * multiplier * scale + 0.5f);
	        if(screenSize){
	        	pixelsHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
	    				this.getResources().getDisplayMetrics());
	        	pixelsWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
	    				this.getResources().getDisplayMetrics());
	        }
	        
	        RelativeLayout.LayoutParams mediaParams = new RelativeLayout.LayoutParams(pixelsWidth, pixelsHeight);
	        mediaParams.addRule(RelativeLayout.BELOW, dateID);
	        
	        switch (newConfig.orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT:
				boxParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				boxParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				
				mediaParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				
				break;
			default:
				boxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				boxParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				
				mediaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				mediaParams.setMargins(pixelsLeft, 0, 0, 0);
				
				break;
			}
	        if(actionType == 1){
	        	rlKB.setLayoutParams(boxParams);
	        }
	        if(mediaShowing){
	        	vMediaControls.setLayoutParams(mediaParams);
	        }
		}
	}
	
	//Window flags: no focus indicator, body can be moved
	@Override
	public int getFlags(int id)
	{
		// FLAG_BODY_MOVE_ENABLE lets the window body be dragged.
		return StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
		        | StandOutFlags.FLAG_BODY_MOVE_ENABLE;
    		}
	
	@Override
	public boolean onShow(int id, Window window){
		return super.onShow(id, window);
	}
	
	//Overriding getShowAnimation stops the default fade in from happening
	@Override
	public Animation getShowAnimation(int id) {
		// Returning null means the window appears at once, without an animation.
		return null;    
	}
	
	//No persistent notification is shown
	@Override
	public Notification getPersistentNotification(int id) {
	    return null;
	}
	
		@Override
	public Animation getCloseAnimation(int id)
	{
		// exitAnim is set to fade_out in getSharedPrefs and may be replaced by a swipe handler, so
		// the close animation matches what was sent to LockscreenOpener.
		return exitAnim != 0 ? AnimationUtils.loadAnimation(lockscreenContext, exitAnim) : null;
	}
	
	@Override
	public boolean onClose(int id, Window window){
		// Closing the toast does nothing extra. Closing the main window unregisters both receivers
		// and the media callback, then stops the service.
		if (id != 12)
		{
			unregisterReceiver(lockPaused);
			unregisterReceiver(mediaAdded);
			if(mediaCallback != null){
				mediaController.unregisterCallback(mediaCallback);
			}
			stopSelf();
		}
		return super.onClose(id, window);
	}
	
	/**
	 * When a "KnockrLockPaused" broadcast arrives, looks at the most recent task. If it is the
	 * home screen or the system recents toggle, the lock activity is started again. Before
	 * Lollipop, any other task with an action runs an unlock through opening.
	 */
	private BroadcastReceiver lockPaused = new BroadcastReceiver () {
		  @Override
		  public void onReceive (Context context, Intent intent) {

		   //Check the most recent task to decide whether to bring the lock screen back
		      ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
		      List<RecentTaskInfo> r = am.getRecentTasks(Integer.MAX_VALUE, 2);
		      RecentTaskInfo task = r.get(0);
		      Intent home = task.baseIntent;
		      if(home != null){
		    	  String Action = home.getAction();
		    	  if(home.hasCategory(Intent.CATEGORY_HOME)){
		       		 starter(context);
		       	 }
		       	else if(Action != null && Action.equals("com.android.systemui.recent.action.TOGGLE_RECENTS")){
		       		starter(context);
		    	}
		    	else if(Action != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
		    		opening(null);
		    	}
		      }
		  }
		  
		  // Clearing the task and excluding it from recents keeps only one lock activity instance
		  // out of the recents list. Its enter and exit animations both use the same camera
		  // animation.
		  private void starter(Context context) {
				Intent lock = new Intent(context, LockscreenOpener.class);
    			lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			Bundle animation = ActivityOptions.makeCustomAnimation(context,
	                    R.anim.camera, R.anim.camera).toBundle();
	    		startActivity(lock, animation);
		}
		 };
		
		private BroadcastReceiver mediaAdded = new BroadcastReceiver () {
			  @Override
			  public void onReceive (Context context, Intent intent) {
				  // The mediaShowing check stops a second set of controls from being added while
				  // one is already on screen.
				  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mediaShowing){
					addMediaControls(multiplier, bgWallpaper);
				  }
			  }
		};
	
	/**
	 * Quadrant digits joined with ", ", for example "3, 1, 4". The first tap of each knock
	 * overwrites it.
	 */
	String knockCode;
	/**
	 * The number of taps in the current knock. Zero means the next tap starts a new knock with the
	 * longer 1000 ms timer.
	 */
	int knockLength;
	Context lockscreenContext;
	/**
	 * x and y hold the last scroll deltas from onScroll.
	 */
	float x;
	float y;
	
	String invalid;
	/**
	 * The plain wallpaper bitmap, used to restore the background when media art goes away and
	 * passed to every addMediaControls call.
	 */
	Bitmap bgWallpaper;
	
	boolean configChange;
	boolean capacitiveButtons;
	boolean pocketed;
	int orientation;
	float scale;
	TextView mediaTitle;
	RelativeLayout dimmer;
	RelativeLayout rlKB;
	/**
	 * The view id of the date TextClock, which the media controls are placed below.
	 */
	int dateID;
	
	//Knock code db
	private KnockDB db;
	/**
	 * The pending end-of-knock timer, replaced on every tap.
	 */
	CountDownTimer timer;
	/**
	 * Fling thresholds, with distance in pixels and velocity in pixels per second.
	 */
	private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
	
	//Gestures
	private GestureLibrary gestureLib;
	/**
	 * Limits onGesturePerformed to one action per drawn gesture.
	 */
	boolean gDetected;
	
	//Preferences (Defaults set)
	SharedPreferences settings;
	boolean portrait;
	boolean screen;
	/**
	 * 0 selects the gesture view and any other value the knock view.
	 */
	int actionType;
	boolean knockCorners;
	/**
	 * True on large or extra-large screens. It switches the media view size and the multiplier.
	 */
	boolean screenSize;
	long timeout;
	boolean camera;
	boolean touchFeed;
	boolean mediaControl;
	boolean gestures;
	boolean mediaArt;
	boolean battery;
	
	//Gesture Prefs
	String DT;
	/**
	 * Stored action strings for each input. Besides actions passed on to LockscreenOpener, they
	 * may be UNLOCK, NOTHING or SCREEN_ON, which knockrAction handles itself.
	 */
	String Left, Right, Up, Down, Long;
	String UpA, DownA, DoubleUp, DoubleDown, LeftA, RightA;
	String Clock, DClock, Counter, DCounter;
	
	//UI Elements
	RelativeLayout touchArea;

	/**
	 * Animation resource ids sent with the launch request. exitAnim also drives getCloseAnimation,
	 * and 0 means no close animation.
	 */
	int enterAnim, exitAnim;
	/**
	 * Palette colors: colorActive colors the knock corners during a knock, and colorInactive
	 * colors them at rest. They are 0 until a palette callback has run.
	 */
	int colorActive, colorInactive;
	ImageButton cameraButton;
	ImageView albumArt;
	View vMediaControls;
	ImageView background;
	/**
	 * 2 on large screens and 1 otherwise. It scales clock text and the media margin.
	 */
	int multiplier;
	
	//Media state
	boolean mediaShowing;
	boolean playing;
	MediaController mediaController;
	MediaController.Callback mediaCallback;
	
	//Preference keys and values
	static final String KNOCKR_SETTS 				= "knockrsettings";
	static final String DOUBLE_TAP 					= "doubletap";
	static final String LEFT 						= "left";
	static final String RIGHT 						= "right";
	static final String UP 							= "up";
	static final String DOWN 						= "down";
	static final String LONG 						= "long";
	static final String UP_ARROW 					= "uparrow";
	static final String LEFT_ARROW					= "leftarrow";
	static final String RIGHT_ARROW 				= "rightarrow";
	static final String DOWN_ARROW 					= "downarrow";
	static final String DOUBLE_UP_ARROW 			= "doubleuparrow";
	static final String DOUBLE_DOWN_ARROW 			= "doubledownarrow";
	static final String COUNTER_CIRCLE 				= "countercircle";
	static final String CLOCK_CIRCLE 				= "clockcircle";
	static final String DOUBLE_CLOCK_CIRCLE			= "doubleclockcircle";
	static final String DOUBLE_COUNTER_CIRCLE		= "doublecountercircle";
	static final String PORTRAIT_LOCK 				= "portraitLock";
	static final String GESTURE_LINES 				= "gestureLines";
	static final String SCREEN 						= "screen";
	static final String CAPACITIVE_BUTTONS 			= "capactiveButtons";
	static final String BATTERY 					= "battery";
	/**
	 * UNLOCK, NOTHING and SCREEN_ON are action values, not keys. UNLOCK is also the default
	 * double-tap action and the action stored with the default knock.
	 */
	static final String UNLOCK 						= "unlock";
	static final String NOTHING 					= "nothing";
	static final String SCREEN_ON 					= "screenOn";
	static final String TIMEOUT 					= "timeout";
	static final String ACTION_TYPE 				= "action";
	static final String KNOCK_CORNERS 				= "knockCorners";
	static final String TOUCH_FEEDBACK 				= "touchfeedback";
	static final String CAMERA_BUTTON 				= "camerabutton";
	static final String MEDIA_CONTROLS				= "mediacontrols";
	static final String MEDIA_ART					= "mediaart";
	
	//Gesture names
	static final String G_CLOCK_CIRCLE = 			"clock circle";
	static final String G_COUNTER_CIRCLE = 			"counter circle";
	static final String G_DOUBLE_CLOCK_CIRCLE = 	"double clock circle";
	static final String G_DOUBLE_COUNTER_CIRCLE = 	"double counter circle";
	static final String G_UP_ARROW = 				"up arrow";
	static final String G_DOUBLE_UP_ARROW = 		"double up arrow";
	static final String G_DOWN_ARROW =				"down arrow";
	static final String G_DOUBLE_DOWN_ARROW = 		"double down arrow";
	static final String G_LEFT_ARROW = 				"left arrow";
	static final String G_RIGHT_ARROW =				"right arrow";
}
