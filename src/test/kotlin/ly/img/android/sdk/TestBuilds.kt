/*
 * Provides the two base build scripts that the tests append config to. It also provides TestBuild,
 * which writes files into a folder, evaluates them through GradleHost and keeps the logged
 * warnings.
 */
package ly.img.android.sdk

import java.io.File

import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.junit.jupiter.api.assertThrows

/** An Android app with a `free` flavour, Kotlin and KSP, as the tests' builds start. */
const val KSP_APP = """
apply plugin: 'com.android.application'
apply plugin: 'kotlin-android'
apply plugin: 'com.google.devtools.ksp'
apply plugin: 'ly.img.android.sdk'
android {
    namespace 'com.example.test'
    compileSdk 33
    flavorDimensions 'tier'
    productFlavors { free { dimension 'tier' } }
}
"""

/** An Android app with Kotlin 1.9 and no KSP. */
const val KAPT_APP = """
apply plugin: 'com.android.application'
apply plugin: 'kotlin-android'
apply plugin: 'ly.img.android.sdk'
android { namespace 'com.example.test'; compileSdk 33 }
dependencies { implementation 'org.jetbrains.kotlin:kotlin-stdlib:1.9.20' }
"""

class TestBuild(val dir: File) {
    /**
     * Collects every WARN message from every evaluate on this build, so counts span all calls.
     */
    val warnings = mutableListOf<String>()

    /**
     * Creates parent folders, overwrites the file, and returns this so calls can chain.
     */
    fun file(path: String, text: String) = apply { File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }

    fun evaluate(script: String): Project {
        file("build.gradle", script)
        return GradleHost.evaluate(dir) { if (it.logLevel == LogLevel.WARN) warnings += it.message }
    }

    /** The messages of the failure that evaluating [script] ends in, causes included. */
    fun failure(script: String): String =
        GradleHost.messages(assertThrows<Exception> { evaluate(script) }).joinToString("\n")
}

/**
 * Empty when the configuration is absent or has no listed dependencies.
 */
fun Project.declared(configuration: String): List<String> = GradleHost.declaredDependencies(this)[configuration].orEmpty()

/**
 * sdk("core") gives ly.img.android.sdk:core:10.8.1, the default version the tests expect.
 */
fun sdk(vararg artifacts: String, version: String = "10.8.1") = artifacts.map { "ly.img.android.sdk:$it:$version" }
