/*
 * Lets the user create or edit one knock entry: a name, a knock code passed in by the caller, and
 * an action. The action is either one of three keywords (unlock, nothing, screen on) or a launcher
 * intent stored as a URI string. onCreate reads the intent extras into fields and fills the icon,
 * labels and name box from them. The Done button writes the entry to KnockDB, inserting when no
 * edit flag was passed and updating by id otherwise, then returns to MainActivity. The nested
 * selector dialog lists launchable apps and the three keyword rows; a pick writes the activity's
 * App field and calls resetImageText, which derives the icon and label from App again.
 */
package com.galsaza.taptaplock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class KnockSetup extends ActionBarActivity {

    /**
     * image and aName are the icon and label shown for the current App; resetImageText recomputes
     * both whenever App changes.
     */
    Drawable image;
    String aName;
    TextView tvGesture, tvChoose, tvKnock;
    EditText etName;
    Context context;
    KnockDB db;
    /**
     * Row id of the entry being edited; read only in edit mode, and -1 when the caller passed no
     * id.
     */
    int id;
    /**
     * KnockCode is set only from the extras; App holds UNLOCK, NOTHING, SCREEN_ON or an intent URI
     * produced by Intent.toUri; Name is what Done stores.
     */
    String KnockCode, App, Name;
    ImageView ivApp;
    /**
     * True when the caller asked to edit an existing entry; setButton uses it to choose between
     * update and insert.
     */
    boolean edit;
    /**
     * Set in getAppImage and reused by getAppName, so getAppName must run after getAppImage.
     */
    PackageManager pm;
    View incApp;

    /**
     * The same strings serve as intent extra keys and as view transition names.
     */
    static final String KNOCK_CODE = "knockCode",
            KNOCK_EDIT = "knockEdit", KNOCK_ID = "knockID", KNOCK_APP = "knockApp", KNOCK_APP_NAME = "knockAppName", KNOCK_NAME = "knockName";

    /**
     * Keyword values App can take instead of an intent URI; getAppImage and getAppName test for
     * these before parsing App as a URI.
     */
    static final String UNLOCK = "unlock", NOTHING = "nothing", SCREEN_ON = "screenOn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS); // Must be BEFORE Super!!
        super.onCreate(savedInstanceState);
        setContentView(R.layout.knock_setup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);
        }

        // Must be set before getVariables, whose new-entry branch reads resources through it.
        context = this;

        db = new KnockDB(context);
        // getVariables fills the fields that the setters below display, so it runs first. In edit
        // mode it also calls setImage and setText itself, which works because setContentView has
        // already run.
        getVariables();
        setView();
        setImage();
        setText();
        // setEditText assigns etName, which the Done handler reads at click time.
        setEditText();
        setButton();
    }

    private void setView() {
        incApp = findViewById(R.id.incKnockApp);
        incApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ActionBarActivity is a FragmentActivity, so the cast holds; the dialog finds
                // this activity again through getActivity.
                FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                KnockSelectorDialog knockDialog = new KnockSelectorDialog();
                knockDialog.show(fm, "");
            }
        });
    }

    private void setButton() {
        Button bDone = (Button) findViewById(R.id.bKnockDone);
        bDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The name is read only when Done is pressed, so whatever is in the box at that
                // moment is saved.
                Name = etName.getText().toString();

                // On SQLException the trace is printed and control still falls through to the
                // navigation below.
                try {
                    db.open();

                    // New entries are inserted; in edit mode the row with the id from the extras
                    // is updated, even when that id is the -1 default.
                    if(!edit){
                        db.insertKnock(Name, KnockCode, App);
                    } else {
                        db.editKnock(id, Name, KnockCode, App);
                    }

                    db.close();

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Passes pageLocation as 1 to MainActivity; finish closes this screen so it is not
                // left on the back stack.
                Intent home = new Intent(context, MainActivity.class);
                home.putExtra("pageLocation", 1);
                startActivity(home);
                finish();
            }
        });
    }

    private void setEditText() {
        etName = (EditText) findViewById(R.id.etKnockName);
        // Transition names let the framework pair these views with views of the same name in
        // another activity during content transitions.
        ViewCompat.setTransitionName(etName, KNOCK_NAME);
        // Empty for a new entry, taken from the extras in edit mode.
        etName.setText(Name);
    }

    private void setText() {
        tvGesture = (TextView) findViewById(R.id.tvGestureApp);
        ViewCompat.setTransitionName(tvGesture, KNOCK_APP_NAME);
        tvGesture.setText(aName);
        tvChoose = (TextView) findViewById(R.id.tvGestureName);
        tvChoose.setText(getResources().getString(R.string.choose_app));
        tvKnock = (TextView) findViewById(R.id.tvKnockCodeSetup);
        // Example: a code extra of 1212 shows as the knockCode string, a space, then 1212; a
        // missing extra shows null through string concatenation.
        tvKnock.setText(getResources().getString(R.string.knockCode) + " " + KnockCode);
    }

    private void setImage() {
        ivApp = (ImageView) findViewById(R.id.ivGestureApp);
        ViewCompat.setTransitionName(ivApp, KNOCK_APP);
        ivApp.setImageDrawable(image);
    }

    private void getVariables() {
        // The edit flag defaults to false, so a caller that passes no flag always gets the
        // new-entry branch.
        KnockCode = getIntent().getStringExtra(KNOCK_CODE);
        edit = getIntent().getBooleanExtra(KNOCK_EDIT, false);
        if (edit) {
            App = getIntent().getStringExtra(KNOCK_APP);
            Name = getIntent().getStringExtra(KNOCK_NAME);
            id = getIntent().getIntExtra(KNOCK_ID, -1);

            // Derives the icon and label from the stored App rather than using the defaults below.
            resetImageText();
        } else {
            // A new entry starts with the nothing action, its icon and label, and an empty name.
            image = context.getResources().getDrawable(R.drawable.nothing);
            App = NOTHING;
            aName = context.getResources().getString(R.string.nothing);
            Name = "";
        }
    }

    /**
     * Public because the selector dialog calls it after changing App. getAppImage must precede
     * getAppName because it sets pm.
     */
    public void resetImageText() {
        image = getAppImage(App);
        aName = getAppName(App);
        setImage();
        setText();
    }

    /**
     * Returns a bundled drawable for the three keywords. Otherwise it parses App as an intent URI,
     * takes the first activity that resolves it, and loads that activity's icon from its own
     * application's resources.
     */
    private Drawable getAppImage(String pack) {
        Drawable image = null;
        // Example: App equal to "unlock" yields R.drawable.unlock without touching the
        // PackageManager.
        if (pack.equals(UNLOCK) || pack.equals(NOTHING) || pack.equals(SCREEN_ON)) {
            if (pack.equals(UNLOCK)) {
                image = context.getResources().getDrawable(R.drawable.unlock);
            } else if (pack.equals(SCREEN_ON)) {
                image = context.getResources().getDrawable(R.drawable.screen_on);
            } else {
                image = context.getResources().getDrawable(R.drawable.nothing);
            }
        } else {
            Intent intent = null;
            try {
                // On a syntax error intent stays null.
                intent = Intent.parseUri(pack, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // Stored in the field so getAppName can reuse it.
            pm = getPackageManager();
            List<ResolveInfo> oApps = pm.queryIntentActivities(intent, 0);
            // A URI that no longer resolves, for example after the app was removed, shows the
            // nothing icon.
            if (oApps.size() == 0) {
                return context.getResources().getDrawable(R.drawable.nothing);
            }
            // When several activities match, only the first one returned is used.
            ResolveInfo info = oApps.get(0);

            ActivityInfo actInfo = info.activityInfo;
            Resources resources = null;
            try {
                // The icon id belongs to the other app, so it must be looked up in that app's
                // Resources, not this one's.
                resources = pm.getResourcesForApplication(actInfo.applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore - Return
            }

            if (resources != null) {
                int iconId = info.getIconResource();
                // The icon is always taken at xhdpi whatever the screen density.
                image = resources.getDrawableForDensity(iconId, DisplayMetrics.DENSITY_XHIGH);
            }
        }
        // Stays null when the lookup of the other app's resources threw NameNotFoundException.
        return image;
    }

    /**
     * Mirrors getAppImage for the label: keyword strings for the three keywords, the first
     * resolving activity's label for a URI, and the error string when nothing resolves.
     */
    private String getAppName(String pack) {
        String name;
        if (pack.equals(UNLOCK) || pack.equals(NOTHING) || pack.equals(SCREEN_ON)) {
            if (pack.equals(UNLOCK)) {
                name = context.getResources().getString(R.string.unlock);
            } else if (pack.equals(SCREEN_ON)) {
                name = context.getResources().getString(R.string.screen_on);
            } else {
                name = context.getResources().getString(R.string.nothing);
            }
        } else {
            Intent intent = null;
            try {
                intent = Intent.parseUri(pack, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            List<ResolveInfo> oApps = pm.queryIntentActivities(intent, 0);
            if (oApps.size() == 0) {
                return context.getResources().getString(R.string.error);
            }
            ResolveInfo info = oApps.get(0);

            name = info.activityInfo.loadLabel(pm).toString();
        }
        return name;
    }

    /**
     * Static, so the framework can recreate it after a rotation; its click handlers set the App of
     * the activity that holds it and call resetImageText.
     */
    @SuppressLint("ValidFragment")
    public static class KnockSelectorDialog extends DialogFragment {

        /**
         * The hosting KnockSetup, taken from getActivity in each onCreateDialog, so after
         * recreation it refers to the new activity.
         */
        KnockSetup context;
        View view;
        AlertDialog aDialog;
        ViewGroup vg;
        public RecyclerView appList;
        private RecyclerView.LayoutManager mLayoutManager;
        private RecyclerView.Adapter mAdapter;
        PackageManager pm;
        /**
         * Launchable activities sorted by label; the same list is handed to the adapter.
         */
        private List<ResolveInfo> mApps;

        RelativeLayout rlNothing, rlUnlock, rlScreen;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The cast requires that this dialog be shown only from KnockSetup.
            context = (KnockSetup) getActivity();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.selector, vg);

            pm = context.getPackageManager();

            // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities that appear in the device
            // launcher.
            Intent allAppsIntent = new Intent(Intent.ACTION_MAIN, null);
            allAppsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mApps = context.getPackageManager().queryIntentActivities(allAppsIntent, 0);

            // Sorts in place by each activity's display label, so rows appear in alphabetical
            // order.
            Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));

            // All three need view to be inflated first, and setClick uses the rows that setRL
            // looks up.
            setList();
            setRL();
            setClick();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.knockSelector));
            builder.setView(view);
            aDialog = builder.create();

            return aDialog;
        }

        private void setRL() {
            rlNothing = (RelativeLayout)view.findViewById(R.id.rlSNothing);
            rlUnlock = (RelativeLayout)view.findViewById(R.id.rlSUnlock);
            rlScreen = (RelativeLayout)view.findViewById(R.id.rlSOn);
        }

        private void setClick() {
            // Each keyword row stores its keyword in the activity's App, refreshes the icon and
            // label there, then closes the dialog.
            rlNothing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.App = NOTHING;
                    context.resetImageText();
                    aDialog.dismiss();
                }
            });

            rlUnlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.App = UNLOCK;
                    context.resetImageText();
                    aDialog.dismiss();
                }
            });

            rlScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.App = SCREEN_ON;
                    context.resetImageText();
                    aDialog.dismiss();
                }
            });
        }

        private void setList() {
            appList = (RecyclerView) view.findViewById(R.id.lvSelector);
            mLayoutManager = new LinearLayoutManager(context);
            appList.setLayoutManager(mLayoutManager);
            mAdapter = new AllAppsAdapter(context, pm, mApps);
            appList.setAdapter(mAdapter);
            appList.addItemDecoration(new DividerDecorationItem(context, LinearLayoutManager.VERTICAL));
            appList.setItemAnimator(new DefaultItemAnimator());
        }

        /**
         * Binds each ResolveInfo to a row showing its icon and label. Its own context field
         * shadows the dialog's, which is why the click handler reaches the activity through
         * KnockSelectorDialog.this.context.
         */
        public class AllAppsAdapter extends RecyclerView.Adapter<AllAppsAdapter.ViewHolder> {

            Context context;
            PackageManager pm;
            List<ResolveInfo> mApps;

            public AllAppsAdapter(Context c, PackageManager p, List<ResolveInfo> ri) {
                context = c;
                pm = p;
                mApps = ri;
            }

            @Override
            public AllAppsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_list_apps, parent, false);
                return new ViewHolder(v);
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {

                // The listener is replaced on every bind and reads holder.info only when clicked,
                // so a recycled row acts on the app it currently shows.
                holder.position = position;
                holder.info = mApps.get(holder.position);
                // Icon and label are loaded through the PackageManager on each bind.
                holder.image = holder.info.activityInfo.loadIcon(pm);
                holder.name = holder.info.activityInfo.loadLabel(pm);

                holder.ivApp.setImageDrawable(holder.image);
                holder.tvName.setText(holder.name);

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Builds the app's launch intent from its package name rather than from
                        // the listed activity, then stores it as a URI string. getAppImage and
                        // getAppName later parse that string back with Intent.parseUri.
                        String pack = holder.info.activityInfo.packageName;
                        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(pack);
                        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        KnockSelectorDialog.this.context.App = appIntent.toUri(0);
                        KnockSelectorDialog.this.context.resetImageText();
                        aDialog.dismiss();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mApps.size();
            }

            public class ViewHolder extends RecyclerView.ViewHolder {

                public int position, id;
                public CharSequence name;
                public Drawable image;
                public View view;
                public TextView tvName;
                public ImageView ivApp;
                public ResolveInfo info;

                public ViewHolder(View v) {
                    super(v);
                    tvName = (TextView) v.findViewById(R.id.tvAppListText);
                    ivApp = (ImageView) v.findViewById(R.id.ivAppListImage);
                    view = v;
                }
            }
        }
    }
}
