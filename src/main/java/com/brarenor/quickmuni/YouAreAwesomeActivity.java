/*
 * An activity that only shows the you_are_awesome layout and has no state or actions of its own.
 */
package com.brarenor.quickmuni;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Thank-you screen shown after a successful tip.
 */
public class YouAreAwesomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.you_are_awesome);
    }
}
