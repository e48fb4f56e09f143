/*
 * Checks the kapt-mode config class: one task per variant, ordered before the Kotlin compile and
 * kapt tasks, the file that task writes, when a library gets the tasks, and the licence hint
 * warnings.
 */
package ly.img.android.sdk

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigClassTest {
    @TempDir
    lateinit var dir: File

    private val kaptConfig = "imglyConfig { useKspProcessor false; pesdk { enabled true; licensePath 'pe' }; version '10.7.0'; modules { include 'ui:text' } }"

    @Test
    fun `kapt mode registers a config class task per variant that writes the config class`() {
        // Adds a kotlin-kapt apply line after kotlin-android, so the kapt tasks exist to be
        // checked.
        val project = TestBuild(dir).evaluate(KAPT_APP.replace("'kotlin-android'", "'kotlin-android'\napply plugin: 'kotlin-kapt'") + kaptConfig)
        // KAPT_APP has no flavours, so the only variants are debug and release, capitalised in the
        // task names.
        assertEquals(
            listOf("generateIMGLYConfigClassDebug", "generateIMGLYConfigClassRelease"),
            project.tasks.names.filter { it.startsWith("generateIMGLYConfigClass") }
        )
        assertTrue(GradleHost.dependsOn(project.tasks.getByName("compileDebugKotlin"), "generateIMGLYConfigClassDebug"))
        assertTrue(GradleHost.dependsOn(project.tasks.getByName("kaptDebugKotlin"), "generateIMGLYConfigClassDebug"))
        assertTrue(GradleHost.dependsOn(project.tasks.getByName("kaptGenerateStubsDebugKotlin"), "generateIMGLYConfigClassDebug"))

        // Runs the task's actions directly; the test expects outputDir to be
        // build/generated/source/imgly/debug.
        GradleHost.run(project.tasks.getByName("generateIMGLYConfigClassDebug"))
        val written = File(dir, "build/generated/source/imgly/debug/ly/img/android/sdk/config/IMGLYBuildConfig.java").readText()
        assertTrue(written.contains("VERSION_NAME = \"10.7.0\""))
        assertTrue(written.contains("PESDK_LICENSE_PATH = \"pe\""))
        // The unset VESDK licence path is written as an empty string.
        assertTrue(written.contains("VESDK_LICENSE_PATH = \"\""))
    }

    @Test
    fun `a library gets config class tasks only as the final module`() {
        val library = KAPT_APP.replace("com.android.application", "com.android.library")
        // isFinalModule is set in a second imglyConfig block, and the settings from the first
        // block are still expected to apply.
        val final = TestBuild(File(dir, "final")).evaluate(library + kaptConfig + "\nimglyConfig { isFinalModule true }")
        assertEquals(2, final.tasks.names.count { it.startsWith("generateIMGLYConfigClass") })
        val plain = TestBuild(File(dir, "plain")).evaluate(library + kaptConfig)
        assertEquals(0, plain.tasks.names.count { it.startsWith("generateIMGLYConfigClass") })
    }

    @Test
    fun `the licence hint warns for each enabled product whose licence file is missing`() {
        // Only pe exists in the assets, so exactly one warning is expected, and it must name VESDK
        // and 've'.
        val build = TestBuild(dir).file("src/main/assets/pe", "{}")
        build.evaluate(KSP_APP + "imglyConfig { pesdk { enabled true; licensePath 'pe' }; vesdk { enabled true; licensePath 've' } }")
        assertEquals(1, build.warnings.count { it.contains("license file") })
        assertTrue(build.warnings.any { it.contains("VESDK") && it.contains("'ve'") })

        val quiet = TestBuild(File(dir, "quiet"))
        // showLicenseHint false silences the hint, even for an enabled product with no path.
        quiet.evaluate(KSP_APP + "imglyConfig { showLicenseHint false; vesdk { enabled true } }")
        assertTrue(quiet.warnings.none { it.contains("license file") })
    }
}
