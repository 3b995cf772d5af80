/*
 * Shows the tutorial chooser. onCreate reads SCREEN_TYPE from the launch extras, then sets up
 * images, texts and the skip link. Each image stores an ACTION_TYPE in the shared settings, 0 for
 * gesture and 1 for knock, and opens Gesture or Knock. It uses a shared-element transition of the
 * tapped image and the toolbar. On Lollipop and later, screen type 1 first shows a dialog offering
 * the notification listener settings. settings, editor and screenType must be assigned before the
 * helper calls, because the helpers and their click handlers read them.
 */
package com.galsaza.taptaplock.tutorial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.taptaplock.MainActivity;
import com.galsaza.taptaplock.R;

public class GestKnock extends ActionBarActivity {

	/**
	 * Transition names must match those that Gesture and Knock set on their toolbar and on the
	 * finger image or knock box, or the shared-element animation has no target.
	 */
	static final String TOOLBAR = "toolbar";
	static final String EXTRA_IMAGE = "extraimage";
	static final String SKIP = "skip";
	static final String SCREEN_TYPE = "screentype";
	static final String ACTION_TYPE = "action";
	static final String NOTIFICATION = "notify";
	Toolbar toolbar;
	Context context;
	SharedPreferences settings;
	static final String KNOCKR_SETTS = "knockrsettings";
	SharedPreferences.Editor editor;
	int screenType;
	LinearLayout skip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setExitTransition(new Slide());
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		context = this;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewCompat.setTransitionName(toolbar, TOOLBAR);

		if (toolbar != null) {
			toolbar.setTitle(R.string.app_name);
		}

		settings = getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
		editor = settings.edit();

		Bundle bundle = getIntent().getExtras();
		// A missing SCREEN_TYPE reads as 0, which keeps the layout's own gesture image and shows
		// the black knock image.
		screenType = bundle.getInt(SCREEN_TYPE);

		if (screenType==1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);            
				builder.setTitle(getResources().getString(R.string.media_controls));         
				builder.setMessage(getResources().getString(R.string.notification_listener));
				builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Both buttons store NOTIFICATION as true. Only the positive button also
						// opens the system notification listener settings by its action string.
						editor.putBoolean(NOTIFICATION, true);
						editor.apply();
						Intent notify = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
						startActivity(notify);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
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
		createGestureImage();
		createKnockImage();
		setTextViews();
		setSkip();
	}

	private void setSkip() {
		skip = (LinearLayout) findViewById(R.id.tvTutSkip);
		ViewCompat.setTransitionName(skip, SKIP);
		skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent start = new Intent(context, MainActivity.class);
				startActivity(start);
			}
		});
	}

	private void setTextViews() {
		TextView tvGest = (TextView) findViewById(R.id.tvTutBlack);
		tvGest.setText(getResources().getString(R.string.tutorial_gestures));
		TextView tvKnock = (TextView) findViewById(R.id.tvTutLock);
		tvKnock.setText(getResources().getString(R.string.tutorial_knocks));
	}

	private void createGestureImage() {
		final ImageView ivGest = (ImageView) findViewById(R.id.ivTutBlack);
		ViewCompat.setTransitionName(ivGest, EXTRA_IMAGE);
		// Only non-zero screen types replace the gesture image; type 0 keeps the drawable set in
		// the layout.
		if(screenType != 0) ivGest.setImageResource(R.drawable.lockscreen_gest);
		ivGest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editor.putInt(ACTION_TYPE, 0);
				// apply writes to disk in the background but updates the in-memory preferences at
				// once, so the next screen sees ACTION_TYPE straight away.
				editor.apply();
				Intent gest = new Intent(context, Gesture.class);
				// Each Pair binds a view here to a transition name; the started activity must give
				// the matching view the same name.
				ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
						GestKnock.this,
						new Pair<View, String>(ivGest, EXTRA_IMAGE),
						new Pair<View, String>(toolbar, TOOLBAR));
				ActivityCompat.startActivity(GestKnock.this, gest, optionsCompat.toBundle());
			}
		});
	}

	private void createKnockImage() {
		final ImageView ivKnock = (ImageView) findViewById(R.id.ivTutLock);
		if(screenType == 0) ivKnock.setImageResource(R.drawable.black_knock);
		else ivKnock.setImageResource(R.drawable.lockscreen_knock);
		ivKnock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editor.putInt(ACTION_TYPE, 1);
				editor.apply();
				Intent knock = new Intent(context, Knock.class);
				ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
						GestKnock.this,
						new Pair<View, String>(ivKnock, EXTRA_IMAGE),
						new Pair<View, String>(toolbar, TOOLBAR));
				ActivityCompat.startActivity(GestKnock.this, knock, optionsCompat.toBundle());
			}
		});
	}
}
