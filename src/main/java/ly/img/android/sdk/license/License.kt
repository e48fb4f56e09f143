/*
 * Reads which features a licence file grants and answers feature queries against that fixed set.
 */
package ly.img.android.sdk.license

import groovy.json.JsonSlurper

/**
 * A product licence. Its file is JSON text whose "features" array names the licensed features.
 */
class License private constructor(private val features: Set<String>) {

    /** The licence of [product] when no licence file is found: no features. */
    constructor(@Suppress("UNUSED_PARAMETER") product: Product) : this(emptySet())

    /**
     * Reads a licence file's [text]. Unreadable text throws when [strict] is set, and otherwise
     * gives a licence with no features.
     */
    constructor(text: String, strict: Boolean) : this(readFeatures(text, strict))

    /**
     * A null feature is never in the set, so it always gives false.
     */
    fun hasFeature(feature: String?): Boolean = feature in features

    private companion object {
        fun readFeatures(text: String, strict: Boolean): Set<String> = try {
            // A missing features key gives no features, and a root that is not an object throws
            // and is handled below. Each element is kept as its toString, so 1 becomes "1".
            val features = ((JsonSlurper().parseText(text) as Map<*, *>)["features"] as List<*>?).orEmpty()
            features.map { it.toString() }.toSet()
        } catch (e: Exception) {
            if (strict) throw IllegalArgumentException("Unreadable license", e)
            emptySet()
        }
    }
}
