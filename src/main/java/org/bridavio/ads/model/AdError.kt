/*
 * Abstract Throwable whose message and cause are supplied by subclasses.
 */
package org.bridavio.ads.model

/**
 * Base class for ad errors.
 */
abstract class AdError(
    override val message: String?,
    override val cause: Throwable?
) : Throwable() {

    override fun toString(): String {
        // Joins both messages with no separator; a null cause adds nothing, a null message prints
        // "null".
        return "${message}${cause?.message ?: ""}"
    }
}
