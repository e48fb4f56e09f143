/*
 * Turns each flavour's modules block in the older vesdkConfig extension into one that also enables
 * VESDK for that flavour, after the parent has recorded the included modules.
 */
package ly.img.android.vesdk

import ly.img.android.sdk.IMGLYConfig
import ly.img.android.sdk.IMGLYModules

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

/**
 * The older `vesdkConfig` block: its modules enable VESDK.
 */
abstract class VESDKConfig(projectRef: Project, instantiator: Instantiator) : IMGLYConfig(projectRef, instantiator) {
    override fun modules(flavour: String, action: Action<IMGLYModules>) {
        super.modules(flavour, action)
        vesdk(flavour) { it.enabled = true }
    }
}
