/*
 * Writes debug and error messages to Android's log under one fixed tag; log and debug behave
 * identically.
 */
package logging

import android.util.Log

object Logger {
    private const val TAG = "AlmasVPN"

    fun log(msg: String) {
        Log.d(TAG, msg)
    }

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    fun error(msg: String) {
        Log.e(TAG, msg)
    }

    fun exception(e: Throwable) {
        Log.e(TAG, e.message, e)
    }
}
