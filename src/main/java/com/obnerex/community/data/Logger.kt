package com.obnerex.community.data

import android.util.Log

/**
 * The app's log, written to android.util.Log under [tag].
 */
class Logger(private val tag: String) {
    fun i(message: String) {
        Log.i(tag, message)
    }
}
