/*
 * Writes one Java source file, IMGLYBuildConfig in ly.img.android.sdk.config under outputDir,
 * whose constants carry the variant's version and licence paths as read from imglyConfig when the
 * task runs. All three lateinit properties must be set before the action runs, or reading them
 * throws.
 */
package ly.img.android.sdk

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Writes the config class that, in kapt mode, holds what KSP mode passes to the processor as
 * arguments.
 */
abstract class IMGLYCreateConfigClassTask : DefaultTask() {
    @get:OutputDirectory
    lateinit var outputDir: File

    /**
     * Marked Internal, so its values are not part of the task's tracked inputs; only variantName
     * is.
     */
    @get:Internal
    lateinit var imglyConfig: IMGLYConfig

    @get:Input
    lateinit var variantName: String

    @TaskAction
    fun generate() {
        val file = File(outputDir, PACKAGE_NAME.replace('.', '/') + "/$CLASS_NAME.java")
        file.parentFile.mkdirs()
        file.writeText(
            """
            |package $PACKAGE_NAME;
            |
            |/** Generated for the $variantName variant. */
            |public final class $CLASS_NAME {
            |    public static final boolean IS_FINAL_EVENT_PROCESSING = true;
            |    public static final String VERSION_NAME = "${javaString(imglyConfig.getVersion())}";
            |    public static final String PESDK_LICENSE_PATH = "${javaString(imglyConfig.getPesdkLicensePath() ?: "")}";
            |    public static final String VESDK_LICENSE_PATH = "${javaString(imglyConfig.getVesdkLicensePath() ?: "")}";
            |}
            |""".trimMargin()
        )
    }

    /**
     * Escapes backslashes before quotes, since the reverse order would double the backslash just
     * added: a"b becomes a\"b.
     */
    private fun javaString(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")

    companion object {
        const val PACKAGE_NAME = "ly.img.android.sdk.config"
        const val CLASS_NAME = "IMGLYBuildConfig"
    }
}
