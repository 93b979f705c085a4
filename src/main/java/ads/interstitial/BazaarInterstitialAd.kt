/*
 * Represents one loaded interstitial ad that can be launched once within its time-to-live and can
 * open its click action. Construction starts prefetching both orientation images. show() rejects
 * reuse and expiry through the callback set by setFullScreenContentCallback, so a callback set
 * after show() misses those failures. On success, show() stores the ad in a shared cache under its
 * UUID string and starts InterstitialActivity with that same string as an extra.
 * openActionDeeplink tries the deeplink in one fixed app package, falls back to the plain URL in
 * any handler, and reports a click only when an activity actually starts.
 */
package ads.interstitial

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import ads.logging.Logger
import ads.mapping.AlreadyShownError
import ads.mapping.ExpiredAdError
import com.squareup.picasso.Picasso
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.bridavio.ads.InterstitialAd
import org.bridavio.ads.callback.FullScreenContentCallback
import org.bridavio.ads.internal.interstitial.InterstitialActivity

class BazaarInterstitialAd(
    private val context: Context,
    private val uuid: UUID,
    private val ttlMs: Long,
    private val initialTimeMs: Long,
    internal val verticalImageUrl: String,
    internal val horizontalImageUrl: String,
    private val actionDeeplink: String?,
    private val actionUrl: String?,
    private val requestId: String,
    private val actionTrackerUrl: String,
    private val adInfo: String,
    private val sessionId: String,
    private val impressionTrackerUrl: String,
    private val adPlacementId: String,
    private val packageName: String
) : InterstitialAd() {

    private val logger: Logger by lazy(LoggerProvider)
    private val eventLogger by lazy(EventLoggerProvider)

    private val cache by lazy(CacheProvider)
    /**
     * Resolved during construction, because the init block below uses it.
     */
    private val picasso: Picasso by lazy(PicassoProvider)

    /**
     * Volatile so a write on one thread is seen by reads on others. It is set only when the ad is
     * launched and is never reset, so an instance launches at most once.
     */
    @Volatile
    private var isShowed: Boolean = false
    /**
     * While null, show failures and clicks are dropped without any report.
     */
    private var fullScreenCallback: FullScreenContentCallback? = null

    init {
        // Prefetch both orientations so the ad can be shown without waiting for the images
        picasso.load(verticalImageUrl).fetch()
        picasso.load(horizontalImageUrl).fetch()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun show(activity: Activity) {
        // A destroyed or finishing activity is replaced by the context given at load time. That
        // context may not be an activity, which is why the new-task flag is added below.
        val replacedContext: Context = if (activity.isDestroyed || activity.isFinishing) {
            Log.w("BazaarAds", "The activity for show() is null, will proceed with show() using the context provided when loading the ad.")
            context
        } else {
            activity
        }

        // Checked before expiry, so a reused ad reports AlreadyShownError even after its TTL has
        // passed.
        if (isShowed) {
            fullScreenCallback?.onAdFailedToShowFullScreenContent(AlreadyShownError())
            return
        }

        // Expiry is inclusive. With initialTimeMs=1000 and ttlMs=60000, a call at 61000 gives
        // 60000 >= 60000 and fails. A call at 60999 still shows. An expired ad is not marked as
        // shown.
        if (System.currentTimeMillis() - initialTimeMs >= ttlMs)
            fullScreenCallback?.onAdFailedToShowFullScreenContent(ExpiredAdError())

        else {
            // Marked as shown and cached before the activity starts, so the cache entry exists
            // when the launched screen reads the UUID extra.
            isShowed = true
            cache[uuid.toString()] = this
            Intent(replacedContext, InterstitialActivity::class.java).apply {
                putExtra("bazaar_ads_uuid_key", uuid.toString())
                // A context that is not an activity can only start an activity in a new task.
                if (replacedContext !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                replacedContext.startActivity(this)
            }
        }
    }

    override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        fullScreenCallback = callback
    }

    fun openActionDeeplink() {
        fun logClickEvent() {
            fullScreenCallback?.onAdClicked()
        }

        // Fallback when the ad cannot be opened inside the Bazaar app
        fun openInBrowser() {
            // Without a URL nothing opens and no click is reported.
            val url = actionUrl ?: return
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            try {
                context.startActivity(browserIntent)
                // The click is reported only after startActivity returns without throwing.
                logClickEvent()
            } catch (e: ActivityNotFoundException) {
                logger.logError(e)
            }
        }

        // A null or empty deeplink skips the package-restricted attempt entirely.
        if (actionDeeplink.isNullOrEmpty())
            openInBrowser()
        else
            try {
                val storeIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(actionDeeplink)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    // Restricted to one package, so if that app is missing the start throws
                    // ActivityNotFoundException and the browser fallback runs.
                    setPackage("com.farsitel.bazaar")
                }
                context.startActivity(storeIntent)
                logClickEvent()
            } catch (e: ActivityNotFoundException) {
                logger.logError(e)
                openInBrowser()
            } catch (e: NullPointerException) {
                logger.logError(e)
                openInBrowser()
            }
    }

    override fun getAdPlacementId(): String = adPlacementId

    /**
     * isExpired uses the same formula as show(), so it reflects the moment toString is called.
     */
    override fun toString(): String {
        return "InterstitialAd -> " +
                "adPlacementId=$adPlacementId, " +
                "verticalImageUrl=$verticalImageUrl, " +
                "horizontalImageUrl=$horizontalImageUrl, " +
                "actionDeeplink=$actionDeeplink, " +
                "actionUrl=$actionUrl, " +
                "actionTrackerUrl=$actionTrackerUrl, " +
                "impressionTrackerUrl=$impressionTrackerUrl, " +
                "context=$context, " +
                "ttlMs=$ttlMs, " +
                "initialTimeMs=$initialTimeMs, " +
                "requestId=$requestId, " +
                "adInfo=$adInfo, " +
                "isShowed=$isShowed, " +
                "isExpired=${System.currentTimeMillis() - initialTimeMs >= ttlMs}"
    }

    /**
     * Built from the same fields that equals compares, each folded in with the usual
     * multiply-by-31 step. A null deeplink or URL contributes 0. isShowed is excluded, so showing
     * the ad does not change its hash or equality.
     */
    override fun hashCode(): Int {
        var result = context.hashCode()
        result = 31 * result + uuid.hashCode()
        result = 31 * result + ttlMs.hashCode()
        result = 31 * result + initialTimeMs.hashCode()
        result = 31 * result + verticalImageUrl.hashCode()
        result = 31 * result + horizontalImageUrl.hashCode()
        result = 31 * result + (actionDeeplink?.hashCode() ?: 0)
        result = 31 * result + (actionUrl?.hashCode() ?: 0)
        result = 31 * result + requestId.hashCode()
        result = 31 * result + actionTrackerUrl.hashCode()
        result = 31 * result + adInfo.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + impressionTrackerUrl.hashCode()
        result = 31 * result + adPlacementId.hashCode()
        result = 31 * result + packageName.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BazaarInterstitialAd) return false

        if (context != other.context) return false
        if (uuid != other.uuid) return false
        if (ttlMs != other.ttlMs) return false
        if (initialTimeMs != other.initialTimeMs) return false
        if (verticalImageUrl != other.verticalImageUrl) return false
        if (horizontalImageUrl != other.horizontalImageUrl) return false
        if (actionDeeplink != other.actionDeeplink) return false
        if (actionUrl != other.actionUrl) return false
        if (requestId != other.requestId) return false
        if (actionTrackerUrl != other.actionTrackerUrl) return false
        if (adInfo != other.adInfo) return false
        if (sessionId != other.sessionId) return false
        if (impressionTrackerUrl != other.impressionTrackerUrl) return false
        if (adPlacementId != other.adPlacementId) return false
        if (packageName != other.packageName) return false

        return true
    }
}
