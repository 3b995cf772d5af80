/*
 * Runs the knock tutorial step. Four tap areas each append their number to knockCode, and a
 * countdown decides when the sequence is over. The first tap tints the box primary and waits 1000
 * ms. Each later tap cancels the pending timer and waits 400 ms. When a countdown finishes with no
 * new tap, the code 1, 2, 3, 4 opens MainActivity and any other code shows an invalid-knock toast.
 * In both cases the count resets and the accent tint returns. knockLength, knockCode and timer are
 * shared by all four handlers.
 */
package com.galsaza.taptaplock.tutorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galsaza.taptaplock.MainActivity;
import com.galsaza.taptaplock.R;

public class Knock extends ActionBarActivity {

	RelativeLayout rlKnockBox;
	int knockLength;
	String knockCode;
	CountDownTimer timer;
	Context context;
	static final String TOOLBAR = "toolbar";
	static final String EXTRA_IMAGE = "extraimage";
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_knock);
		context = this;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ViewCompat.setTransitionName(toolbar, TOOLBAR);

		if (toolbar != null) {
			toolbar.setTitle(R.string.app_name);
		}

		rlKnockBox = (RelativeLayout) findViewById(R.id.rlTutKnocks);
		ViewCompat.setTransitionName(rlKnockBox, EXTRA_IMAGE);

		rlKnockBox
				.getBackground()
				.setColorFilter(
						getResources().getColor(R.color.knockr_accent),
						PorterDuff.Mode.SRC_IN);
		// knockLength of 0 means no sequence is in progress; a timer exists only while it is above
		// 0, which is when the handlers cancel one.
		knockLength = 0;

		setKnockView();
	}

	private void setKnockView() {
		LinearLayout llTL = (LinearLayout) findViewById(R.id.llTutKnock1);
		llTL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example trace: tapping 1, then 2 within 1000 ms, then 3 and 4 each within 400 ms
				// builds the codes 1, then 1 and 2, up to 1, 2, 3, 4. The code is judged 400 ms
				// after the last tap. Pausing after 3 ends the sequence with a partial code.
				long time = 1000;
				if (knockLength == 0) {
					rlKnockBox
							.getBackground()
							.setColorFilter(
									getResources().getColor(
											R.color.knockr_primary),
									PorterDuff.Mode.SRC_IN);
					knockCode = "1";
					knockLength++;
					createTimer(time, rlKnockBox);
				} else {
					time = 400;
					// Cancelling the earlier countdown leaves only the latest tap's timer to end
					// the sequence; otherwise the older timer would finish first and judge a
					// partial code.
					timer.cancel();
					knockCode = knockCode + ", 1";
					knockLength++;
					createTimer(time, rlKnockBox);
				}
			}
		});

		LinearLayout llTR = (LinearLayout) findViewById(R.id.llTutKnock2);
		// Same flow as the first area, adding 2.
		llTR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long time = 1000;
				if (knockLength == 0) {
					rlKnockBox
							.getBackground()
							.setColorFilter(
									getResources().getColor(
											R.color.knockr_primary),
									PorterDuff.Mode.SRC_IN);
					knockCode = "2";
					knockLength++;
					createTimer(time, rlKnockBox);
				} else {
					time = 400;
					timer.cancel();
					knockCode = knockCode + ", 2";
					knockLength++;
					createTimer(time, rlKnockBox);
				}
			}
		});

		LinearLayout llBL = (LinearLayout) findViewById(R.id.llTutKnock3);
		// Same flow as the first area, adding 3.
		llBL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long time = 1000;
				if (knockLength == 0) {
					rlKnockBox
							.getBackground()
							.setColorFilter(
									getResources().getColor(
											R.color.knockr_primary),
									PorterDuff.Mode.SRC_IN);
					knockCode = "3";
					knockLength++;
					createTimer(time, rlKnockBox);
				} else {
					time = 400;
					timer.cancel();
					knockCode = knockCode + ", 3";
					knockLength++;
					createTimer(time, rlKnockBox);
				}
			}
		});

		LinearLayout llBR = (LinearLayout) findViewById(R.id.llTutKnock4);
		// Same flow as the first area, adding 4.
		llBR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long time = 1000;
				if (knockLength == 0) {
					rlKnockBox
							.getBackground()
							.setColorFilter(
									getResources().getColor(
											R.color.knockr_primary),
									PorterDuff.Mode.SRC_IN);
					knockCode = "4";
					knockLength++;
					createTimer(time, rlKnockBox);
				} else {
					time = 400;
					timer.cancel();
					knockCode = knockCode + ", 4";
					knockLength++;
					createTimer(time, rlKnockBox);
				}
			}
		});
	}

	private void createTimer(long time, final RelativeLayout rlKnockBox) {
		// The tick interval equals the whole duration, so only onFinish matters.
		timer = new CountDownTimer(time, time) {

			@Override
			public void onTick(long millisUntilFinished) {
				// do nothing
			}

			@Override
			public void onFinish() {
				// The check is an exact string match, so order and separators count; an extra tap
				// such as 1, 2, 3, 4, 1 fails.
				if (knockCode.equals("1, 2, 3, 4")) {
					Intent start = new Intent(context, MainActivity.class);
					ActivityOptionsCompat options = ActivityOptionsCompat
							.makeCustomAnimation(context, R.anim.camera,
									R.anim.camera);
					startActivity(start, options.toBundle());
				} else {
					Toast.makeText(context,
							getResources().getString(R.string.invalid_knock),
							Toast.LENGTH_SHORT).show();
				}
				// knockCode is not cleared here; the next first tap overwrites it, since
				// knockLength is back to 0.
				knockLength = 0;
				rlKnockBox
						.getBackground()
						.setColorFilter(
								getResources()
										.getColor(R.color.knockr_accent),
								PorterDuff.Mode.SRC_IN);
			}
		}.start();
	}
}
