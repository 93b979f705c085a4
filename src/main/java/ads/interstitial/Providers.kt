/*
 * Process-wide singletons exposed as zero-argument functions: one shared Logger, a concurrent map
 * of ads awaiting InterstitialActivity, and Picasso's global instance.
 */
package ads.interstitial

import ads.logging.Logger
import com.squareup.picasso.Picasso
import java.util.concurrent.ConcurrentHashMap

object LoggerProvider : () -> Logger {
    private val logger = Logger()

    override fun invoke() = logger
}

object EventLoggerProvider : () -> Logger {
    /**
     * Delegates, so both providers return the same Logger instance.
     */
    override fun invoke() = LoggerProvider()
}

/**
 * The ads that show() has handed to InterstitialActivity, by UUID string.
 */
object CacheProvider : () -> MutableMap<String, BazaarInterstitialAd> {
    private val cache = ConcurrentHashMap<String, BazaarInterstitialAd>()

    override fun invoke() = cache
}

object PicassoProvider : () -> Picasso {
    override fun invoke(): Picasso = Picasso.get()
}
