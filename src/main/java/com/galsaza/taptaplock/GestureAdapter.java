/*
 * Shows one row per gesture with the action assigned to it, and lets the user reassign that action
 * through dialogs. Clicking a row first calls gestureDecider, which sets the shared fields
 * Selector (dialog title), selected (preference key) and gifSelected (preview animation), and
 * records sPosition. It then opens either the animated preview dialog, whose OK button leads on to
 * the selector, or the selector directly. The selector writes the chosen action under the selected
 * key in the preferences file, replaces the list entry at sPosition and refreshes that row. Both
 * dialogs read adapter fields when they are built, so gestureDecider must run before either is
 * shown.
 */
package com.galsaza.taptaplock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("InflateParams")
public class GestureAdapter extends RecyclerView.Adapter<GestureAdapter.ViewHolder> {

    static final String KNOCKR_SETTS = "knockrsettings";
    static final String DOUBLE_TAP = "doubletap";
    static final String LEFT = "left";
    static final String RIGHT = "right";
    static final String UP = "up";
    static final String DOWN = "down";
    static final String LONG = "long";
    /**
     * UNLOCK, NOTHING and SCREEN_ON are stored action values, not gesture keys; getName and
     * getAppImage treat any other stored value as an intent URI.
     */
    static final String UNLOCK = "unlock";
    static final String NOTHING = "nothing";
    static final String SCREEN_ON = "screenOn";
    static final String DOUBLE_UP_ARROW = "doubleuparrow";
    static final String DOUBLE_DOWN_ARROW = "doubledownarrow";
    static final String DOUBLE_CLOCK_CIRCLE = "doubleclockcircle";
    static final String COUNTER_CIRCLE = "countercircle";
    static final String DOUBLE_COUNTER_CIRCLE = "doublecountercircle";
    static final String LEFT_ARROW = "leftarrow";
    static final String RIGHT_ARROW = "rightarrow";
    static final String DOWN_ARROW = "downarrow";
    static final String UP_ARROW = "uparrow";
    static final String CLOCK_CIRCLE = "clockcircle";

    Context context;
    /**
     * Localized gesture labels; the row index is also the case number gestureDecider switches on,
     * and index i pairs with index i of app.
     */
    ArrayList<String> gesture;
    /**
     * Stored action strings, parallel to gesture; inputGesture edits this list in place, so a
     * changed row can be rebound without rereading preferences.
     */
    ArrayList<String> app;
    /**
     * When true, rows from index 6 show the gesture animation before the selector opens.
     */
    boolean gAnimate;
    SharedPreferences settings;
    /**
     * Index of the last clicked row; inputGesture writes to this index, so it must be set before a
     * selector dialog is shown.
     */
    int sPosition;

    /**
     * Resource id of the preview animation, assigned only by cases 6 to 15 of gestureDecider.
     */
    int gifSelected;

    String Selector;
    String selected;

    /**
     * Used by getName and getAppImage to resolve stored intent URIs; findApps assigns it, and the
     * constructor calls findApps before any row is bound.
     */
    PackageManager pm;

    /**
     * The support library adds only public static fragment classes, so each dialog is shown
     * through one of these, which hands it this adapter.
     */
    public static class GestureImageFragment extends GestureImage {
        public GestureImageFragment(GestureAdapter adapter) {
            adapter.super();
        }
    }

    /**
     * Plays the same role as GestureImageFragment, for the action selector dialog.
     */
    public static class SelectorFragment extends SelectorDialog {
        public SelectorFragment(GestureAdapter adapter) {
            adapter.super();
        }
    }

    /**
     * Preview dialog that plays gifSelected under the title Selector; OK stops the animation and
     * opens the selector for the same gesture.
     */
    @SuppressLint("ValidFragment")
    public class GestureImage extends DialogFragment {

