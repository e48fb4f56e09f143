/*
 * Names the two products that a featureless License can be built for.
 */
package ly.img.android.sdk.license

enum class Product {
    PESDK,
    VESDK,
}
