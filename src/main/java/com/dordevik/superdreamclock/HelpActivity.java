package com.dordevik.superdreamclock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells what the switches and the from/to times do.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
