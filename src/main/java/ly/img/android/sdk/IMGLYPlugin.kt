/*
 * Gradle plugin that registers three configuration extensions (imglyConfig, pesdkConfig and
 * vesdkConfig), picks the one in use once the build script is evaluated, and fails the build when
 * they are mixed. After that choice it runs a one-time preconfiguration and checks whether a
 * Kotlin stdlib at 1.9.0 or above is declared without the KSP plugin. A full configure() then runs
 * once, when the first task is configured while the chosen config is ready. The `config` field and
 * the two done flags are shared between the afterEvaluate callback and the task callback.
 */
package ly.img.android.sdk

import javax.inject.Inject

import ly.img.android.pesdk.PESDKConfig
import ly.img.android.vesdk.VESDKConfig

import org.gradle.api.GradleScriptException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

/**
 * @see IMGLYConfig
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
open class IMGLYPlugin @Inject constructor(
    protected var instantiator: Instantiator,
) : Plugin<Project> {

    /**
     * Starts as the imglyConfig extension and may be replaced in afterEvaluate by a ready
     * pesdkConfig or vesdkConfig, so both configuration steps read whichever one was chosen.
     */
    protected lateinit var config: IMGLYConfig

    /**
     * These flags limit configure(true) and configure() to one run each per plugin instance, even
     * though the task callback fires once for every task.
     */
    protected var preConfigureDone = false
    protected var configureDone = false

    override fun apply(target: Project) {
        config = target.extensions.create(
            "imglyConfig",
            IMGLYConfig::class.java,
            target,
            instantiator
        )

        // A ready pesdkConfig or vesdkConfig is used in place of imglyConfig, mixing them is an error
        val pesdkConfig = target.extensions.create(
            "pesdkConfig",
            PESDKConfig::class.java,
            target,
            instantiator
        )

        val vesdkConfig = target.extensions.create(
            "vesdkConfig",
            VESDKConfig::class.java,
            target,
            instantiator
        )

        target.afterEvaluate { project ->
            // These checks run once the build script is evaluated, before preconfiguration and
            // task configuration read config.
            if (pesdkConfig.isReady && vesdkConfig.isReady) {
                throw GradleScriptException(
                    "Please use imglyConfig, instead of using pesdkConfig and vesdkConfig together. \$pesdkConfig, \$vesdkConfig",
                    IllegalArgumentException()
                )
            }
            if (pesdkConfig.isReady && config.isReady) {
                throw GradleScriptException(
                    "Please don't use imglyConfig together with pesdkConfig",
                    IllegalArgumentException()
                )
            }
            if (vesdkConfig.isReady && config.isReady) {
                throw GradleScriptException(
                    "Please don't use imglyConfig together with vesdkConfig",
                    IllegalArgumentException()
                )
            }

            // The checks above leave at most one of the three configs ready, so this choice cannot
            // be ambiguous, e.g. when only vesdkConfig is ready, config becomes vesdkConfig.
            if (!config.isReady) {
                if (pesdkConfig.isReady) {
                    config = pesdkConfig
                } else if (vesdkConfig.isReady) {
                    config = vesdkConfig
                }
            }

            // Does nothing if none of the three configs is ready.
            preConfigureIfNeeded()
            var errorString: String? = null
            try {
                // Every configuration's dependencies are scanned for kotlin-stdlib, and its
                // version is compared against 1.9.0 through convertToVersionNumber; any match sets
                // the same message.
                if (config.missingPlugin(IMGLYConfig.KSP_PLUGIN)) {
                    project.configurations.forEach { configuration ->
                        configuration.dependencies.forEach { dependency ->
                            if (dependency.group == "org.jetbrains.kotlin" && dependency.name == "kotlin-stdlib") {
                                if (
                                    IMGLYConfig.convertToVersionNumber(dependency.version.toString())
                                    >= IMGLYConfig.convertToVersionNumber("1.9.0")
                                ) {
                                    errorString = """
                                        ${project.name} is using PE.SDK and VE.SDK with Kotlin version equal 
                                        or above 1.9.0 and should use the KSP plugin.
                                     
                                        Please add the 'com.google.devtools.ksp' plugin to your project:
                                        https://developer.android.com/build/migrate-to-ksp#add-ksp
                                        
                                        And make a clean build.
                                        
                                        Have a look at our guides for more information:
                                        PE.SDK: https://docs.example/pesdk/android/getting-started/integration/
                                        VE.SDK: https://docs.example/vesdk/android/getting-started/integration/
                                        
                                        Alternative:
                                        Use `useKspProcessor = false` and fallback to the old kapt processor. 
                                        But you need to add the ${project.buildDir}/generated/source/imgly/**Variant** output folder to your source path.
                                        
                                        Otherwise, the SDK will crash at runtime.
                                    """.trimIndent()
                                }
                            }
                        }
                    }
                }

            } catch (ex: Exception) {
                // The KSP check is best effort, failures are ignored
            }

            // Copying the captured var into a local val lets the null check smart-cast it.
            val message = errorString
            if (message != null) {
                // When useKspProcessor was never set, the missing KSP plugin fails the build; any
                // explicit value turns the message into a warning only.
                if (config.useKspProcessor == null) throw GradleScriptException(
                    message,
                    IllegalArgumentException(message)
                )

                project.logger.warn(message)
            }
        }

        // configureEach runs for each task as it is configured, so if config is not ready for
        // early tasks, a later task can still trigger configure().
        target.tasks.configureEach {
            if (!configureDone && config.isReady) {
                configureDone = true
                config.configure()
            }
        }
    }

    /**
     * The license check, when showLicenseHint is set, runs before configure(true) and only on the
     * first call with a ready config.
     */
    private fun preConfigureIfNeeded() {
        if (!preConfigureDone && config.isReady) {
            preConfigureDone = true
            if (config.showLicenseHint) {
                IMGLYLicenseCheck().checkLicense(config.projectRef, config)
            }
            config.configure(true)
        }
    }
}
