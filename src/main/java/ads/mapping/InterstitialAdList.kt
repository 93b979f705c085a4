package ads.mapping

import ads.interstitial.BazaarInterstitialAd

/**
 * The interstitial ads mapped from one response, in the response's order.
 */
class InterstitialAdList(val adsList: List<BazaarInterstitialAd>)
