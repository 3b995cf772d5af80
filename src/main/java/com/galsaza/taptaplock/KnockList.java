/*
 * Hosts the list of saved knocks and the button that adds one. Once the activity exists,
 * onActivityCreated opens KnockDB and loads the cursor, first seeding a default knock if the table
 * is empty. It then wires the add button and hands the cursor to KnockAdapter. Row taps come back
 * through the static ListClicked, which forwards them to the activity stored in onAttach.
 * onDestroy closes the database and cursor and clears that reference.
 */
package com.galsaza.taptaplock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.SQLException;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class KnockList extends Fragment {

    View view;
    Context context;
    public RecyclerView knockList;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView.Adapter mAdapter;
    Cursor mCursor;
    KnockDB db;
    ImageButton ibAdd;
    boolean donated;

    final static String DONATED = "donated";
    final static String KNOCKS = "Knocks";
    static final String UNLOCK = "unlock";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.knock_list, container, false);
        return view;
    }

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String tag, Intent intent,
                                          ImageView ivApp, TextView tvApp,
                                          TextView tvName);
    }
    /**
     * Static so KnockAdapter can reach the host activity through ListClicked without holding the
     * fragment. It is set in onAttach and cleared in onDestroy.
     */
    private static OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the interface fails here, with a message naming
            // it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        db = new KnockDB(context);
        // The order matters: the cursor must exist before setButton's listener reads its count and
        // before setList builds the adapter from it.
        getDonated();
        getCursor();
        setButton();
        setList();
    }
    public static void ListClicked(Intent intent, ImageView ivApp,
                                   TextView tvApp, TextView tvName) {
        // A tap that arrives after onDestroy has cleared the listener is dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(KNOCKS, intent, ivApp, tvApp, tvName);
        }
    }
    private void getDonated() {
        donated = true;
    }
    /**
     * The database is left open here and closed in onDestroy. If the table is empty, a knock named
     * "1234" with code "1, 2, 3, 4" and the unlock action is inserted and the cursor reloaded, so
     * the list starts with at least one row.
     */
    private void getCursor() {

        try {
            db.open();
            mCursor = db.getKnocks();
            if (mCursor.getCount() == 0) {
                db.insertKnock("1234", "1, 2, 3, 4", UNLOCK);
                mCursor.close();
                mCursor = db.getKnocks();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    private void setList() {
        knockList = (RecyclerView) view.findViewById(R.id.rvKnockList);

        mLayoutManager = new LinearLayoutManager(context);
        knockList.setLayoutManager(mLayoutManager);

        mAdapter = new KnockAdapter(mCursor, context);
        knockList.setAdapter(mAdapter);
        knockList.addItemDecoration(new DividerDecorationItem(context, LinearLayoutManager.VERTICAL));
        knockList.setItemAnimator(new DefaultItemAnimator());
    }

    private void setButton() {

        ibAdd = (ImageButton) view.findViewById(R.id.ibAddKnock);
        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The count comes from the cursor loaded in onActivityCreated, not from the
                // adapter's current list. With fewer than three knocks, or when donated is set,
                // the creator opens. Otherwise a dialog offers to donate, and choosing it informs
                // the activity through the listener with the DONATED tag and no intent or views.
                if (mCursor.getCount() < 3 || donated) {
                    Intent newKnock = new Intent(context, KnockCreator.class);
                    startActivity(newKnock);
                } else if (mCursor.getCount() >= 3 && !donated) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(getResources().getString(R.string.donate));
                    builder.setMessage(getResources().getString(R.string.donateDescrip));

                    builder.setPositiveButton(getResources().getString(R.string.donate), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mListener.onFragmentInteraction(DONATED, null, null, null, null);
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
                }
            }
        });
    }
    @Override
    public void onDestroy() {
        // Closing the database and cursor ends what getCursor opened. Clearing mListener stops
        // ListClicked from reaching a destroyed activity.
        super.onDestroy();
        db.close();
        mCursor.close();
        mListener = null;
    }
}
