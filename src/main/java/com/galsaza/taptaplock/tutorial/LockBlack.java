/*
 * Shows a tutorial screen where the user picks one of two images. The choice is stored as a
 * boolean in the "knockrsettings" preferences, and GestKnock is opened with a matching integer
 * extra, using a shared-element transition of the tapped image, the toolbar and the skip bar.
 * Tapping the skip bar opens MainActivity instead and stores nothing. onCreate enables content
 * transitions, inflates the layout, then wires the image and skip listeners, which read the
 * toolbar and skip fields only when tapped.
 */
package com.galsaza.taptaplock.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galsaza.taptaplock.MainActivity;
import com.galsaza.taptaplock.R;

public class LockBlack extends ActionBarActivity {

    Context context;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    Toolbar toolbar;
    LinearLayout skip;

    // Keys
    static final String KNOCKR_SETTS = "knockrsettings";
    /**
     * Preference key for the stored choice: false after the black image is tapped, true after the
     * lock image.
     */
    static final String SCREEN = "screen";
    /**
     * This and the next two strings serve as transition names that pair each shared view in the
     * scene animation.
     */
    static final String EXTRA_IMAGE = "extraimage";
    static final String TOOLBAR = "toolbar";
    static final String SKIP = "skip";
    /**
     * Intent extra key carrying 0 or 1 to GestKnock, mirroring the false or true stored under
     * SCREEN.
     */
    static final String SCREEN_TYPE = "screentype";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, otherwise Android throws,
        // so this runs ahead of setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set only when the layout provides a toolbar.
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);
        }

        settings = getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
        // A single editor is kept for the activity's lifetime and reused by both image listeners.
        editor = settings.edit();

        // setImageViews runs before setSkip, but its listeners read the skip field only on a tap,
        // and by then setSkip has assigned it.
        setImageViews();
        setSkip();

    }

    private void setSkip() {
        skip = (LinearLayout) findViewById(R.id.tvTutSkip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping opens MainActivity without writing SCREEN, so any earlier choice stays
                // as it was.
                Intent main = new Intent(context, MainActivity.class);
                startActivity(main);
            }
        });
    }

    private void setImageViews() {
        ImageView imageView = (ImageView) findViewById(R.id.ivTutBlack);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.putBoolean(SCREEN, false);
                // apply commits in memory and writes to disk asynchronously, so the next activity
                // starts without waiting for the write.
                editor.apply();
                Intent intent = new Intent(context, GestKnock.class);
                intent.putExtra(SCREEN_TYPE, 0);

                // Each Pair binds a view to a transition name, so the next screen can animate its
                // views carrying those names from these positions.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LockBlack.this,
                        new Pair<View, String>(imageView, EXTRA_IMAGE),
                        new Pair<View, String>(toolbar, TOOLBAR),
                        new Pair<View, String>(skip, SKIP));

                // Animates the shared views into the next tutorial screen
                ActivityCompat.startActivity(LockBlack.this, intent, options.toBundle());
            }
        });

        ImageView lockImageView = (ImageView) findViewById(R.id.ivTutLock);
        lockImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.putBoolean(SCREEN, true);
                editor.apply();
                Intent intent = new Intent(context, GestKnock.class);
                intent.putExtra(SCREEN_TYPE, 1);

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LockBlack.this,
                        new Pair<View, String>(lockImageView, EXTRA_IMAGE),
                        new Pair<View, String>(toolbar, TOOLBAR),
                        new Pair<View, String>(skip, SKIP));

                // Animates the shared views into the next tutorial screen
                ActivityCompat.startActivity(LockBlack.this, intent, options.toBundle());
            }
        });
    }
}
