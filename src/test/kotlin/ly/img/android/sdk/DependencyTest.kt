/*
 * Checks how included modules turn into declared dependencies. It covers versions, target
 * configurations, legacy names, the auto lists, extra rows by product and version range, and
 * source projects, along with the failures for unknown modules and unsupported versions.
 */
package ly.img.android.sdk

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DependencyTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `included modules become implementation dependencies with core, annotations and the KSP or kapt processor`() {
        // The set version is appended to each artifact, including the KSP processor. ui:text adds
        // backend:text, and because no product is enabled, nothing product-bound appears.
        val project = TestBuild(dir).evaluate(KSP_APP + "imglyConfig { version '10.4.0'; modules { include 'ui:text' } }")
        assertEquals(
            sdk("ui-text", "backend-text", "build-annotations", "core", version = "10.4.0").sorted(),
            project.declared("implementation").sorted()
        )
        assertEquals(sdk("build-ksp-plugin", version = "10.4.0"), project.declared("ksp"))

        // KSP_APP does apply KSP, yet useKspProcessor false still sends the processor to kapt.
        val kapt = TestBuild(File(dir, "kapt")).evaluate(KSP_APP + "imglyConfig { useKspProcessor false; modules { include 'ui:text' } }")
        assertEquals(sdk("build-processor"), kapt.declared("kapt"))
    }

    @Test
    fun `a flavoured block with inheritance goes to the flavour's api and processor configurations, legacy names mapped`() {
        // With inheritance on, the free flavour's modules go to freeApi and kspFree, not to
        // implementation. mobile_ui:filter is first rewritten to ui:filter, which then brings in
        // backend:filter.
        val project = TestBuild(dir).evaluate(
            KSP_APP + "imglyConfig { useInheritanceDependencies true; modules('free') { include 'mobile_ui:filter' } }"
        )
        assertEquals(sdk("ui-filter", "backend-filter", "build-annotations", "core").sorted(), project.declared("freeApi").sorted())
        assertEquals(sdk("build-ksp-plugin"), project.declared("kspFree"))
        assertTrue(project.declared("implementation").isEmpty())
    }

    @Test
    fun `unknown modules and unsupported versions fail the build`() {
        // Both failures reuse one folder, and each evaluate overwrites build.gradle.
        val build = TestBuild(dir)
        assertTrue(build.failure(KSP_APP + "imglyConfig { modules { include 'effects:teleport' } }")
            .contains("Unknown sdk package effects:teleport"))
        assertTrue(build.failure(KSP_APP + "imglyConfig { version '10.1.0'; modules { include 'ui:text' } }")
            .contains("The IMGLYPlugin do not support version 10.1.0"))
    }

    @Test
    fun `auto ui adds only its unkeyed packages when the licence file grants no feature`() {
        // An empty features array grants nothing, so auto:ui adds only its null-key modules, and
        // the enabled PESDK adds backend:serializer. No backend transform comes with the ui list.
        val project = TestBuild(dir).file("src/main/assets/license", """{"features": []}""").evaluate(
            KSP_APP + "imglyConfig { pesdk { enabled true; licensePath 'license' }; modules { include 'auto:ui' } }"
        )
        assertEquals(
            sdk("ui-core", "ui-transform", "backend-serializer", "build-annotations", "core").sorted(),
            project.declared("implementation").sorted()
        )
    }

    @Test
    fun `auto backend adds the backend list, not the ui list`() {
        // With no product and no licence, auto:backend adds only its null-key module,
        // backend:transform.
        val project = TestBuild(dir).evaluate(KSP_APP + "imglyConfig { modules { include 'auto:backend' } }")
        assertEquals(sdk("backend-transform", "build-annotations", "core").sorted(), project.declared("implementation").sorted())
    }

    @Test
    fun `extra dependencies follow modules and products, within their version range, until nothing is new`() {
        // Traced at 10.6.0: ui:filter adds backend:filter, PESDK adds the serializer and VESDK
        // adds video-decoder. Both products together satisfy MEDIA_SDK and add
        // ui:audio-composition (from 10.5.0), which in turn adds backend:audio.
        val both = "pesdk { enabled true }; vesdk { enabled true }; modules { include 'ui:filter' }"
        val project = TestBuild(dir).evaluate(KSP_APP + "imglyConfig { version '10.6.0'; $both }")
        assertEquals(
            sdk(
                "ui-filter", "backend-filter", "backend-serializer", "backend-video-decoder",
                "ui-audio-composition", "backend-audio", "build-annotations", "core", version = "10.6.0"
            ).sorted(),
            project.declared("implementation").sorted()
        )

        // At 10.2.0, both audio rows are out of range, since they start at 10.5.0.
        val older = TestBuild(File(dir, "older")).evaluate(KSP_APP + "imglyConfig { version '10.2.0'; $both }")
        assertFalse(older.declared("implementation").any { it.contains("audio") })
    }

    @Test
    fun `source mode adds the source projects and fails for an unknown one`() {
        // GradleHost makes a child project for each name in settings.gradle. Source mode then
        // finds :pesdk-ui-text, :pesdk-backend-text, core as :pesdk-backend-core, annotations, and
        // the KSP processor.
        val build = TestBuild(dir).file(
            "settings.gradle",
            "include ':pesdk-backend-core', ':annotations', ':processor-ksp', ':pesdk-ui-text', ':pesdk-backend-text'"
        )
        val project = build.evaluate(KSP_APP + "imglyConfig { version 'source'; modules { include 'ui:text' } }")
        assertEquals(
            listOf(":annotations", ":pesdk-backend-core", ":pesdk-backend-text", ":pesdk-ui-text").map { "project($it)" },
            project.declared("implementation").sorted()
        )
        assertEquals(listOf("project(:processor-ksp)"), project.declared("ksp"))

        // A fresh folder without settings.gradle is used, and the effects: prefix matches no row
        // of the source table.
        assertTrue(TestBuild(File(dir, "other")).failure(KSP_APP + "imglyConfig { version 'source'; modules { include 'effects:x' } }")
            .contains("Unknown source package effects:x"))
    }
}
