/*
 * Checks the three config blocks in the build script: an older block used alone, the errors for
 * mixing blocks, and the choice between the KSP and kapt processors, including the arguments KSP
 * receives.
 */
package ly.img.android.sdk

import java.io.File

import com.google.devtools.ksp.gradle.KspExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigBlocksTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `an older block alone is used, and its modules enable its product`() {
        // At the default 10.8.1, ui:text brings in backend:text through its ANY row, and the
        // enabled PESDK brings in backend:serializer.
        val pesdk = TestBuild(File(dir, "pesdk")).evaluate(KSP_APP + "pesdkConfig { modules { include 'ui:text' } }")
        assertEquals(
            sdk("ui-text", "backend-text", "backend-serializer", "build-annotations", "core").sorted(),
            pesdk.declared("implementation").sorted()
        )
        // The same include under vesdkConfig swaps the serializer for backend:video-decoder.
        val vesdk = TestBuild(File(dir, "vesdk")).evaluate(KSP_APP + "vesdkConfig { modules { include 'ui:text' } }")
        assertEquals(
            sdk("ui-text", "backend-text", "backend-video-decoder", "build-annotations", "core").sorted(),
            vesdk.declared("implementation").sorted()
        )
    }

    @Test
    fun `mixing the blocks fails`() {
        val pesdk = "pesdkConfig { modules { include 'ui:text' } }\n"
        val vesdk = "vesdkConfig { modules { include 'ui:text' } }\n"
        val imgly = "imglyConfig { modules { include 'ui:text' } }\n"
        // Each pair is built in its own folder with its own build.gradle.
        assertTrue(TestBuild(File(dir, "1")).failure(KSP_APP + pesdk + vesdk)
            .contains("Please use imglyConfig, instead of using pesdkConfig and vesdkConfig together."))
        assertTrue(TestBuild(File(dir, "2")).failure(KSP_APP + imgly + pesdk)
            .contains("Please don't use imglyConfig together with pesdkConfig"))
        assertTrue(TestBuild(File(dir, "3")).failure(KSP_APP + imgly + vesdk)
            .contains("Please don't use imglyConfig together with vesdkConfig"))
    }

    @Test
    fun `Kotlin 1_9 without KSP fails the build, or only warns with useKspProcessor set`() {
        val modules = "pesdk { enabled true }; modules { include 'ui:text' }"
        // KAPT_APP declares kotlin-stdlib 1.9.20 and applies no KSP plugin; without
        // useKspProcessor, that setup fails the build.
        assertTrue(TestBuild(File(dir, "fail")).failure(KAPT_APP + "imglyConfig { $modules }")
            .contains("should use the KSP plugin"))

        val build = TestBuild(File(dir, "warn"))
        // With useKspProcessor false, the same setup only warns and the processor goes to the kapt
        // configuration at the default version. The test also expects kotlin-kapt to be applied,
        // though the script never applies it.
        val project = build.evaluate(KAPT_APP + "imglyConfig { useKspProcessor false; $modules }")
        assertTrue(build.warnings.any { it.contains("should use the KSP plugin") })
        assertEquals(sdk("build-processor"), project.declared("kapt"))
        assertTrue(project.pluginManager.hasPlugin("kotlin-kapt"))
    }

    @Test
    fun `in KSP mode the KSP extension gets the processor arguments`() {
        // Here useKspProcessor true makes the test expect a KSP extension on a build that applies
        // no KSP plugin. Every argument is a string, and the unset VESDK path is an empty string.
        val project = TestBuild(dir).evaluate(
            KAPT_APP + "imglyConfig { useKspProcessor true; pesdk { enabled true; licensePath 'pe' }; version '10.7.0'; modules { include 'ui:text' } }"
        )
        assertEquals(
            mapOf("isFinalEventProcessing" to "true", "versionName" to "10.7.0", "pesdkLicensePath" to "pe", "vesdkLicensePath" to ""),
            project.extensions.getByType(KspExtension::class.java).arguments
        )
        assertEquals(sdk("build-ksp-plugin", version = "10.7.0"), project.declared("ksp"))
    }
}
