/*
 * Gives subclasses typed read and write helpers over the app's default shared preferences, looked
 * up through the application instance on every access. Writes use apply(), so they reach disk
 * asynchronously but are visible to reads at once; reads fall back to false, 0, 0f or an empty
 * string when a key is absent.
 */
package admin.sharedbikes.bloom.core.base

import admin.sharedbikes.bloom.App

import android.content.SharedPreferences
import android.preference.PreferenceManager

abstract class BasePreference {

    private val preferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(App.instance)

    /**
     * Each access opens a new Editor, so every save applies its single key on its own.
     */
    private val editor: SharedPreferences.Editor
        get() = preferences.edit()

    protected fun savePreference(key: String, value: Boolean?) {
        // A null value throws NullPointerException here instead of being stored.
        editor.putBoolean(key, value!!).apply()
    }

    protected fun savePreference(key: String, value: Float) {
        editor.putFloat(key, value).apply()
    }

    protected fun savePreference(key: String, value: String) {
        editor.putString(key, value).apply()
    }

    protected fun savePreference(key: String, value: Int) {
        editor.putInt(key, value).apply()
    }

    protected fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    protected fun getFloat(key: String): Float {
        return preferences.getFloat(key, 0f)
    }

    protected fun getString(key: String): String {
        return preferences.getString(key, "")
    }

    protected fun getInt(key: String): Int {
        return preferences.getInt(key, 0)
    }

}
