/*
 * Builds a plugin edit screen and returns the user's choice to the host. onCreate reads any
 * earlier choice from the incoming EXTRA_BUNDLE into location. It then adds a warning text and a
 * radio group of three choices in code under the layout's touch area, and keeps location equal to
 * the checked id. finish packs location into a new bundle under KNOCKR_TASKER, the same key
 * FireReceiver reads, and returns it as RESULT_OK.
 */
package com.galsaza.taptaplock.tasker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.taptaplock.R;

/**
 * Tasker plugin edit screen. It shows on, off and toggle choices and returns the chosen id as an
 * int under KNOCKR_TASKER in the plugin bundle.
 */
public class EditActivity extends Activity {
	RadioButton on;
	RadioButton off;
	RadioButton toggle;
	RadioGroup tasker;
	RadioButton onLock;
	RadioButton offLock;
	RadioButton toggleLock;
	int location;
	
	/**
	 * Bundle key shared with FireReceiver; both classes must keep this string and the id values
	 * equal, or a saved choice matches no case when it fires.
	 */
	static final String KNOCKR_TASKER = "knockrtasker";
	/**
	 * These values serve both as radio button ids, through setId, and as the stored choice, so
	 * they must stay distinct within the group.
	 */
	static final int TASKER_ON = 11234;
	static final int TASKER_OFF = 21234;
	static final int TASKER_TOGGLE = 31234;
	static final int TASKER_ON_LOCK = 41234;
	static final int TASKER_OFF_LOCK = 51234;
	static final int TASKER_TOGGLE_LOCK = 61234;
	
	static final String KNOCKR_SETTS = "knockrsettings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle localeBundle = getIntent().getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
		// With no bundle, location stays 0. No button has that id, so none starts checked.
		if (localeBundle != null) location = localeBundle.getInt(KNOCKR_TASKER);
		
		setContentView(R.layout.fragment_main);
		
		RelativeLayout bg = (RelativeLayout) findViewById(R.id.llTouchArea);
		bg.setBackgroundColor(Color.WHITE);
		Resources r = getResources();
		// Converts 8 dp to pixels, then rounds to the nearest whole pixel: at density 2.0, px is
		// 16.0 and apx is 16; at 1.33, px is 10.64 and 10.64 + 0.5 truncates to 11.
		float px = 8 * (r.getDisplayMetrics().density);
		int apx = (int) (px + .5f);
		
		TextView warn = new TextView(this);
		warn.setText(R.string.taskerWarning);
		warn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		warn.setPadding(apx, apx, apx, apx);
		// The warning needs an id so the radio group can be placed BELOW it with the
		// RelativeLayout rule.
		warn.setId(View.generateViewId());
		bg.addView(warn);
		
		tasker = new RadioGroup(this);
		tasker.setOrientation(RadioGroup.VERTICAL);
		
		on = new RadioButton(this);
		on.setText(R.string.taskerOn);
		on.setId(TASKER_ON);
		on.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tasker.addView(on);
		
		off = new RadioButton(this);
		off.setText(R.string.taskerOff);
		off.setId(TASKER_OFF);
		off.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tasker.addView(off);
		
		toggle = new RadioButton(this);
		toggle.setText(R.string.taskerToggle);
		toggle.setId(TASKER_TOGGLE);
		toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tasker.addView(toggle);
		
		RelativeLayout.LayoutParams belowWarn = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		belowWarn.addRule(RelativeLayout.BELOW, warn.getId());
		bg.addView(tasker, belowWarn);
		
		// The saved choice is checked before the listener is attached, so restoring it does not go
		// through the listener; location already holds that value.
		tasker.check(location);
		tasker.setOnCheckedChangeListener(new OnCheckedChangeListener()
	    {
	        @Override
	        public void onCheckedChanged(RadioGroup group, int checkedId)
	        {
	        	location = checkedId;
	        }
	     });
	}
	@Override
	public void finish() {
		Intent i = new Intent();
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(KNOCKR_TASKER, location);
		i.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE, resultBundle);
		String blurb = "Success"; 
        i.putExtra(com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB, blurb);
		this.setResult(RESULT_OK, i);		
		super.finish();
	}

}
