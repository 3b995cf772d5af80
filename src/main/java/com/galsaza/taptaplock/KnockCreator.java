/*
 * Builds a knock code from taps on four screen regions and passes it on for setup. Each region tap
 * calls buildCode with its number, from 1 for top left to 4 for bottom right. buildCode appends
 * the number to KnockCode and shows the code so far. The next button checks the tap count, then
 * uses KnockDB.KnockRepeat to make sure no saved knock has the same code before starting
 * KnockSetup with it.
 */
package com.galsaza.taptaplock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;

import xavier.lib.XavierAPI;

public class KnockCreator extends ActionBarActivity {

    Context context;
    
    LinearLayout llTL, llTR, llBL, llBR;

    static final int topLeft = 1, topRight = 2, bottomLeft = 3, bottomRight = 4;

    KnockDB db;

    String KnockD, KnockF, KnockCode;  //KnockDesc, KnockForm, KnockCode
    String space = ", ";
    int KnockLength = 0;

    TextView tvKnockCode;
    final static String KNOCK_CODE = "knockCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.knock_creator);
        XavierAPI.showInterstitial(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);
        }

        context = this;
        db = new KnockDB(context);
        // KnockD must be set before setupTextView and before any tap, because both put it in front
        // of the shown text.
        KnockD = getResources().getString(R.string.knockCode) + " ";
        setupTextView();
        setupLayouts();
        setButton();
    }
    private void setButton() {

        Button bNext = (Button) findViewById(R.id.bKnockNext);
        bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At least three taps are required. Opening the database, the repeat check and
                // closing all run on the UI thread, once per press.
                if (KnockLength >= 3) {
                    try {
                        db.open();
                        // The check compares whole strings, so a match only counts if the code
                        // uses the same ", " separator as the saved rows.
                        boolean repeatCode = db.KnockRepeat(KnockCode);
                        if (!repeatCode) {
                            Intent next = new Intent(context, KnockSetup.class);
                            next.putExtra(KNOCK_CODE, KnockCode);
                            startActivity(next);
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.knockRepeat), Toast.LENGTH_SHORT).show();
                        }
                        db.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, getResources().getString(R.string.knockShort), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void setupLayouts() {

        llTL = (LinearLayout) findViewById(R.id.llKnockSetup1);
        llTL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildCode(topLeft);
            }
        });

        llTR = (LinearLayout) findViewById(R.id.llKnockSetup2);
        llTR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildCode(topRight);
            }
        });
        llBL = (LinearLayout) findViewById(R.id.llKnockSetup3);
        llBL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildCode(bottomLeft);
            }
        });

        llBR = (LinearLayout) findViewById(R.id.llKnockSetup4);
        llBR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildCode(bottomRight);
            }
        });
    }
    /**
     * Joins quadrant numbers with ", ". Tapping top left, bottom right, then top right gives "1",
     * then "1, 4", then "1, 4, 2". The first tap replaces any earlier value. Numbers are appended
     * only while KnockLength is below 8, so at most eight are kept. Later taps show the too-long
     * toast and leave the code unchanged.
     */
    private void buildCode(int quadrant) {

        if (KnockLength == 0) {
            KnockCode = quadrant + "";
        } else if (KnockLength < 8){
            KnockCode = KnockCode + space + quadrant;
        } else {
            Toast.makeText(context, getResources().getString(R.string.knockLong), Toast.LENGTH_SHORT).show();
        }
        // The count grows on every tap, including taps that appended nothing. The next button's
        // length check reads this count.
        KnockLength++;

        KnockF = KnockD + KnockCode;
        tvKnockCode.setText(KnockF);

    }
    private void setupTextView() {

        tvKnockCode = (TextView) findViewById(R.id.tvKnockCode);
        tvKnockCode.setText(KnockD);
    }
}
