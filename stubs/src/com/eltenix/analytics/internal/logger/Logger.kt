// Stand-in for the analytics SDK's logger: writes to the Android log.
package com.eltenix.analytics.internal.logger

import android.util.Log

object Logger {
    fun error(message: String, throwable: Throwable? = null) {
        Log.e("DTDAnalytics", message, throwable)
    }
}