        AlertDialog aDialog;
        ImageView gif;
        View view;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.gesture_image, null);
            gif = (ImageView) view.findViewById(R.id.gif);
            // gifSelected must name an animation-list drawable, because the next line casts the
            // view's background to AnimationDrawable.
            gif.setBackgroundResource(gifSelected);
            final AnimationDrawable frameAnimation = (AnimationDrawable) gif.getBackground();
            frameAnimation.start();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(Selector);
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    frameAnimation.stop();
                    FragmentManager fm =
                            ((FragmentActivity) context).getSupportFragmentManager();
                    // selected and sPosition still hold the values from the row click, so the
                    // choice made in this selector is stored for the same gesture.
                    SelectorDialog dialogAppSelect = new SelectorFragment(GestureAdapter.this);
                    dialogAppSelect.show(fm, "");
                }
            });
            aDialog = builder.create();
            return aDialog;
        }
    }

    /**
     * Action picker: three fixed rows (nothing, unlock, screen on) above a list of launcher apps.
     * Any pick saves through inputGesture and then dismisses the dialog.
     */
    @SuppressLint("ValidFragment")
    public class SelectorDialog extends DialogFragment {

        RelativeLayout rlNothing;
        RelativeLayout rlUnlock;
        RelativeLayout rlScreen;
        AlertDialog aDialog;

        private RecyclerView.LayoutManager mLayoutManager;
        private RecyclerView.Adapter mAdapter;

        View view;


        private List<ResolveInfo> mApps;
        public RecyclerView appList;
        PackageManager pm;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.selector, null);
            pm = context.getPackageManager();

            // Matches every activity that handles MAIN with the LAUNCHER category, which is the
            // set of apps a launcher shows; the result is then sorted by display label.
            final Intent allAppsIntent = new Intent(Intent.ACTION_MAIN, null);
            allAppsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mApps = context.getPackageManager().queryIntentActivities(allAppsIntent, 0);
            Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));

            // setList needs mApps filled first, and setClick needs the layouts that setRL looks
            // up, so these three calls must stay in this order.
            setList();
            setRL();
            setClick();


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(Selector);
            builder.setView(view);
            aDialog = builder.create();
            return aDialog;

        }

        private void setRL() {
            rlNothing = (RelativeLayout) view.findViewById(R.id.rlSNothing);
            rlUnlock = (RelativeLayout) view.findViewById(R.id.rlSUnlock);
            rlScreen = (RelativeLayout) view.findViewById(R.id.rlSOn);
        }

        private void setClick() {
            rlNothing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputGesture(NOTHING, selected);
                    aDialog.dismiss();
                }
            });
            rlUnlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputGesture(UNLOCK, selected);
                    aDialog.dismiss();
                }
            });
            rlScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputGesture(SCREEN_ON, selected);
                    aDialog.dismiss();
                }
            });
        }

        /**
         * Writes action under key, then updates the in-memory list at sPosition and notifies that
         * row, so onBindViewHolder reruns getName and getAppImage on the new value. For example,
         * picking Unlock after clicking row 1 stores "left" = "unlock" and sets app[1] to
         * "unlock". apply writes to disk asynchronously.
         */
        private void inputGesture(String action, String key) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putString(key, action);
            prefsEditor.apply();
            app.set(sPosition, action);
            notifyItemChanged(sPosition);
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
         * Binds each launcher ResolveInfo to an icon and a label; clicking an entry stores that
         * app's launch intent as the action.
         */
        public class AllAppsAdapter extends RecyclerView.Adapter<AllAppsAdapter.ViewHolder> {

            Context context;
            PackageManager pm;
            List<ResolveInfo> mApps;

            public AllAppsAdapter(Context context, PackageManager pm, List<ResolveInfo> mApps) {
                this.context = context;
                this.pm = pm;
                this.mApps = mApps;
            }

            public class ViewHolder extends RecyclerView.ViewHolder {

                public ResolveInfo info;
                public Drawable image;
                public CharSequence name;
                public int id;
                public View view;
                public int position;

                public TextView tvName;
                public ImageView ivApp;

                public ViewHolder(View v) {
                    super(v);
                    tvName = (TextView) v.findViewById(R.id.tvAppListText);
                    ivApp = (ImageView) v.findViewById(R.id.ivAppListImage);
                    this.view = v;
                }
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.fav_list_apps, parent, false);
                return new ViewHolder(v);
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, final int position) {
                // The listener below reads holder.info, which is reassigned on every bind, so a
                // recycled holder always launches the app it currently shows.
                holder.position = position;

                holder.info = mApps.get(holder.position);
                holder.image = holder.info.activityInfo.loadIcon(pm);
                holder.name = holder.info.activityInfo.loadLabel(pm);
                holder.ivApp.setImageDrawable(holder.image);
                holder.tvName.setText(holder.name);

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The package's launch intent, with the category and flag added, is
                        // serialized with toUri(0); getName and getAppImage later parse it back
                        // with Intent.parseUri(…, 0) and resolve it.
                        String pack = holder.info.activityInfo.packageName;
                        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(pack);
                        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        String intentDescription = appIntent.toUri(0);
                        inputGesture(intentDescription, selected);
                        aDialog.dismiss();
                    }
                });

            }

            @Override
            public int getItemCount() {
                return mApps.size();
            }
        }

    }

    /**
     * Views of one gesture row: gesture label, action label and action icon.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public TextView tvApp;
        public ImageView ivApp;

        public String name;
        public String app;
        public int id;

        public View view;

        public int position;

        public ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvGestureName);
            tvApp = (TextView) v.findViewById(R.id.tvGestureApp);
            ivApp = (ImageView) v.findViewById(R.id.ivGestureApp);
            view = v;
        }
    }

    /**
     * The fields keep the caller's list references, so inputGesture's edits to app are visible
     * through the caller's list too.
     */
    public GestureAdapter(Context context, ArrayList<String> gesture, ArrayList<String> app, boolean animate) {

        this.context = context;
        this.gesture = gesture;
        this.app = app;
        this.gAnimate = animate;
        // Same preferences file and keys as GestureList, which reads the defaults; the key strings
        // in both classes must stay identical.
        settings = this.context.getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);

        // findApps assigns pm, which getName and getAppImage use while rows are bound.
        findApps();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.gesture_view, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.name = gesture.get(position);
        // The action label and icon are both derived from the stored action string at this index.
        holder.app = getName(app.get(position));
        holder.tvName.setText(holder.name);
        holder.position = position;
        holder.tvApp.setText(holder.app);
        holder.ivApp.setImageDrawable(getAppImage(app.get(position)));

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // gestureDecider sets what the dialog reads, and sPosition tells inputGesture
                // which row to update; both must happen before show.
                gestureDecider(holder.position);
                sPosition = holder.position;
                // Rows 0 to 5 are touch gestures with no animation; rows 6 to 15 are drawn shapes
                // and get a preview when animation is on. For example, row 8 (down arrow) with
                // gAnimate true shows the preview and then the selector.
                if (position>= 6 && gAnimate) {
                    FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                    GestureImage dialogGesture = new GestureImageFragment(GestureAdapter.this);
                    dialogGesture.show(fm, "");
                } else {
                    FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                    SelectorDialog dialogAppSelect = new SelectorFragment(GestureAdapter.this);
                    dialogAppSelect.show(fm, "");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return gesture.size();
    }

    /**
     * Fixed actions map to bundled drawables. Any other value is parsed as an intent URI and
     * resolved: with no match the result is the "nothing" drawable, otherwise the first match's
     * icon is loaded from that app's own resources. If those resources can't be loaded, the result
     * is null and the ImageView is left empty.
     */
    private Drawable getAppImage(String pack) {

        Drawable image;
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
                intent = Intent.parseUri(pack, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // An intent whose app is no longer installed resolves to an empty list.
            List<ResolveInfo> oApps = pm.queryIntentActivities(intent, 0);
            if (oApps.size() == 0) {
                image = context.getResources().getDrawable(R.drawable.nothing);
            } else {
                ResolveInfo info = oApps.get(0);

                // get a Resources object for the app
                ActivityInfo actInfo = info.activityInfo;
                Resources resources = null;
                try {
                    resources = pm.getResourcesForApplication(actInfo.applicationInfo);
                } catch (PackageManager.NameNotFoundException e) { // do nothing
                }
                if (resources != null) {

                    // getIconResource gives the activity's icon, or the application's if the
                    // activity has none, as a resource id inside that app's package; this is why
                    // the app's own Resources object is used.
                    int iconId = info.getIconResource();

                    // will return the icon at the desired density
                    // if available, or another density through fall back
                    image = resources.getDrawableForDensity(iconId,
                            context.getResources().getDisplayMetrics().densityDpi);
                } else {
                    image = null;
                }
            }
        }
        return image;
    }

    /**
     * Decodes values the same way getAppImage does: fixed actions map to localized strings, and an
     * intent URI maps to the first matching activity's label, or to the error string when nothing
     * matches.
     */
    private String getName(String pack) {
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
                name = context.getResources().getString(R.string.error);
            } else {
                ResolveInfo info = oApps.get(0);
                name = info.activityInfo.loadLabel(pm).toString();
            }
        }
        return name;
    }

    /**
     * Assigns pm from the context for the binding helpers.
     */
    public void findApps() {

        final Intent allAppsIntent = new Intent(Intent.ACTION_MAIN, null);
        allAppsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        pm = context.getPackageManager();
        List<ResolveInfo> mApps = context.getPackageManager().queryIntentActivities(allAppsIntent, 0);
        Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));
    }

    /**
     * Maps a row index to the dialog title, the preference key and, for shape gestures, the
     * animation drawable. The case order must match the list order built in GestureList.getArrays.
     * An index outside 0 to 15 leaves all three fields unchanged.
     */
    protected void gestureDecider (int position) {

        switch (position) {
            case 0:
                Selector = context.getResources().getString(R.string.double_tap);
                selected = DOUBLE_TAP;
                break;
            case 1:
                Selector = context.getResources().getString(R.string.swipe_left);
                selected = LEFT;
                break;
            case 2:
                Selector = context.getResources().getString(R.string.swipe_right);
                selected = RIGHT;
                break;
            case 3:
                Selector = context.getResources().getString(R.string.swipe_up);
                selected = UP;
                break;
            case 4:
                Selector = context.getResources().getString(R.string.swipe_down);
                selected = DOWN;
                break;
            case 5:
                Selector = context.getResources().getString(R.string.long_press);
                selected = LONG;
                break;
            // From case 6 onward gifSelected is also set, because these rows may open the animated
            // preview.
            case 6:
                Selector = context.getResources().getString(R.string.upArrow);
                selected = UP_ARROW;
                gifSelected = R.drawable.up_arrow;
                break;
            case 7:
                Selector = context.getResources().getString(R.string.doubleupArrow);
                selected = DOUBLE_UP_ARROW;
                gifSelected = R.drawable.double_up_arrow;
                break;
            case 8:
                Selector = context.getResources().getString(R.string.downArrow);
                selected = DOWN_ARROW;
                gifSelected = R.drawable.down_arrow;
                break;
            case 9:
                Selector = context.getResources().getString(R.string.doubledownArrow);
                selected = DOUBLE_DOWN_ARROW;
                gifSelected = R.drawable.double_down_arrow;
                break;
            case 10:
                Selector = context.getResources().getString(R.string.leftArrow);
                selected = LEFT_ARROW;
                gifSelected = R.drawable.left_arrow;
                break;
            case 11:
                Selector = context.getResources().getString(R.string.rightArrow);
                selected = RIGHT_ARROW;
                gifSelected = R.drawable.right_arrow;
                break;
            case 12:
                Selector = context.getResources().getString(R.string.clockCircle);
                selected = CLOCK_CIRCLE;
                gifSelected = R.drawable.clock;
                break;
            case 13:
                Selector = context.getResources().getString(R.string.doubleclockCircle);
                selected = DOUBLE_CLOCK_CIRCLE;
                gifSelected = R.drawable.doubleclock;
                break;
            case 14:
                Selector = context.getResources().getString(R.string.counterCircle);
                selected = COUNTER_CIRCLE;
                gifSelected = R.drawable.counter;
                break;
            case 15:
                Selector = context.getResources().getString(R.string.doublecounterCircle);
                selected = DOUBLE_COUNTER_CIRCLE;
                gifSelected = R.drawable.doublecounter;
                break;
        }
    }
}
