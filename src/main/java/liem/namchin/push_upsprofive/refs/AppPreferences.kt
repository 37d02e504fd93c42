/*
 * Keeps the app's saved settings and workout progress in one private SharedPreferences file,
 * exposed as typed properties of a singleton. init must run before any property is read or
 * written, because every getter and setter goes through the lateinit pref, which otherwise throws
 * UninitializedPropertyAccessException. Each getter returns a fixed default when its key is
 * absent. Each setter opens an editor, writes one key and commits it with apply. Nothing here
 * checks values or keeps fields consistent with each other, so that is up to the callers.
 */
package liem.namchin.push_upsprofive.refs

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {
    private val NAME = "SharedName"
    private val MODE = Context.MODE_PRIVATE
    /**
     * Assigned only in init; any property access before that throws.
     */
    private lateinit var pref: SharedPreferences
    /**
     * A second call just rebinds pref to the same named file.
     */
    fun init(context: Context) {
        pref = context.getSharedPreferences(NAME, MODE)
    }
    /**
     * Shadows the platform edit() within this object. apply updates the in-memory values at once
     * and writes to disk in the background, so a get right after a set sees the new value.
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) ->
    Unit) {
        val editor = this.edit()
        operation(editor)
        editor.apply()
    }
    var width: Int
// GETTER
        get() = pref.getInt("width", 0)
// SETTER
        set(value) = pref.edit {
            it.putInt("width", value)
        }
    var height: Int
        get() = pref.getInt("height",0)
        set(value) = pref.edit {
            it.putInt("height", value)
        }

    /**
     * Stored under key "bb" rather than the property name, with a fixed non-null default that
     * makes the !! hold for an unset key.
     */
    var aboutBuy: String
        get() = pref.getString("bb", "RN2761LIEM")!!
        set(value) = pref.edit {
            it.putString("bb", value)
        }

    var isSavedDevil: Boolean
        get() = pref.getBoolean("isSavedDevil", false)
        set(value) = pref.edit {
            it.putBoolean("isSavedDevil",value)
        }

    var currentTotalRepsLeft: Int
        get() = pref.getInt("statecurrentTotalRepsLeft", 0 )
        set(value) = pref.edit {
            it.putInt("statecurrentTotalRepsLeft", value)
        }


    /**
     * Defaults to 6 when never written, like volume.
     */
    var systemVolume: Int
        get() = pref.getInt("systemVolume", 6)
        set(value) = pref.edit {
            it.putInt("systemVolume", value)
        }

    var beginworkout: Long
        get() = pref.getLong("beginworkout", 0L)
        set(value) = pref.edit {
            it.putLong("beginworkout", value)
        }

    var volume: Int
        get() = pref.getInt("volume", 6)
        set(value) = pref.edit {
            it.putInt("volume", value)
        }

    var state: Int
        get() = pref.getInt("state", 0)
        set(value) = pref.edit {
            it.putInt("state", value)
        }

    /**
     * Yields an empty string until first set, so isEmpty marks a day never recorded.
     */
    var today: String
        get() = pref.getString("today", "")!!
        set(value) = pref.edit {
            it.putString("today", value)
        }

    var todayDone: Int
        get() = pref.getInt("todayDone", 0)
        set(value) = pref.edit {
            it.putInt("todayDone", value)
        }

    var devilPushupsTodayLeft: Int
        get() = pref.getInt("devilPushupsTodayLeft", 0)
        set(value) = pref.edit {
            it.putInt("devilPushupsTodayLeft", value)
        }

    /**
     * Unlike the other counters, defaults to 300 instead of 0 when never written.
     */
    var trainPushupsTodayLeft: Int
        get() = pref.getInt("trainPushupsTodayLeft", 300)
        set(value) = pref.edit {
            it.putInt("trainPushupsTodayLeft", value)
        }

    var lastDayTrainning: Long
        get() = pref.getLong("lastDayTrainning", 0)
        set(value) = pref.edit {
            it.putLong("lastDayTrainning", value)
        }

    var pushupsDone: Int
        get() = pref.getInt("pushupsDone", 0)
        set(value) = pref.edit {
            it.putInt("pushupsDone", value)
        }

    var personalRecord: Int
        get() = pref.getInt("personalRecord", 0)
        set(value) = pref.edit {
            it.putInt("personalRecord", value)
        }

    var isDevil: Boolean
        get() = pref.getBoolean("isDevil", false)
        set(value) = pref.edit {
            it.putBoolean("isDevil", value)
        }

    var firstTime: Int
        get() = pref.getInt("firstTime", 0)
        set(value) = pref.edit {
            it.putInt("firstTime", value)
        }

    var progressTrainDay: Int
        get() = pref.getInt("progressTrainDay", 0)
        set(value) = pref.edit {
            it.putInt("progressTrainDay", value)
        }

    /**
     * The key differs from the property name, so changing only the key string resets stored
     * progress to 0.
     */
    var progressDevil: Int
        get() = pref.getInt("progressTrainDayDevil", 0)
        set(value) = pref.edit {
            it.putInt("progressTrainDayDevil", value)
        }

    var pushupsTrainTogo: Int
        get() = pref.getInt("pushupsTrainTogo", 0)
        set(value) = pref.edit {
            it.putInt("pushupsTrainTogo", value)
        }

    /**
     * Kept as one dash-separated string; the default lists five set sizes.
     */
    var setsTrain : String
        get() = pref.getString("setsTrain", "2 - 3 - 4 - 3 - 2")!!
        set(value) = pref.edit {
            it.putString("setsTrain", value)
        }

    var totalTrainOneSets: Int
        get() = pref.getInt("totalTrainOneSets", 0)
        set(value) = pref.edit {
            it.putInt("totalTrainOneSets", value)
        }
}
