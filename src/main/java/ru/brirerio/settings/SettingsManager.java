/*
 * Wraps the application's default SharedPreferences with typed getters and setters keyed by string
 * id. A lazily built shared instance comes from getInstance, though the public constructor also
 * allows separate instances over the same preferences. Each getter returns the caller's default
 * when no preferences are held. Each setter writes one key, commits synchronously and reports the
 * commit result, or returns false when no preferences are held.
 */
package ru.brirerio.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Manages default shared preferences
 */
public class SettingsManager {
    private SharedPreferences _settings;
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile SettingsManager _instance;

    /**
     * The first caller's context decides the preferences; contexts passed later are ignored.
     */
    public static SettingsManager getInstance(Context context) {
        if (_instance == null)
            synchronized (SettingsManager.class) {
                if (_instance == null)
                    _instance = new SettingsManager(context);
            }
        return _instance;
    }

    public SettingsManager(Context context) {
        _settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences GetSettings() {
        return _settings;
    }

    public String GetString(String id, String def) {
        if (IsValidSettings())
            return _settings.getString(id, def);
        return def;
    }

    public boolean SetString(String id, String value) {
        if (IsValidSettings()) {
            SharedPreferences.Editor e = _settings.edit();

            e.putString(id, value);

            // commit writes synchronously and returns whether the write succeeded.
            return e.commit();
        }
        return false;
    }

    public boolean SetBytes(String id, byte[] value) {
        // Decodes the bytes with the platform default charset and stores the result as a string.
        return SetString(id, new String(value));
    }

    public byte GetByte(String id, byte def) {
        // Reads an int and keeps its low 8 bits, e.g. a stored 300 becomes 44; pairs with SetByte,
        // which stores the byte widened to int.
        return (byte) GetInt(id, def);
    }

    public boolean SetInt(String id, int value) {
        if (IsValidSettings()) {
            SharedPreferences.Editor e = _settings.edit();

            e.putInt(id, value);

            return e.commit();
        }
        return false;
    }

    public boolean SetByte(String id, byte value) {
        if (IsValidSettings()) {
            SharedPreferences.Editor e = _settings.edit();

            // Widening keeps the sign, so a byte of -1 is stored as int -1.
            e.putInt(id, (int)value);

            return e.commit();
        }
        return false;
    }

    public boolean SetLong(String id, long value) {
        if (IsValidSettings()) {
            SharedPreferences.Editor e = _settings.edit();

            e.putLong(id, value);

            return e.commit();
        }
        return false;
    }

    public boolean SetFloat(String id, float value) {
        if (IsValidSettings()) {
            SharedPreferences.Editor e = _settings.edit();

            e.putFloat(id, value);

            return e.commit();
        }
        return false;
    }

    public boolean SetBool(String id, boolean value) {
        if (IsValidSettings()) {
            SharedPreferences.Editor e = _settings.edit();

            e.putBoolean(id, value);

            return e.commit();
        }
        return false;
    }

    public boolean GetBool(String id, boolean def) {
        if (IsValidSettings())
            return _settings.getBoolean(id, def);
        return def;
    }

    public int GetInt(String id, int def) {
        if (IsValidSettings())
            return _settings.getInt(id, def);
        return def;
    }

    public long GetLong(String id, long def) {
        if (IsValidSettings())
            return _settings.getLong(id, def);
        return def;
    }

    public float GetFloat(String id, float def) {
        if (IsValidSettings())
            return _settings.getFloat(id, def);
        return def;
    }

    /**
     * Every accessor checks this first and falls back to its default or false when the field is
     * null.
     */
    private boolean IsValidSettings() {
        return _settings != null;
    }
}
