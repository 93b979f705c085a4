/*
 * AdError kinds reported to onAdFailedToShowFullScreenContent when an ad cannot be shown.
 */
package ads.mapping

import org.bridavio.ads.model.AdError

class AlreadyShownError : AdError("The ad has already been shown.", null)

class ExpiredAdError : AdError("The ad has expired.", null)
