/*
 * Robolectric tests drive the interstitial flow end to end. GetAdsResponse protos are mapped to
 * BazaarInterstitialAd objects, and each ad gets a callback that records events into a shared
 * list. The tests check mapping, one-shot show() with expiry, the tap path into
 * InterstitialActivity and the browser fallback. Started intents are read from shadows, so
 * assertions follow launch order.
 */
package ads.interstitial

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import ads.mapping.mapToInterstitialAds
import com.ad.adbaz.v1.ActionUrl
import com.ad.adbaz.v1.Ad
import com.ad.adbaz.v1.GetAdsResponse
import com.ad.adbaz.v1.Interstitial
import org.bridavio.ads.callback.FullScreenContentCallback
import org.bridavio.ads.internal.interstitial.InterstitialActivity
import org.bridavio.ads.model.AdError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InterstitialAdsTest {

    /**
     * Application context; the ad's tap path launches through it, so its shadow records those
     * starts.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Names of callback events in arrival order: "clicked" or the AdError's simple class name.
     */
    private val events = mutableListOf<String>()
    private val callback = object : FullScreenContentCallback {
        override fun onAdClicked() {
            events += "clicked"
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            events += adError::class.java.simpleName
        }
    }

    @Before
    fun setUp() {
        // Registers Picasso's content provider so Picasso.get() can find a Context under
        // Robolectric.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
    }

    /**
     * One ad with an interstitial; deepLink can be overridden so a test can pass an empty one.
     */
    private fun interstitialAd(deepLink: String = "bazaar://details?id=app") = Ad.newBuilder()
        .setAdInfo("info")
        .setPackageName("app")
        .setInterstitial(
            Interstitial.newBuilder()
                .setPortraitImageUrl("http://localhost/portrait.png")
                .setLandscapeImageUrl("http://localhost/landscape.png")
                .setActionUrl(ActionUrl.newBuilder().setUrl("https://example.com/app").setDeepLink(deepLink))
        )
        .build()

    /**
     * Builds a response with a fixed request id and ttl, maps it for a fixed session and
     * placement, and attaches the recording callback to every result.
     */
    private fun map(vararg ads: Ad, ttlMs: Long = 60_000) = GetAdsResponse.newBuilder()
        .addAllAds(ads.toList())
        .setTtlMs(ttlMs)
        .setReqeustId("request-1")
        .build()
        .mapToInterstitialAds(app, "session-1", "placement-1")
        .adsList
        .onEach { it.setFullScreenContentCallback(callback) }

    @Test
    fun mapsOnlyAdsWithAnInterstitial() {
        // An Ad with no interstitial is dropped, so three inputs yield two ads and this one alone
        // yields an empty list.
        val withoutInterstitial = Ad.newBuilder().setPackageName("other").build()
        val ads = map(interstitialAd(), withoutInterstitial, interstitialAd())

        assertEquals(2, ads.size)
        ads.forEach {
            // Each mapped ad's toString() carries the response's ttl and request id.
            assertTrue(it.toString(), "ttlMs=60000, " in it.toString() && "requestId=request-1," in it.toString())
        }
        assertNotEquals("each ad gets its own UUID", ads[0], ads[1])
        assertEquals(emptyList<Any>(), map(withoutInterstitial))
    }

    @Test
    fun showStartsTheScreenOnceAndRejectsExpiredAds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = map(interstitialAd()).single()

        // The first show() caches the ad and starts InterstitialActivity with the ad's UUID string
        // as the extra.
        ad.show(activity)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(InterstitialActivity::class.java.name, started.component?.className)
        // assertSame proves the cache holds this very instance under the extra's key.
        assertSame(ad, CacheProvider()[started.getStringExtra("bazaar_ads_uuid_key")])

        // A second show() and an ad with ttlMs = 0 start nothing; each reports its error through
        // the callback instead.
        ad.show(activity)
        map(interstitialAd(), ttlMs = 0).single().show(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("AlreadyShownError", "ExpiredAdError"), events)

        // A finishing activity hands the launch to the application context, which needs a new task.
        activity.finish()
        map(interstitialAd()).single().show(activity)
        // Masks out other flags so only NEW_TASK is checked.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun tapOnTheScreenOpensTheDeepLinkInBazaar() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        map(interstitialAd()).single().show(activity)
        // Feeds the intent show() produced into a real InterstitialActivity, so the cache lookup
        // by UUID succeeds.
        val screen = Robolectric.buildActivity(InterstitialActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get()

        (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ImageView).performClick()

        // The deep-link launch goes through the application context, not the host activity.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("com.farsitel.bazaar", opened.`package`)
        assertEquals("bazaar://details?id=app", opened.dataString)
        assertEquals(listOf("clicked"), events)
    }

    @Test
    fun clickFallsBackToTheBrowserWithoutBazaarOrDeepLink() {
        // With checkActivities on, starting an intent that nothing resolves throws, so this
        // simulates a device with neither handler.
        shadowOf(app).checkActivities(true)
        // Neither Bazaar nor a browser: the click is not reported and nothing is thrown.
        map(interstitialAd()).single().openActionDeeplink()
        // The failure is swallowed and not reported as a click.
        assertEquals(emptyList<String>(), events)

        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Registers a browser only for the https action URL, so the deep link still fails to
        // resolve.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/app")), browser)

        // Both an unresolvable deep link and an empty one end at the browser with the https URL.
        for (deepLink in listOf("bazaar://details?id=app", "")) {
            map(interstitialAd(deepLink)).single().openActionDeeplink()
            assertEquals("https://example.com/app", shadowOf(app).nextStartedActivity.dataString)
        }
        assertEquals(listOf("clicked", "clicked"), events)
        // Failed launch attempts are logged under BazaarAds; the count of three fixes how many
        // attempts failed across the three clicks.
        assertEquals(3, ShadowLog.getLogsForTag("BazaarAds").size)
    }
}
