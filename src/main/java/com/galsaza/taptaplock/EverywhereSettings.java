/*
 * A settings screen that loads the overlay ("everywhere") preferences from the private
 * "knockrsettings" store and binds them to a switch, two checkboxes, a seek bar and a spinner.
 * Each control writes its change back at once through one shared editor. onActivityCreated must
 * call getSharedPrefs before the set* methods, because those methods read the fields it fills and
 * their listeners use its editor. While the everywhere flag is on, changes to lock, landscape and
 * opacity are also pushed to the EverywhereLauncher window through StandOutWindow.sendData, each
 * with its own request code. The switch shows or closes the floating windows and asks for, or
 * offers to give up, device admin rights for MyAdmin.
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
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import wei.mark.standout.StandOutWindow;

public class EverywhereSettings extends Fragment {

    /**
     * Set from getActivity() in onActivityCreated, so it is null until then.
     */
    Context context;
    /**
     * Root view inflated in onCreateView; every findViewById call here depends on it.
     */
    View view;

    SwitchCompat sEverywhere;
    SeekBar sbOpacity;
    CheckBox cbLock, cbLand;

    SharedPreferences settings;
    /**
     * One editor is created once and reused by every listener; apply() writes asynchronously, so a
     * rapid series of changes does not block the UI thread.
     */
    SharedPreferences.Editor editor;

    DevicePolicyManager deviceManager;
    ActivityManager activityManager;
    ComponentName compName;

    /**
     * In-memory copies of the stored values; everywhere also decides whether listeners message the
     * overlay window.
     */
    boolean everywhere, lock, land;
    int opacity;

    Spinner spActionType;
    int actionType;

    /**
     * These keys name both the preference entries and the Bundle entries sent with sendData.
     */
    static final String KNOCKR_EVERYWHERE_LOCK ="everywherelock";
    static final String KNOCKR_SETTS = "knockrsettings";
    static final String KNOCKR_EVERYWHERE = "everywhere";
    static final String KNOCKR_EVERYWHERE_LAND = "everywhereland";
    static final String KNOCKR_EVERYWHERE_OPACITY = "everywhereopacity";
    static final String KNOCKR_EVERYWHERE_ACTION = "everywhereaction";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        view = inflater.inflate(R.layout.settings_everywhere, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();

        deviceManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Identifies the MyAdmin admin receiver for isAdminActive, the add-admin request and
        // removeActiveAdmin.
        compName = new ComponentName(context, MyAdmin.class);

        // Must run first: every setter below restores its control from the fields filled here.
        getSharedPrefs();
        setSwitch();
        setCheck();
        setSeekBar();
        setSpinner();
    }

    private void setSpinner(){
        spActionType = (Spinner)view.findViewById(R.id.spKEAction);
        // The index is a position in the spinner's adapter; the default 0 selects its first entry.
        spActionType.setSelection(actionType);
        spActionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The action type is only stored; unlike the other settings, no message is sent to
                // the window.
                actionType = position;
                editor.putInt(KNOCKR_EVERYWHERE_ACTION, actionType);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setSeekBar() {
        sbOpacity = (SeekBar) view.findViewById(R.id.sbEveryOpacity);
        // The progress is restored before the listener is attached, so restoring it does not save
        // or send a value.
        sbOpacity.setProgress(opacity);

        sbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for every progress step, whether or not the user caused it; dragging
                // from 255 to 100 saves and sends each value in between.
                opacity = progress;
                editor.putInt(KNOCKR_EVERYWHERE_OPACITY, opacity);
                editor.apply();
                // Messages go out only while the overlay is enabled, since the window exists only
                // then.
                if (everywhere) {
                    Bundle data = new Bundle();
                    data.putInt(KNOCKR_EVERYWHERE_OPACITY, opacity);
                    // request code 3: opacity changed
                    StandOutWindow.sendData(context, EverywhereLauncher.class, 0, 3, data, EverywhereLauncher.class, StandOutWindow.DISREGARD_ID);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            } // When the SeekBar starts moving

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }
        );
    }

    private void setCheck() {
        cbLock = (CheckBox) view.findViewById(R.id.cbEveryLock);
        // The checked state is restored before the listener is attached, so restoring it does not
        // save or send the value.
        cbLock.setChecked(lock);
        cbLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lock = isChecked;
                editor.putBoolean(KNOCKR_EVERYWHERE_LOCK, lock);
                editor.apply();
                // As with opacity, only a live overlay is told about the change.
                if (everywhere) {
                    Bundle data = new Bundle();
                    data.putBoolean(KNOCKR_EVERYWHERE_LOCK, lock);
                    // request code 2: lock setting changed
                    StandOutWindow.sendData(context, EverywhereLauncher.class, 0, 2, data, EverywhereLauncher.class, StandOutWindow.DISREGARD_ID);
                }
            }
        });

        cbLand = (CheckBox) view.findViewById(R.id.cbEveryLand);
        cbLand.setChecked(land);
        cbLand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                land = isChecked;
                editor.putBoolean(KNOCKR_EVERYWHERE_LAND, land);
                editor.apply();
                if (everywhere) {
                    Bundle data = new Bundle();
                    data.putBoolean(KNOCKR_EVERYWHERE_LAND, land);
                    // request code 4: landscape setting changed
                    StandOutWindow.sendData(context, EverywhereLauncher.class, 0, 4, data, EverywhereLauncher.class, StandOutWindow.DISREGARD_ID);
                }
            }
        });
    }

    private void getSharedPrefs() {
        settings = context.getSharedPreferences(KNOCKR_SETTS, Context.MODE_PRIVATE);
        editor = settings.edit();

        everywhere = settings.getBoolean(KNOCKR_EVERYWHERE, false);
        lock = settings.getBoolean(KNOCKR_EVERYWHERE_LOCK, false);
        land = settings.getBoolean(KNOCKR_EVERYWHERE_LAND, false);
        // Defaults apply when a key is absent: opacity 255, both checkboxes off, action 0.
        opacity = settings.getInt(KNOCKR_EVERYWHERE_OPACITY, 255);
        actionType = settings.getInt(KNOCKR_EVERYWHERE_ACTION, 0);
    }

    private void setSwitch() {
        sEverywhere = (SwitchCompat) view.findViewById(R.id.sEverywhere);
        // The state is restored before the listener is attached, so opening the screen does not
        // re-request admin rights or reopen windows.
        sEverywhere.setChecked(everywhere);
        sEverywhere.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                everywhere = isChecked;
                editor.putBoolean(KNOCKR_EVERYWHERE, everywhere);
                editor.apply();
                if (everywhere) {
                    // If the app is not yet a device admin, the system prompt is opened with
                    // request code 1. The window below is shown whatever the user answers.
                    if (!deviceManager.isAdminActive(compName)) {
                        Intent adminRequest = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        adminRequest.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
                        adminRequest.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.device_admin_enable));
                        startActivityForResult(adminRequest, 1);
                    }
                    // Both window classes are closed before the launcher is shown, so toggling on
                    // never leaves a stale listener window or a second launcher.
                    StandOutWindow.closeAll(context, EverywhereLauncher.class);
                    StandOutWindow.closeAll(context, EverywhereListener.class);
                    StandOutWindow.show(context, EverywhereLauncher.class, 0);
                } else {
                    // When switching off, removal of admin rights is offered only if they are
                    // active; OK removes them, while Cancel keeps them.
                    if (deviceManager.isAdminActive(compName)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.device_admin_disable));
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        deviceManager.removeActiveAdmin(compName);
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create();
                        builder.show();
                    }
                    // The windows close right away, without waiting for the dialog's answer.
                    StandOutWindow.closeAll(context, EverywhereLauncher.class);
                    StandOutWindow.closeAll(context, EverywhereListener.class);
                }
            }
        });
    }
}
