/*
 * Allows a game to start while the total play time kept in private preferences is under ten
 * minutes, or once the full version is recorded. EmulatorActivity adds each resumed span on pause;
 * the comparison is strict, so exactly ten minutes ends the trial.
 */
package com.example.dendysegaemu

import android.content.Context

object TrialManager {

    private const val TRIAL_MILLIS = 10 * 60 * 1000L
    private const val KEY_PLAYED = "played_millis"

    private fun prefs(context: Context) = context.getSharedPreferences("trial", Context.MODE_PRIVATE)

    /** Only the licence flow records the full version; nothing else lifts the 10-minute limit. */
    fun canStartGame(context: Context): Boolean =
        YooKassaLicenseFlow.isFullVersion(context) || prefs(context).getLong(KEY_PLAYED, 0) < TRIAL_MILLIS

    fun addPlayTime(context: Context, millis: Long) {
        val prefs = prefs(context)
        prefs.edit().putLong(KEY_PLAYED, prefs.getLong(KEY_PLAYED, 0) + millis).apply()
    }
}
