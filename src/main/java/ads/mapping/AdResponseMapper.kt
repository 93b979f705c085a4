/*
 * Converts a GetAdsResponse into an InterstitialAdList with one BazaarInterstitialAd per entry
 * that carries an interstitial payload. Each ad gets a fresh random UUID and a creation time taken
 * at mapping, so its TTL runs from this call. Building each ad also starts its image prefetch.
 */
package ads.mapping

import android.content.Context
import ads.interstitial.BazaarInterstitialAd
import com.ad.adbaz.v1.GetAdsResponse
import java.util.UUID

fun GetAdsResponse.mapToInterstitialAds(
    context: Context,
    sessionId: String,
    placementId: String
) = InterstitialAdList(
    adsList = adsList.mapNotNull { adDto ->
        // Only interstitial ads are mapped; other ad types are skipped
        if (adDto.hasInterstitial()) {
            // The TTL and request id come from the response and are shared by every ad in it. The
            // session and placement ids come from the caller.
            BazaarInterstitialAd(
                context = context,
                uuid = UUID.randomUUID(),
                ttlMs = ttlMs,
                initialTimeMs = System.currentTimeMillis(),
                verticalImageUrl = adDto.interstitial.portraitImageUrl,
                horizontalImageUrl = adDto.interstitial.landscapeImageUrl,
                actionUrl = adDto.interstitial.actionUrl.url,
                actionDeeplink = adDto.interstitial.actionUrl.deepLink,
                requestId = reqeustId,
                actionTrackerUrl = adDto.interstitial.clickTrackerUrl,
                adInfo = adDto.adInfo,
                sessionId = sessionId,
                impressionTrackerUrl = adDto.interstitial.impressionTrackerUrl,
                adPlacementId = placementId,
                packageName = adDto.packageName
            )
        } else {
            null
        }
    }
)
