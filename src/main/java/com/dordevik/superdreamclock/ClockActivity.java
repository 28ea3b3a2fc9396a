package com.dordevik.superdreamclock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The clock screen: the time, the missed calls and the unread messages, over the lock screen. A tap
 * closes it, and closing it starts detection again when the saved settings call for it.
 */
public class ClockActivity extends AppCompatActivity {

    public final static String EXTRA_MISSED_CALLS = "com.dordevik.superdreamclock.EXTRA_MISSED_CALLS";
    public final static String EXTRA_UNREAD_MESSAGES = "com.dordevik.superdreamclock.EXTRA_UNREAD_MESSAGES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_clock);

        ((TextView) findViewById(R.id.clock_Time)).setText(MainActivity.getCurrentTime(-1, -1));
        ((TextView) findViewById(R.id.clock_Missed)).setText(getString(R.string.missed_calls,
                getIntent().getIntExtra(EXTRA_MISSED_CALLS, 0)));
        ((TextView) findViewById(R.id.clock_Unread)).setText(getString(R.string.unread_messages,
                getIntent().getIntExtra(EXTRA_UNREAD_MESSAGES, 0)));

        findViewById(R.id.clock_Root).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        DeviceBootReceiver.startSuperDreamIfDue(getApplicationContext());
    }
}
