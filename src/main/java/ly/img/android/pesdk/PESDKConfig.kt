/*
 * Turns each flavour's modules block in the older pesdkConfig extension into one that also enables
 * PESDK for that flavour, after the parent has recorded the included modules.
 */
package ly.img.android.pesdk

import ly.img.android.sdk.IMGLYConfig
import ly.img.android.sdk.IMGLYModules

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

/**
 * The older `pesdkConfig` block: its modules enable PESDK.
 */
abstract class PESDKConfig(projectRef: Project, instantiator: Instantiator) : IMGLYConfig(projectRef, instantiator) {
    override fun modules(flavour: String, action: Action<IMGLYModules>) {
        super.modules(flavour, action)
        pesdk(flavour) { it.enabled = true }
    }
}
