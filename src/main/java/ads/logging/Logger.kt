/*
 * Routes errors to Android's error log, passing the throwable for its stack trace.
 */
package ads.logging

import android.util.Log

/**
 * Writes the library's errors to Android's log under the tag "BazaarAds".
 */
class Logger {

    fun logError(throwable: Throwable) {
        Log.e("BazaarAds", throwable.message, throwable)
    }
}
