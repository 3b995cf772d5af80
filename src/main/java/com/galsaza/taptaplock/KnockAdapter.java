/*
 * Shows the stored knocks as a list and handles editing and deleting them. The constructor copies
 * every cursor row into two parallel lists: knocks holds the name, code and action of each row,
 * and knocksID holds the row ids. It then calls findApps, so pm is set before any row binds.
 * Binding turns each action string into a label and an icon. A tap hands an edit intent to
 * KnockList.ListClicked. A long press asks for confirmation, drops the row from both lists
 * together and deletes it from KnockDB on a separate thread.
 */
package com.galsaza.taptaplock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KnockAdapter extends RecyclerView.Adapter<KnockAdapter.ViewHolder> {
    /**
     * Only the constructor reads the cursor. Later deletes change the in-memory lists and the
     * database, not this cursor.
     */
    Cursor mCursor;
    Context context;
    KnockDB db;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvApp;
        public ImageView ivApp;

        public View view;
        public ArrayList<String> entries;
        public String name, app;
        public int position, id;

        public ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvGestureName);
            tvApp = (TextView) v.findViewById(R.id.tvGestureApp);
            ivApp = (ImageView) v.findViewById(R.id.ivGestureApp);

            view = v;
        }
    }

    /**
     * Index i in knocks and index i in knocksID describe the same row, so every add or remove must
     * change both lists.
     */
    ArrayList<ArrayList<String>> knocks = new ArrayList<>();
    ArrayList<Integer> knocksID = new ArrayList<>();

    final static String KNOCK_NAME = "knockName";
    final static String KNOCK_CODE = "knockCode";
    final static String KNOCK_APP = "knockApp";
    /**
     * Any action value other than these three is treated as an intent URI and resolved through the
     * package manager.
     */
    final static String UNLOCK = "unlock";
    final static String NOTHING = "nothing";
    final static String SCREEN_ON = "screenOn";
    final static String KNOCK_ID = "knockID";
    final static String KNOCK_EDIT = "knockEdit";

    PackageManager pm;
    List<ResolveInfo> mApps;

    public KnockAdapter(Cursor cursor, Context ctx) {
        mCursor = cursor;
        context = ctx;
        db = new KnockDB(context);

        // Columns are read by index in the order KnockDB.getKnocks selects them: 0 id, 1 name, 2
        // code, 3 action. An empty cursor runs the loop zero times and leaves both lists empty.
        mCursor.moveToFirst();

        for (int i = 0; i < mCursor.getCount(); i++) {
            ArrayList<String> info = new ArrayList<>();
            info.add(mCursor.getString(1));
            info.add(mCursor.getString(2));
            info.add(mCursor.getString(3));
            knocks.add(info);
            knocksID.add(mCursor.getInt(0));
            mCursor.moveToNext();
        }

        // getAppName and getAppImage both use pm, which findApps sets, so this call must come
        // before any row is bound.
        findApps();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gesture_view, parent, false);
        return new ViewHolder(v);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        holder.id = knocksID.get(i);
        holder.entries = knocks.get(i);
        holder.name = holder.entries.get(0);
        holder.app = holder.entries.get(2);

        holder.tvName.setText(holder.name);

        // The long-press delete uses this stored position. It stays correct because the range
        // change notified after a delete rebinds the following rows and refreshes their positions.
        holder.position = i;

        holder.tvApp.setText(getAppName(holder.app));

        holder.ivApp.setImageDrawable(getAppImage(holder.app));

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent newKnock = new Intent(context, KnockSetup.class);
                newKnock.putExtra(KNOCK_EDIT, true);
                newKnock.putExtra(KNOCK_CODE, holder.entries.get(1));
                newKnock.putExtra(KNOCK_NAME, holder.name);
                newKnock.putExtra(KNOCK_APP, holder.app);
                newKnock.putExtra(KNOCK_ID, holder.id);
                // The code and id go with the intent so the setup screen edits this row. The three
                // views are passed as well, for the listening activity.
                KnockList.ListClicked(newKnock, holder.ivApp, holder.tvApp, holder.tvName);
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(context.getResources().getString(R.string.delete) + " " + holder.name + "?");

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final int knockId = holder.id;

                        // holder.position is an int, so ArrayList.remove(int) removes by index
                        // from knocksID too, not by Integer value. Example with five rows,
                        // deleting position 1: both lists shrink to four, notifyItemRemoved(1)
                        // animates the removal, and notifyItemRangeChanged(1, 4) rebinds position
                        // 1 onward with the new indices.
                        knocks.remove(holder.position);
                        knocksID.remove(holder.position);
                        notifyItemRemoved(holder.position);
                        notifyItemRangeChanged(holder.position, knocks.size());

                        // The delete runs off the UI thread and uses the row id read above, not the
                        // position or the holder, so later shifts and rebinds don't affect it. A SQLException is only
                        // printed, and the row stays gone from the list.
                        Thread deleteKnocks = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    db.open();
                                    db.deleteKnock(knockId);
                                    db.close();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        deleteKnocks.start();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();

                return true;
            }
        });

    }
    @Override
    public int getItemCount() {
        return knocks.size();
    }

    /**
     * Returns a bundled image for each of the three fixed actions. For any other action it parses
     * the intent URI and takes the first matching activity's icon, loaded from that app's
     * resources at the screen's density. With no matching activity it uses the nothing image. If
     * the app's resources are not found, it returns null and the ImageView shows no image.
     */
    private Drawable getAppImage(String pack) {
        Drawable image = null;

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
            List<ResolveInfo> oApps = pm.queryIntentActivities(intent, 0);

            if (oApps.size() == 0) {
                image = context.getResources().getDrawable(R.drawable.nothing);
            } else {
                ResolveInfo info = oApps.get(0);
                ActivityInfo actInfo = info.activityInfo;

                Resources resources = null;
                try {
                    resources = pm.getResourcesForApplication(actInfo.applicationInfo);
                } catch (PackageManager.NameNotFoundException ignore) {
                }

                if (resources != null) {
                    int iconId = info.getIconResource();
                    image = resources.getDrawableForDensity(iconId, context.getResources().getDisplayMetrics().densityDpi);
                }
            }
        }
        return image;
    }

    /**
     * Follows the same lookup as getAppImage but returns a label. The three built-in actions get
     * their fixed strings, another action gets the first matching activity's label, and the error
     * string is used when no activity matches.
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
                name = context.getResources().getString(R.string.error);
            } else {
                ResolveInfo info = oApps.get(0);
                name = info.activityInfo.loadLabel(pm).toString();
            }
        }
        return name;
    }


    /**
     * Sets pm, which both lookups need, and loads every launcher activity into mApps, sorted by
     * display label.
     */
    public void findApps() {

        pm = context.getPackageManager();

        Intent allAppsIntent = new Intent(Intent.ACTION_MAIN, null);
        allAppsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mApps = context.getPackageManager().queryIntentActivities(allAppsIntent, 0);
        Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));
    }
}
