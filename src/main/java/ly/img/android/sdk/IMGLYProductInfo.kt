/*
 * Holds one product block's settings; enabled starts false and licensePath starts null until they
 * are set.
 */
package ly.img.android.sdk

/**
 * One product block (`pesdk { }` or `vesdk { }`) of a config.
 */
open class IMGLYProductInfo {
    /** One of the [IMGLYProduct] names. */
    var product: String? = null
    var enabled = false
    var licensePath: String? = null
}
