/*
 * App-facing contract: register an optional FullScreenContentCallback, then show() the ad from a
 * host Activity.
 */
package org.bridavio.ads

import android.app.Activity
import org.bridavio.ads.callback.FullScreenContentCallback

/**
 * A full screen ad that can be shown once.
 */
abstract class InterstitialAd {

    abstract fun show(activity: Activity)

    abstract fun setFullScreenContentCallback(callback: FullScreenContentCallback?)

    abstract fun getAdPlacementId(): String
}
