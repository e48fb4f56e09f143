/*
 * Product names as plain strings, stored in the String? product column of the extra table.
 */
package ly.img.android.sdk

/**
 * Product names, compared with the product column of [IMGLYConst.EXTRA_DEPENDENCY].
 */
object IMGLYProduct {
    const val PESDK = "PESDK"
    const val VESDK = "VESDK"

    /** Needs both PESDK and VESDK. */
    const val MEDIA_SDK = "MEDIA_SDK"
    const val ANY = "ANY"
}
