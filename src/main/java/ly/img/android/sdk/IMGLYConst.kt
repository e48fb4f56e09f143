/*
 * Holds the lookup tables that turn module names from the build script into dependencies. A name
 * is first rewritten by the legacy prefixes, and then its prefix picks a Maven artifact or, for
 * version "source", a project path. For example, mobile_ui:filter becomes ui:filter, then
 * ly.img.android.sdk:ui-filter with the version appended, or :pesdk-ui-filter in source mode. The
 * auto tables expand auto:ui and auto:backend by licence feature. The extra table adds modules by
 * source module, product and inclusive version range, and a row's extra module can itself be
 * another row's source, as ui:audio-composition is.
 */
package ly.img.android.sdk

/**
 * The module tables. Module names are `ui:<name>` or `backend:<name>`.
 */
object IMGLYConst {
    /** Old module name prefixes, replaced before anything else is looked up. */
    val LEGACY_MAP_LIST: Array<Array<String>> = arrayOf(
        arrayOf("mobile_ui:", "ui:"),
        arrayOf("backend:video_decoder", "backend:video-decoder"),
    )

    /** Module name prefix to Maven artifact prefix; the version is appended. */
    val MODULE_TO_DEPENDENCY_MAP_LIST: Array<Array<String>> = arrayOf(
        arrayOf("ui:", "ly.img.android.sdk:ui-"),
        arrayOf("backend:", "ly.img.android.sdk:backend-"),
    )

    /** Module name prefix to source project path prefix, for version "source". */
    val MODULE_TO_SOURCE_MAP_LIST: Array<Array<String>> = arrayOf(
        arrayOf("ui:", ":pesdk-ui-"),
        arrayOf("backend:", ":pesdk-backend-"),
    )

    /** Licence feature to the modules that `auto:ui` adds for it; the null key needs no feature. */
    val AUTO_UI_DEPENDENCY: Map<String?, List<String>> = mapOf(
        null to listOf("ui:core", "ui:transform"),
        "filter" to listOf("ui:filter"),
        "text" to listOf("ui:text"),
    )

    /** Licence feature to the modules that `auto:backend` adds for it; the null key needs no feature. */
    val AUTO_BACKEND_DEPENDENCY: Map<String?, List<String>> = mapOf(
        null to listOf("backend:transform"),
        "filter" to listOf("backend:filter"),
        "text" to listOf("backend:text"),
    )

    /**
     * An empty feature table: any lookup in it, the null key included, yields no modules.
     */
    val NO_AUTO_DEPENDENCY: Map<String?, List<String>> = emptyMap()

    /**
     * Rows of: source module (null: any module), extra module, lowest version, highest version,
     * the [IMGLYProduct] that must be enabled.
     */
    val EXTRA_DEPENDENCY: Array<Array<String?>> = arrayOf(
        arrayOf("ui:text", "backend:text", "10.2.0", "10.8.1", IMGLYProduct.ANY),
        arrayOf("ui:filter", "backend:filter", "10.2.0", "10.8.1", IMGLYProduct.ANY),
        arrayOf(null, "backend:serializer", "10.2.0", "10.8.1", IMGLYProduct.PESDK),
        arrayOf(null, "backend:video-decoder", "10.2.0", "10.8.1", IMGLYProduct.VESDK),
        arrayOf(null, "ui:audio-composition", "10.5.0", "10.8.1", IMGLYProduct.MEDIA_SDK),
        arrayOf("ui:audio-composition", "backend:audio", "10.5.0", "10.8.1", IMGLYProduct.ANY),
    )
}
