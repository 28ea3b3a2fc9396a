/*
 * Holds the screen's settings in memory as one lazily created, process-wide instance, loaded from
 * a private SharedPreferences file on first request and written back only when asked. Callers
 * change fields through setters and must then call saveSettingsData to persist them; nothing is
 * written automatically. The fields form two groups: the three mode flags, and the window's
 * display strings together with the hour and minute they were built from.
 */
package com.dordevik.superdreamclock;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsData {

    /**
     * The single shared instance; it stays null until the first getSettingsDataInstance call.
     */
    private static SettingsData settingsData;

    boolean _start_Flag;
    boolean _always_Flag;
    boolean _during_Flag;
    String _from_Time;
    String _to_Time;
    int _from_Hour;
    int _from_Minute;
    int _to_Hour;
    int _to_Minute;

    /**
     * Private, so every caller goes through getSettingsDataInstance and the same instance.
     */
    private SettingsData(Context context){
            readSettingsData(context);
    }

    /**
     * Only the first call's context is used to read preferences; later calls return the same
     * object, with any unsaved changes, and do not reread storage.
     */
    public static SettingsData getSettingsDataInstance(Context context){
        if(settingsData == null){
            settingsData = new SettingsData(context);
        }
        return settingsData;
    }

    /**
     * Sets only the flags and display strings; the hour and minute fields keep their old values,
     * so callers must set them separately before saving.
     */
    public void setSettingsData(boolean _start_Flag, boolean _always_Flag, boolean _during_Flag,
                                String _from_Time, String _to_Time){
        this._start_Flag = _start_Flag;
        this._always_Flag = _always_Flag;
        this._during_Flag = _during_Flag;
        this._from_Time = _from_Time;
        this._to_Time = _to_Time;
    }

    /**
     * Writes all nine fields under keys equal to their field names and commits synchronously; the
     * boolean result of commit is ignored.
     */
    public void saveSettingsData(Context context){
        SharedPreferences
                sharedPref = context.getSharedPreferences("com.example.clockowner.superdream.SETTINGS_DATA",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("_start_Flag", _start_Flag);
        editor.putBoolean("_always_Flag", _always_Flag);
        editor.putBoolean("_during_Flag", _during_Flag);
        editor.putString("_from_Time", _from_Time);
        editor.putString("_to_Time", _to_Time);
        editor.putInt("_from_Hour", _from_Hour);
        editor.putInt("_from_Minute", _from_Minute);
        editor.putInt("_to_Hour", _to_Hour);
        editor.putInt("_to_Minute", _to_Minute);
        editor.commit();

    }

    private void readSettingsData(Context context){
        SharedPreferences
                sharedPref = context.getSharedPreferences("com.example.clockowner.superdream.SETTINGS_DATA",Context.MODE_PRIVATE);

        // Missing keys give the first-run defaults: start and always on, during off, empty time
        // strings, and -1 for every hour and minute.
        this._start_Flag = sharedPref.getBoolean("_start_Flag", true);
        this._always_Flag = sharedPref.getBoolean("_always_Flag", true);
        this._during_Flag = sharedPref.getBoolean("_during_Flag", false);
        this._from_Time = sharedPref.getString("_from_Time", "");
        this._to_Time = sharedPref.getString("_to_Time", "");
        this._from_Hour = sharedPref.getInt("_from_Hour", -1);
        this._from_Minute = sharedPref.getInt("_from_Minute", -1);
        this._to_Hour = sharedPref.getInt("_to_Hour", -1);
        this._to_Minute = sharedPref.getInt("_to_Minute", -1);
    }

    public boolean get_start_Flag() {
        return _start_Flag;
    }

    public void set_start_Flag(boolean _start_Flag) {
        this._start_Flag = _start_Flag;
    }

    public boolean get_always_Flag() {
        return _always_Flag;
    }

    public void set_always_Flag(boolean _always_Flag) {
        this._always_Flag = _always_Flag;
    }

    public boolean get_during_Flag() {
        return _during_Flag;
    }

    public void set_during_Flag(boolean _during_Flag) {
        this._during_Flag = _during_Flag;
    }

    public String get_from_Time() {
        return _from_Time;
    }

    public void set_from_Time(String _from_time) {
        this._from_Time = _from_time;
    }

    public String get_to_Time() {
        return _to_Time;
    }

    public void set_to_Time(String _to_time) {
        this._to_Time = _to_time;
    }

    public int get_from_Hour() {
        return _from_Hour;
    }

    public void set_from_Hour(int _from_Hour) {
        this._from_Hour = _from_Hour;
    }

    public int get_from_Minute() {
        return _from_Minute;
    }

    public void set_from_Minute(int _from_Minute) {
        this._from_Minute = _from_Minute;
    }

    public int get_to_Hour() {
        return _to_Hour;
    }

    public void set_to_Hour(int _to_Hour) {
        this._to_Hour = _to_Hour;
    }

    public int get_to_Minute() {
        return _to_Minute;
    }

    public void set_to_Minute(int _to_Minute) {
        this._to_Minute = _to_Minute;
    }
}
