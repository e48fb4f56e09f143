/*
 * Logs a warning for each enabled product whose licence path is null, empty or not found by the
 * config's findAsset. It never throws, so the build goes on.
 */
package ly.img.android.sdk

import org.gradle.api.Project

/**
 * The licence hint: warns for each enabled product whose licence file is not in the main assets.
 * It only warns, and grants nothing.
 */
class IMGLYLicenseCheck {
    fun checkLicense(project: Project, config: IMGLYConfig) {
        if (config.hasPESDK()) warnIfMissing(project, config, IMGLYProduct.PESDK, config.getPesdkLicensePath())
        if (config.hasVESDK()) warnIfMissing(project, config, IMGLYProduct.VESDK, config.getVesdkLicensePath())
    }

    private fun warnIfMissing(project: Project, config: IMGLYConfig, product: String, path: String?) {
        // isNullOrEmpty short-circuits, so findAsset only ever gets a non-empty path.
        if (path.isNullOrEmpty() || config.findAsset(path) == null) {
            project.logger.warn("$product is enabled, but its license file '${path ?: ""}' is not in the main assets of ${project.path}.")
        }
    }
}
