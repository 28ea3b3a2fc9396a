package com.dordevik.superdreamclock;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;

/**
 * Counts the new missed calls and the unread messages off the main thread, then opens the clock
 * screen with both counts.
 */
public class ClockAsyncTask extends AsyncTask<Void, Void, int[]> {

    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    private final Context context;

    public ClockAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected int[] doInBackground(Void... params) {
        int missedCalls = count(Manifest.permission.READ_CALL_LOG, CallLog.Calls.CONTENT_URI,
                CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
                new String[]{Integer.toString(CallLog.Calls.MISSED_TYPE), "1"});
        int unreadMessages = count(Manifest.permission.READ_SMS, SMS_INBOX_URI,
                "read = ?", new String[]{"0"});
        return new int[]{missedCalls, unreadMessages};
    }

    /**
     * 0 when the permission is not granted or the provider gives no cursor.
     */
    private int count(String permission, Uri uri, String selection, String[] selectionArgs) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onPostExecute(int[] counts) {
        // Started from a service, so the clock screen needs a task of its own.
        Intent intentClock = new Intent(context, ClockActivity.class);
        intentClock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentClock.putExtra(ClockActivity.EXTRA_MISSED_CALLS, counts[0]);
        intentClock.putExtra(ClockActivity.EXTRA_UNREAD_MESSAGES, counts[1]);
        context.startActivity(intentClock);
    }
}
