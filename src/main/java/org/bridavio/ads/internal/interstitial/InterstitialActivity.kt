/*
 * Looks the ad up in CacheProvider's shared map by the intent's UUID extra, loads its
 * orientation-matched image through Picasso into a full-screen ImageView, and forwards taps to the
 * ad.
 */
package org.bridavio.ads.internal.interstitial

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.widget.ImageView
import ads.interstitial.CacheProvider
import ads.interstitial.PicassoProvider

/**
 * Shows the ad whose UUID string is under "bazaar_ads_uuid_key" full screen; a tap opens its
 * action.
 */
class InterstitialActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or an unknown UUID closes the screen immediately instead of showing an
        // empty view.
        val ad = intent.getStringExtra("bazaar_ads_uuid_key")?.let { CacheProvider()[it] } ?: return finish()
        val imageView = ImageView(this).apply {
            setOnClickListener { ad.openActionDeeplink() }
        }
        setContentView(imageView)
        // Landscape uses horizontalImageUrl; any other orientation, including undefined, uses
        // verticalImageUrl.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        PicassoProvider().load(if (landscape) ad.horizontalImageUrl else ad.verticalImageUrl).into(imageView)
    }
}
