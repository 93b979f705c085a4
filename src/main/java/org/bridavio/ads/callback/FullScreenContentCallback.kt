/*
 * Both methods default to no-ops, so apps override only the events they need.
 */
package org.bridavio.ads.callback

import org.bridavio.ads.model.AdError

/**
 * Implemented by the app to hear what happens to a shown ad.
 */
interface FullScreenContentCallback {

    fun onAdClicked() {}

    fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
