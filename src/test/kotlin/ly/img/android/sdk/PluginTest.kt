/*
 * Checks what applying the plugin sets up, how the config's queries fall back between flavoured
 * and unflavoured entries, and how version strings become comparable numbers.
 */
package ly.img.android.sdk

import java.io.File

import com.android.build.gradle.BaseExtension
import ly.img.android.pesdk.PESDKConfig
import ly.img.android.vesdk.VESDKConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `applying the plugin registers the three blocks and turns on support vector drawables`() {
        val project = TestBuild(dir).evaluate(KSP_APP + "imglyConfig { modules { include 'ui:text' } }")
        assertTrue(project.extensions.getByName("imglyConfig") is IMGLYConfig)
        assertTrue(project.extensions.getByName("pesdkConfig") is PESDKConfig)
        assertTrue(project.extensions.getByName("vesdkConfig") is VESDKConfig)
        // The plugin is expected to switch on support-library vector drawables in the android
        // block.
        assertEquals(true, (project.extensions.getByName("android") as BaseExtension).defaultConfig.vectorDrawables.useSupportLibrary)
    }

    @Test
    fun `build script queries fall back to the unflavoured entry where the code says so`() {
        val project = TestBuild(dir).evaluate(
            KSP_APP + """
            imglyConfig {
                pesdk { enabled true; licensePath 'pe' }
                vesdk('free') { enabled true; licensePath 've' }
                version '10.5.0', 'free'
            }
            """
        )
        // The unflavoured PESDK entry also answers for free, but the free-only VESDK entry does
        // not answer for no flavour. The version for no flavour stays at 10.8.1, and the free
        // licence path is null, not the unflavoured 'pe'.
        val config = project.extensions.getByType(IMGLYConfig::class.java)
        assertTrue(config.hasPESDK())
        assertTrue(config.hasPESDK("free"))
        assertFalse(config.hasVESDK())
        assertTrue(config.hasVESDK("free"))
        assertEquals("10.8.1", config.getVersion())
        assertEquals("10.5.0", config.getVersion("free"))
        assertEquals("pe", config.getPesdkLicensePath())
        assertEquals(null, config.getPesdkLicensePath("free"))
        assertEquals("ve", config.getVesdkLicensePath("free"))
    }

    @Test
    fun `version numbers compare by segment, with a dropped suffix and open segments`() {
        // Each segment takes three digits: 10.8.1 is 10*1_000_000 + 8*1_000 + 1 = 10_008_001. A
        // dash suffix is dropped, source counts as 10.8.1, and a + fills its segment and all later
        // ones with 999.
        assertEquals(10_008_001, IMGLYConfig.convertToVersionNumber("10.8.1"))
        assertEquals(10_002_000, IMGLYConfig.convertToVersionNumber("10.2.0-beta"))
        assertEquals(IMGLYConfig.convertToVersionNumber("10.8.1"), IMGLYConfig.convertToVersionNumber("source"))
        assertEquals(10_999_999, IMGLYConfig.convertToVersionNumber("10.+"))
        assertThrows(NumberFormatException::class.java) { IMGLYConfig.convertToVersionNumber("ten") }
        assertTrue(IMGLYConfig.checkIsInVersionRange("10.2.0", "10.2.0", "10.8.1"))
        assertTrue(IMGLYConfig.checkIsInVersionRange("10.8.1", "10.2.0", "10.8.1"))
        // 10.10.0 is 10_010_000, above 10_008_001, though as a string it would sort below 10.8.1;
        // both bounds are inclusive.
        assertFalse(IMGLYConfig.checkIsInVersionRange("10.10.0", "10.2.0", "10.8.1"))
    }
}
