/*
 * Keeps a technician's session on the device in one private SharedPreferences file: the login
 * mobile number, a duty flag, the billing mode and attendance check-in and check-out times. Each
 * setter writes with apply, which saves in the background without blocking the caller. Each getter
 * returns its default when its key is unset. Logout clears every key, including attendance times.
 */
package com.zensano.app.util

import android.content.Context

object Prefs {
    /**
     * All methods open the file by this name, so renaming it would leave earlier saved values
     * unread.
     */
    private const val PREF = "tech_prefs"

    fun saveLogin(context: Context, mobile: String) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString("mobile", mobile).apply()
    }

    fun getMobile(context: Context): String? {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("mobile", null)
    }

    fun setDuty(context: Context, on: Boolean) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putBoolean("duty", on).apply()
    }

    fun isDutyOn(context: Context): Boolean {
        // Gives false when duty was never set or after logout.
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("duty", false)
    }

    fun setBillingMode(context: Context, mode: String) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString("billing_mode", mode).apply()
    }

    fun getBillingMode(context: Context): String? {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("billing_mode", null)
    }

    fun logout(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // Attendance marking
    fun saveAttendanceIn(context: Context) {
        // Stores the current epoch milliseconds; a second call overwrites the earlier check-in.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putLong("today_in", System.currentTimeMillis()).apply()
    }
    fun getAttendanceIn(context: Context): Long {
        // A result of 0 means no check-in is stored.
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getLong("today_in", 0L)
    }
    fun saveAttendanceOut(context: Context, time: Long) {
        // Unlike check-in, the caller supplies this timestamp.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putLong("today_out", time).apply()
    }
    fun getAttendanceOut(context: Context): Long {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getLong("today_out", 0L)
    }
}
